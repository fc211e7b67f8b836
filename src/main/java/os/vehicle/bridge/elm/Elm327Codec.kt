package os.vehicle.bridge.elm

/**
 * Pure ELM327 / OBD-II codec. Has no Android dependencies — it turns hex strings into numbers and
 * vice versa, which keeps it unit-testable on the JVM.
 */
object Elm327Codec {

    // ---- service IDs ----
    const val CMD_READ_DTC = "03"
    const val CMD_CLEAR_DTC = "04"

    /**
     * Standard one-off init sequence, sent in order before anything else:
     * - ATZ    full reset
     * - ATE0   echo off        (so responses aren't polluted)
     * - ATL0   linefeeds off
     * - ATS0   spaces off      (compact hex, easier parsing)
     * - ATH0   headers off     (return payload only)
     * - ATSP0  protocol auto   (let the adapter negotiate with the bus)
     */
    val INIT_SEQUENCE = listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP0")

    /** Build the query command for a PID, e.g. RPM -> "010C". */
    fun buildPidCommand(pid: Pid): String = "%02X%02X".format(pid.mode, pid.pid)

    /**
     * Parse a PID response into its raw data bytes, or null if it isn't a positive response.
     *
     * A positive response to mode 0x01 PID p is "41 p <data>". We strip whitespace, require that
     * prefix, then read exactly [Pid.bytes] bytes after it as ints 0..255.
     */
    fun parsePidResponse(raw: String, pid: Pid): IntArray? {
        val clean = sanitize(raw)
        // Whitespace is already stripped, so "NO DATA" arrives here as "NODATA"; it and ERROR both
        // mean there is no value to read.
        if (clean.isEmpty() || clean.contains("NODATA") || clean.contains("ERROR")) return null

        // A positive reply echoes the mode plus 0x40, so the RPM query 010C is answered with 410C.
        val expectedPrefix = "%02X%02X".format(pid.mode + 0x40, pid.pid) // 41 0C for RPM
        val idx = clean.indexOf(expectedPrefix)
        if (idx == -1) return null

        // Skip the four hex chars of the prefix. Each data byte takes two more chars, so RPM reads
        // four chars after it.
        val start = idx + 4
        val end = start + pid.bytes * 2
        if (end > clean.length) return null
        val dataHex = clean.substring(start, end)

        // The return inside the inline initializer exits parsePidResponse itself, so a single
        // non-hex pair makes the whole result null.
        return IntArray(pid.bytes) { i -> dataHex.substring(i * 2, i * 2 + 2).toIntOrNull(16) ?: return null }
    }

    /** Convenience: raw response -> final engineering value, or null if unparseable. */
    fun parsePidValue(raw: String, pid: Pid): Double? {
        val bytes = parsePidResponse(raw, pid) ?: return null
        return pid.parse(bytes)
    }

    /**
     * Decode one DTC from two bytes (SAE J2012 scheme). The first two bits select P/C/B/U; the
     * remaining bits become four hex digits. e.g. bytes 07 10 -> "P0710".
     */
    fun decodeDtcBytes(b1: Int, b2: Int): String {
        // The top two bits pick the letter and the next two give a digit from 0 to 3. For example,
        // b1 = 0x07 gives P, then 0, then 7.
        val letter = LETTERS[(b1 and 0xC0) shr 6]
        val d1 = (b1 and 0x30) shr 4
        val d2 = Integer.toHexString(b1 and 0x0F).uppercase()
        val d3 = Integer.toHexString((b2 and 0xF0) shr 4).uppercase()
        val d4 = Integer.toHexString(b2 and 0x0F).uppercase()
        return "$letter$d1$d2$d3$d4"
    }

    /**
     * Parse a mode-03 (read stored) DTC response. Layout is "43 <count> <DTC bytes...>".
     * Returns the decoded codes, an empty list for "no codes", or null if it isn't a valid reply.
     */
    fun parseDtcResponse(raw: String): List<String>? {
        val clean = sanitize(raw)
        if (clean.isEmpty() || clean.contains("ERROR")) return null
        // Unlike a PID read, NO DATA here means the ECU has no stored codes, which is a valid
        // empty reply.
        if (clean.contains("NODATA")) return emptyList()

        val idx = clean.indexOf("43")
        if (idx == -1) return null
        val dataHex = clean.substring(idx + 2)

        // Walk byte pairs. The first byte is the count; the rest are DTC words. We treat the byte
        // count-prefix pragmatically: skip it if the remaining length is odd, otherwise read all.
        val bytes = mutableListOf<Int>()
        var i = 0
        while (i + 1 < dataHex.length) {
            val b = dataHex.substring(i, i + 2).toIntOrNull(16) ?: break
            bytes.add(b); i += 2
        }
        // An odd byte count means a leading count byte. For example, "43 01 07 10" gives 01 07 10;
        // 01 is dropped and 07 10 decodes as P0710.
        val payload = if (bytes.size % 2 == 1) bytes.drop(1) else bytes

        val codes = mutableListOf<String>()
        var j = 0
        while (j + 1 < payload.size) {
            val b1 = payload[j]; val b2 = payload[j + 1]
            // A 0000 pair is filler, not a code.
            if (b1 != 0 || b2 != 0) codes.add(decodeDtcBytes(b1, b2))
            j += 2
        }
        return codes
    }

    /** Mode-04 (clear DTC) reply is just "44" on success. */
    fun isClearDtcOk(raw: String): Boolean {
        val clean = sanitize(raw)
        // Either marker anywhere in the cleaned reply counts as success.
        return clean.contains("44") || clean.contains("OK")
    }

    /**
     * Estimate boost (bar, above atmosphere) from MAP (PID 0B) when no explicit boost PID is
     * available. Assumes a 1.01 bar (101 kPa) ambient baseline; less than-ambient clamps to 0.
     */
    fun boostFromMap(mapKpa: Double, baroKpa: Double = 101.0): Double =
        ((mapKpa - baroKpa) / 100.0).coerceAtLeast(0.0)

    // ---- internals ----

    /** Strip whitespace, prompt char and uppercase — ELMs vary wildly in response styling. */
    private fun sanitize(raw: String): String =
        raw.replace(Regex("[\\s\\r\\n>]"), "").uppercase()

    private val LETTERS = charArrayOf('P', 'C', 'B', 'U')
}
