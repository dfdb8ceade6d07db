/*
 * Drives a WebShare server over raw sockets on loopback at its fixed port, started before and
 * stopped after each test. Requests are hand-written HTTP/1.1 lines. Replies are read whole until
 * the server closes, or, for the stream, one event at a time.
 */
package com.obtevan.myandroidauto

import java.net.Socket
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class WebShareTest {
    private var snapshot = "{\"layout\":\"dash\"}"
    private val web = WebShare({ "<html>dash</html>" }, { snapshot })

    @Before fun start() = web.start()
    @After fun stop() = web.stop()

    private fun open(method: String, path: String): Socket =
        Socket("127.0.0.1", WebShare.BIND_PORT).also { it.soTimeout = 5000; it.getOutputStream().write("$method $path HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray()) }

    private fun call(method: String, path: String) = open(method, path).use { it.getInputStream().readBytes().decodeToString() }

    /**
     * Reads one byte at a time so nothing past this event is consumed: first up to the "data: "
     * field, then to the blank line ending the event, leaving later events for the next call.
     */
    private fun firstEvent(s: Socket): String {
        val text = StringBuilder(); val input = s.getInputStream()
        while (!text.contains("data: ")) text.append(input.read().toChar())
        while (!text.endsWith("\n\n")) text.append(input.read().toChar())
        return text.toString()
    }

    @Test fun servesPageStateAndRefusesOtherMethods() {
        assertTrue(call("GET", "/").let { it.startsWith("HTTP/1.1 200") && it.endsWith("<html>dash</html>") })
        val state = call("GET", "/state?x=1")
        assertTrue(state.contains("Content-Type: application/json"))
        // The body must be the snapshot with a numeric t field put first, as in
        // {"t":1234,"layout":"dash"} at the very end of the reply.
        assertTrue(Regex("\\{\"t\":\\d+,\"layout\":\"dash\"}$").containsMatchIn(state))
        assertTrue(call("HEAD", "/state").trimEnd().endsWith("Connection: close"))
        assertTrue(call("POST", "/state").startsWith("HTTP/1.1 405"))
        assertTrue(call("GET", "/nothing").startsWith("HTTP/1.1 404"))
    }

    @Test fun aRestartRebindsThePortAtOnce() = repeat(50) { web.start() }   // start stops the running server first

    @Test fun streamsSnapshotsToThreeViewersAtMost() {
        val viewers = (1..3).map { open("GET", "/stream") }
        try {
            viewers.forEach { assertTrue(firstEvent(it).contains("\"layout\":\"dash\"")) }
            snapshot = "{\"layout\":\"map\"}"
            assertTrue(firstEvent(viewers[0]).contains("\"layout\":\"map\""))
            // With three viewers still open, a fourth stream request is refused.
            assertTrue(call("GET", "/stream").startsWith("HTTP/1.1 503"))
        } finally { viewers.forEach { it.close() } }
    }
}
