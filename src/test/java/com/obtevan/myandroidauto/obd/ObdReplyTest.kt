package com.obtevan.myandroidauto.obd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/** Mode-01 replies as Elm reads them and ObdParams decodes them, short and odd ones included. */
class ObdReplyTest {
    // An adapter that answers each command with the reply the test gives for it.
    private fun elm(replies: Map<String, String>): Pair<ObdLink.Elm, ByteArrayOutputStream> {
        val sent = ByteArrayOutputStream()
        var pending = ""
        val input = object : InputStream() {
            override fun available() = pending.length
            override fun read(): Int = if (pending.isEmpty()) -1 else pending[0].code.also { pending = pending.substring(1) }
        }
        val line = StringBuilder()
        val output = object : OutputStream() {
            override fun write(b: Int) {
                sent.write(b)
                if (b == '\r'.code) { pending = "$line\r" + replies.getValue(line.toString()) + "\r\r>"; line.clear() } else line.append(b.toChar())
            }
        }
        return ObdLink.Elm(input, output) {} to sent
    }

    @Test fun decodesFullShortAndOddReplies() {
        val (elm, sent) = elm(mapOf(
            "010C" to "SEARCHING...\r410C1AF8", "010D" to "41 0D", "0105" to "NO DATA",
            "0111" to "41 11 8", "0104" to "41 0D 32", "012F" to "41 2f ff", "0110" to "410A1B2C"))
        assertEquals(1726.0, ObdParams.RPM.decode(elm.read("0C")!!) as Double, 0.0)
        // no data bytes: the reply is read, and the decoder gives nothing (ObdLink counts a throw as no value)
        assertEquals(emptyList<Int>(), elm.read("0D"))
        assertNull(ObdParams.RPM.decode(listOf(0x1A)))
        assertNull(elm.read("05"))
        assertNull(elm.read("11"))  // a half byte
        assertNull(elm.read("04"))  // the answer to another PID
        assertEquals(100.0, ObdParams.FUEL_LEVEL.decode(elm.read("2F")!!) as Double, 0.0)
        assertNull(elm.read("10"))  // mode 01 PID 0A, not 10
        assertEquals("010C\r010D\r0105\r0111\r0104\r012F\r0110\r", sent.toString())
    }

    @Test fun decoderTableMatchesTheParameters() {
        assertEquals(-40.0, ObdDecoder.instance2(listOf(0)))
        assertNull(ObdDecoder.instance5(listOf(1)))
        assertEquals(100.0, ObdDecoder.instance15(listOf(0, 0, 3, 232)))
        assertEquals(-64.0, ObdDecoder.instance22(listOf(0)))
        assertNull(ObdDecoder.instance22("41 0E"))
        assertEquals("0C", ObdDecoder.hex(12))
    }
}
