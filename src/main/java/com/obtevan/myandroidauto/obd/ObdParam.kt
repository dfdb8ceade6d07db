package com.obtevan.myandroidauto.obd

/**
 * The defaults give no PID, no dependencies and a decoder that always returns null.
 */
data class ObdParam(
    val id: String, val name: String, val unit: String,
    /** How many decimal places the value is shown with. */
    val decimals: Int,
    /** The PID requested for this parameter, or null when it has none. */
    val pid: Int? = null,
    /** Turns the data bytes of the reply into a value, or null when there is none. */
    val decode: (List<Int>) -> Any? = ObdDecoder.none,
    /** Parameters this one depends on. */
    val needs: List<ObdParam> = emptyList(),
    /** The PIDs a derived reading is computed from. */
    val inputs: List<String> = emptyList()
)
