package os.vehicle.bridge

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

/** Jobs 5 and 6: the stand-in attached as a USB CDC-ACM serial device. */
@RunWith(RobolectricTestRunner::class)
class UsbBridgeTest {

    private lateinit var service: ServiceController<VehicleBridgeService>

    @After
    fun stop() {
        service.destroy()
    }

    private fun BridgeClient.transportOfConnect() = (result("connect") as JSONObject).getString("transport")

    @Test
    fun usbOpensTheFirstSerialPortAtTheConfiguredBaudRate() {
        val standIn = standIn()
        standIn.plugUsb()
        service = startWith("transport" to "usb", "usbBaud" to 115200)

        BridgeClient().use {
            assertEquals("usb", it.transportOfConnect())
            assertEquals(60.0, (it.result("read", params("pid" to "SPEED")) as JSONObject).getDouble("value"), 0.0)
        }
        assertEquals(115200, standIn.baudRate)
    }

    @Test
    fun autoChoosesUsbWhenASerialDeviceIsAttachedAndWifiWhenNothingIs() {
        val standIn = standIn()
        service = startWith("transport" to "auto", "wifiHost" to "127.0.0.1", "wifiPort" to standIn.listen())

        BridgeClient().use {
            assertEquals("wifi", it.transportOfConnect())
            it.call("disconnect")
            standIn.plugUsb()
            assertEquals("usb", it.transportOfConnect())
        }
    }
}
