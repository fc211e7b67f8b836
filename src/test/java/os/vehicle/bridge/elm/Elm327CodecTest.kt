/*
 * Checks that the codec takes a PID value only from a complete positive reply to that PID, and
 * that a DTC reply gives its codes, an empty list for NO DATA and null for "?".
 */
package os.vehicle.bridge.elm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The reply rules that `read`, `dtc`, `clearDtc` and the telemetry rest on. */
class Elm327CodecTest {

    @Test
    fun pidValueNeedsThePositiveReplyToThatPidWithAllItsBytes() {
        // RPM here is (0x1A·256 + 0xF8)/4 = 6904/4 = 1726.
        assertEquals(1726.0, Elm327Codec.parsePidValue("SEARCHING...\r41 0C 1A F8\r\r", Pid.RPM)!!, 0.0)
        assertNull(Elm327Codec.parsePidValue("NO DATA", Pid.RPM))
        assertNull(Elm327Codec.parsePidValue("41 0D 3C", Pid.RPM))
        assertNull(Elm327Codec.parsePidValue("41 0C 1A", Pid.RPM))
        assertNull(Elm327Codec.parsePidValue("41 0C 1A XY", Pid.RPM))
    }

    @Test
    fun dtcReplyDropsTheCountByteAndFillerAndTellsNoCodesFromNoReply() {
        assertEquals(listOf("P0710", "C0035"), Elm327Codec.parseDtcResponse("43 02 07 10 40 35"))
        // There is no count byte here: C1 00 has top bits 11, giving U0100, and the zero pairs are
        // filler.
        assertEquals(listOf("U0100"), Elm327Codec.parseDtcResponse("43 C1 00 00 00 00 00"))
        assertEquals(emptyList<String>(), Elm327Codec.parseDtcResponse("NO DATA"))
        assertNull(Elm327Codec.parseDtcResponse("?"))
        assertFalse(Elm327Codec.isClearDtcOk("?"))
    }
}
