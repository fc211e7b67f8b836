package os.vehicle.bridge.elm

/**
 * A single OBD-II parameter id (mode 0x01 "show current data"). Each entry knows how to turn its
 * raw response bytes into a real-world value, so the rest of the app never deals in hex.
 *
 * Parsing formulas follow the SAE J1979 spec:
 *  - RPM       = (A*256 + B) / 4
 *  - Speed     = A
 *  - Temp      = A - 40            (coolant 05, intake air 0F)
 *  - MAP       = A                 (kPa)
 *  - Load/Thr  = A * 100 / 255
 *  - Voltage   = (A*256 + B) / 1000
 *  - Fuel rate = (A*256 + B) / 20
 */
enum class Pid(
    val mode: Int,
    val pid: Int,
    val bytes: Int,
    /** Human-readable unit of the parsed value. */
    val unit: String,
    /** Convert raw data bytes (each 0..255) to an engineering value. */
    val parse: (IntArray) -> Double,
) {
    /**
     * bytes must cover every index the lambda reads, because parsePidResponse hands it exactly
     * that many values. Here A = 255 gives 100%.
     */
    ENGINE_LOAD(0x01, 0x04, 1, "%", { d -> d[0] * 100.0 / 255.0 }),
    /**
     * The offset of 40 gives a range of -40 to 215 °C.
     */
    COOLANT_TEMP(0x01, 0x05, 1, "°C", { d -> d[0] - 40.0 }),
    INTAKE_MAP(0x01, 0x0B, 1, "kPa", { d -> d[0].toDouble() }),
    /**
     * For example, 1A F8 gives (26*256 + 248) / 4 = 1726 rpm.
     */
    RPM(0x01, 0x0C, 2, "rpm", { d -> (d[0] * 256 + d[1]) / 4.0 }),
    SPEED(0x01, 0x0D, 1, "km/h", { d -> d[0].toDouble() }),
    INTAKE_TEMP(0x01, 0x0F, 1, "°C", { d -> d[0] - 40.0 }),
    THROTTLE(0x01, 0x11, 1, "%", { d -> d[0] * 100.0 / 255.0 }),
    FUEL_LEVEL(0x01, 0x2F, 1, "%", { d -> d[0] * 100.0 / 255.0 }),
    BAROMETRIC(0x01, 0x33, 1, "kPa", { d -> d[0].toDouble() }),
    /**
     * For example, 30 39 gives 12345 / 1000 = 12.345 V.
     */
    CONTROL_MODULE_VOLTAGE(0x01, 0x42, 2, "V", { d -> (d[0] * 256 + d[1]) / 1000.0 }),
    FUEL_RATE(0x01, 0x5E, 2, "L/h", { d -> (d[0] * 256 + d[1]) / 20.0 }),
    ;

    /**
     * fromKey matches the enum name exactly and case-sensitively; it does not match the unit or
     * the PID number.
     */
    companion object {
        /** Looks up an entry by its enum name, or null if none matches. */
        fun fromKey(key: String): Pid? = entries.firstOrNull { it.name == key }
    }
}
