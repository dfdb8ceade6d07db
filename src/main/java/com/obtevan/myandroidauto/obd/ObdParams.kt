/*
 * Defines the catalogue of OBD readings the app can show. Standard PIDs are built through
 * pidParam, whose decode lambda turns the data bytes of a response into a value. Command and
 * derived readings are built directly with ObdParam, and their inputs list names the PIDs they are
 * computed from. ALL holds every reading, and byId looks one up there, while DEFAULT_MONITOR and
 * MILEAGE_IDS pick ids out of that set. Decoders that need two bytes return null when fewer
 * arrive.
 */
package com.obtevan.myandroidauto.obd

object ObdParams {

    /**
     * The two-byte word is in quarter-rpm, so bytes [0x1A, 0xF8] give 6904 / 4 = 1726 rpm.
     */
    val RPM = pidParam("0C", "RPM", "rpm", 0) { word(it)?.div(4.0) }
    val SPEED = pidParam("0D", "Speed", "km/h", 0) { it[0].toDouble() }
    /**
     * The byte is offset by 40, so 130 decodes to 90 °C, and 0 gives -40 °C.
     */
    val COOLANT = pidParam("05", "Coolant", "°C", 0) { (it[0] - 40).toDouble() }
    /**
     * The byte scales 0..255 onto 0..100 %, so 128 reads as about 50.2 %.
     */
    val FUEL_LEVEL = pidParam("2F", "Fuel level", "%", 0) { it[0] * 100.0 / 255.0 }
    /**
     * Built without pidParam, because "ATRV" is not hex and id.toInt(16) would throw.
     */
    val BATTERY = ObdParam("ATRV", "Battery", "V", 1)
    /**
     * Built without a decoder, so it relies on ObdParam's defaults for the PID number and decode;
     * the value is derived from the PIDs in inputs.
     */
    val MILEAGE = ObdParam("KMPL", "Mileage", "km/L", 0, inputs = listOf("0D", "5E", "10", "0B", "0C", "0F"))
    val SMOOTH_MILEAGE = ObdParam("KMPL5", "Mileage (5 s)", "km/L", 0, inputs = listOf("0D", "5E", "10", "0B", "0C", "0F"))
    val SPEED_DIAL = ObdParam("SPDA", "Speed Analog", "km/h", 0, inputs = listOf("0D"))
    val RPM_DIAL = ObdParam("RPMA", "RPM Analog", "rpm", 0, inputs = listOf("0C"))
    val FUEL_PER_100 = ObdParam("L100", "Fuel use", "L/100km", 1, inputs = listOf("0D", "5E", "10", "0B", "0C", "0F"))
    val AVG_MILEAGE = ObdParam("AVGKMPL", "Avg mileage", "km/L", 0, inputs = listOf("0D", "5E", "10", "0B", "0C", "0F"))

    /**
     * byId returns the first match in this list, so each id must appear only once here.
     */
    val ALL = listOf(
        RPM, RPM_DIAL, SPEED, SPEED_DIAL, COOLANT, BATTERY, MILEAGE, SMOOTH_MILEAGE, FUEL_PER_100, AVG_MILEAGE,
        pidParam("11", "Throttle", "%", 0) { it[0] * 100.0 / 255.0 },
        pidParam("04", "Engine load", "%", 0) { it[0] * 100.0 / 255.0 },
        pidParam("0F", "Intake air", "°C", 0) { (it[0] - 40).toDouble() },
        pidParam("5C", "Oil temp", "°C", 0) { (it[0] - 40).toDouble() },
        pidParam("0B", "Intake pressure", "kPa", 0) { it[0].toDouble() },
        pidParam("10", "Air flow", "g/s", 1) { word(it)?.div(100.0) },
        FUEL_LEVEL,
        pidParam("5E", "Fuel rate", "L/h", 1) { word(it)?.times(0.05) },
        pidParam("A6", "Odometer", "km", 0) {
            // This is a four-byte big-endian count in tenths of a km, so [0, 0, 0x27, 0x10] gives
            // 10000 / 10 = 1000 km. Calling toLong on the top byte keeps the shift by 24 from
            // overflowing Int when that byte is 128 or more.
            if (it.size >= 4) ((it[0].toLong() shl 24) + (it[1] shl 16) + (it[2] shl 8) + it[3]) / 10.0 else null
        },
        pidParam("31", "Distance since reset", "km", 0) { word(it) },
        pidParam("21", "Distance with warning light", "km", 0) { word(it) },
        pidParam("42", "ECU voltage", "V", 1) { word(it)?.div(1000.0) },
        pidParam("0E", "Timing advance", "°", 1) { it[0] / 2.0 - 64 },
        pidParam("06", "Short fuel trim", "%", 1) { (it[0] - 128) * 100.0 / 128.0 },
        pidParam("07", "Long fuel trim", "%", 1) { (it[0] - 128) * 100.0 / 128.0 },
        pidParam("46", "Ambient air", "°C", 0) { (it[0] - 40).toDouble() },
        pidParam("33", "Barometer", "kPa", 0) { it[0].toDouble() },
        pidParam("1F", "Run time", "s", 0) { word(it) },
    )

    // Ids shown by default, in order.
    val DEFAULT_MONITOR = listOf(SPEED.id, RPM.id, COOLANT.id, "KMPL", "04", BATTERY.id)

    /** Ids of the mileage readings. */
    val MILEAGE_IDS = setOf("KMPL", "KMPL5", "AVGKMPL")

    // Named ARGB colours.
    private val PALETTE = listOf(
        "Green" to -0xff1a60,
        "Red" to -0xadae,
        "White" to -0x1,
        "Yellow" to -0x14c5,
        "Orange" to -0x6800,
        "Cyan" to -0xff1a01,
        "Blue" to -0xbb7501,
        "Pink" to -0xbf7f,
    )

    // Big-endian 16-bit value from the first two data bytes.
    fun word(bytes: List<Int>): Double? =
        if (bytes.size >= 2) (bytes[0] * 256 + bytes[1]).toDouble() else null

    /**
     * Returns null for an id not in ALL.
     */
    fun byId(id: String) = ALL.firstOrNull { it.id == id }

    // A standard PID parameter; the hex id doubles as its numeric PID.
    fun pidParam(id: String, name: String, unit: String, decimals: Int, decode: (List<Int>) -> Double?): ObdParam =
        ObdParam(id, name, unit, decimals, id.toInt(16), decode)
}
