package os.vehicle.bridge

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Jobs 3, 4 and 6: the stand-in plugged in as a bonded Bluetooth Classic or LE device. */
@RunWith(RobolectricTestRunner::class)
class BluetoothBridgeTest {

    private lateinit var service: ServiceController<VehicleBridgeService>

    @After
    fun stop() {
        service.destroy()
    }

    private fun BridgeClient.connectAndReadRpm(): String {
        val transport = (result("connect") as JSONObject).getString("transport")
        assertEquals(1726.0, (result("read", params("pid" to "RPM")) as JSONObject).getDouble("value"), 0.0)
        return transport
    }

    @Test
    fun classicConnectsOverRfcommToTheBondedDeviceWhoseNameMatches() {
        standIn().plugBluetooth("OBDII v1.5", le = false)
        service = startWith("transport" to "bluetooth", "btName" to "obdii")

        BridgeClient().use { assertEquals("bluetooth", it.connectAndReadRpm()) }
    }

    @Test
    fun bleConnectsOverGattWithWritesAndNotificationsAndALostLinkGives1001() {
        val device = standIn().plugBluetooth("OBDLink CX", le = true)
        service = startWith("transport" to "ble", "btName" to "OBDLink")

        BridgeClient().use {
            assertEquals("ble", it.connectAndReadRpm())
            shadowOf(shadowOf(device).bluetoothGatts.last()).notifyDisconnection(device.address)
            assertEquals(1001, it.errorCode("read", params("pid" to "RPM")))
        }
    }

    @Test
    fun autoPicksBleForAnLeDeviceAndClassicForAnother() {
        standIn().plugBluetooth("ELM-LE", le = true)
        standIn().plugBluetooth("ELM-SPP", le = false)
        service = startWith("transport" to "auto", "btName" to "ELM-LE")

        BridgeClient().use {
            assertEquals("ble", it.connectAndReadRpm())
            it.call("disconnect")
            BridgeConfig(RuntimeEnvironment.getApplication()).bluetoothName = "ELM-SPP"
            assertEquals("bluetooth", it.connectAndReadRpm())
        }
    }

    @Test
    fun noBondedDeviceWithTheNameGives1001() {
        standIn().plugBluetooth("Headset", le = false)
        service = startWith("transport" to "bluetooth", "btName" to "OBDII")

        BridgeClient().use { assertEquals(1001, it.errorCode("connect")) }
    }
}
