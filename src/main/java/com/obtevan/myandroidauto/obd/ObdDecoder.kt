/*
 * Each instance fixes one rule by its class number and is called like a function. Because it takes
 * Any?, it also fits a (List<Int>) -> Any? slot such as ObdParam.decode. A call reads the input as
 * a byte list, and the rule maps its leading bytes to a value.
 */
package com.obtevan.myandroidauto.obd

/**
 * Small functions picked by [classId]: 0 is the default decoder, 1 formats a number as two hex
 * digits, and the rest turn the data bytes of a reply into a value, or null when the reply is too short.
 */
class ObdDecoder(private val classId: Int) : (Any?) -> Any? {

    override fun invoke(input: Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        val bytes = input as? List<Int> ?: emptyList()
        return when(classId) {
            0 -> {
                // Always null, whatever the input; this is ObdParam's default decode.
                null
            }
            1 -> {
                "%02X".format((input as Number).toInt())
            }
            2 -> {
                // Offsets the first byte by 40, e.g. 100 gives 60.0.
                bytes.getOrNull(0)?.minus(40)?.toDouble()
            }
            3 -> {
                bytes.getOrNull(0)?.toDouble()
            }
            4 -> {
                bytes.getOrNull(0)?.minus(40)?.toDouble()
            }
            5 -> {
                ObdParams.word(bytes)
            }
            6 -> {
                ObdParams.word(bytes)
            }
            7 -> {
                ObdParams.word(bytes)?.let { it.toDouble() / 1000 }
            }
            8 -> {
                // Scales one byte to 0..100: 51 gives 20.0 and 255 gives 100.0.
                bytes.getOrNull(0)?.let { it * 100.0 / 255.0 }
            }
            9 -> {
                ObdParams.word(bytes)?.let { it.toDouble() / 20 }
            }
            10 -> {
                bytes.getOrNull(0)?.let { it - 40.0 }
            }
            11 -> {
                bytes.getOrNull(0)?.toDouble()?.let { it * 100.0 / 255.0 }
            }
            12 -> {
                // Centres on 128: byte 0 gives -100.0, 128 gives 0.0 and 255 gives 99.21875.
                bytes.getOrNull(0)?.let { (it - 128) * 100.0 / 128.0 }
            }
            13 -> {
                ObdParams.word(bytes)?.let { it.toDouble() / 100 }
            }
            14 -> {
                bytes.getOrNull(0)?.toDouble()
            }
            15 -> {
                // Reads four bytes, most significant first. The first is widened to Long so that a
                // value of 128 or more shifted by 24 cannot wrap negative, e.g. [0, 0, 1, 0] gives
                // 25.6.
                if (bytes.size >= 4) {
                    ((bytes[0].toLong() shl 24) + (bytes[1] shl 16) + (bytes[2] shl 8) + bytes[3]) / 10.0
                } else null
            }
            16 -> {
                bytes.getOrNull(0)?.minus(40)?.toDouble()
            }
            17 -> {
                ObdParams.word(bytes)?.let { it.toDouble() / 4 }
            }
            18 -> {
                ObdParams.word(bytes)
            }
            19 -> {
                bytes.getOrNull(0)?.toDouble()
            }
            20 -> {
                bytes.getOrNull(0)?.let { (it - 128) * 100.0 / 128.0 }
            }
            21 -> {
                bytes.getOrNull(0)?.let { ((it * 100.0) / 255.0) }
            }
            else -> {
                // Any other class number, including 22 and negatives, lands here: byte 128 gives
                // 0.0 and 0 gives -64.0.
                bytes.getOrNull(0)?.let { it/2.0 - 64 }
            }
        }
    }

    companion object {

        /**
         * One shared instance for each class number from 0 to 22.
         */
        val none = ObdDecoder(0)
        val hex = ObdDecoder(1)
        val instance2 = ObdDecoder(2)
        val instance3 = ObdDecoder(3)
        val instance4 = ObdDecoder(4)
        val instance5 = ObdDecoder(5)
        val instance6 = ObdDecoder(6)
        val instance7 = ObdDecoder(7)
        val instance8 = ObdDecoder(8)
        val instance9 = ObdDecoder(9)
        val instance10 = ObdDecoder(10)
        val instance11 = ObdDecoder(11)
        val instance12 = ObdDecoder(12)
        val instance13 = ObdDecoder(13)
        val instance14 = ObdDecoder(14)
        val instance15 = ObdDecoder(15)
        val instance16 = ObdDecoder(16)
        val instance17 = ObdDecoder(17)
        val instance18 = ObdDecoder(18)
        val instance19 = ObdDecoder(19)
        val instance20 = ObdDecoder(20)
        val instance21 = ObdDecoder(21)
        val instance22 = ObdDecoder(22)
    }
}
