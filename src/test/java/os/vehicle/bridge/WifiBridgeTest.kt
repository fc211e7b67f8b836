package os.vehicle.bridge

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Jobs 2 and 7 to 11 over Wi-Fi, against the ELM327 stand-in on loopback TCP. */
@RunWith(RobolectricTestRunner::class)
class WifiBridgeTest {

    private val app = RuntimeEnvironment.getApplication()
    private val standIn = standIn()
    private lateinit var service: ServiceController<VehicleBridgeService>
    private lateinit var client: BridgeClient

    @Before
    fun start() {
        service = startWith("transport" to "wifi", "wifiHost" to "127.0.0.1", "wifiPort" to standIn.listen())
        client = BridgeClient()
    }

    @After
    fun stop() {
        client.close()
        service.destroy()
    }

    private fun read(pid: String) = client.result("read", params("pid" to pid)) as JSONObject

    @Test
    fun connectStatusAndDisconnectReachEveryClient() {
        BridgeClient().use { other ->
            val connected = client.result("connect") as JSONObject
            assertEquals("connected" to "wifi", connected.getString("state") to connected.getString("transport"))
            for (c in listOf(client, other)) {
                assertEquals("connecting", c.event("connection").getString("state"))
                assertEquals("connected", c.event("connection").getString("state"))
            }
            assertEquals("wifi", (client.result("status") as JSONObject).getString("transport"))

            client.call("disconnect")
            assertEquals("disconnected", other.event("connection").getString("state"))
            assertEquals("disconnected", (other.result("status") as JSONObject).getString("state"))
        }
    }

    @Test
    fun connectingToAClosedPortOrToAnAdapterThatDropsTheLinkGives1001() {
        BridgeConfig(app).wifiPort = ServerSocket(0).use { it.localPort }

        assertEquals(1001, client.errorCode("connect"))
        assertEquals("connecting", client.event("connection").getString("state"))
        assertEquals("error", client.event("connection").getString("state"))

        ServerSocket(0).use { adapter ->
            BridgeConfig(app).wifiPort = adapter.localPort
            thread { adapter.accept().close() }
            assertEquals(1001, client.errorCode("connect"))
        }
    }

    @Test
    fun readComputesValuesFromTheAdaptersBytesAndRefusesBadRequests() {
        assertEquals(1001, client.errorCode("read", params("pid" to "RPM")))
        client.call("connect")

        assertEquals(1726.0, read("RPM").getDouble("value"), 0.0)
        assertEquals("km/h", read("SPEED").getString("unit"))
        val boost = read("BOOST")
        assertEquals(0.5 to "bar", boost.getDouble("value") to boost.getString("unit"))
        assertEquals(1003, client.errorCode("read", params("pid" to "rpm")))
        assertEquals(1000, client.errorCode("read"))
    }

    @Test
    fun rawGivesTheReplyOrTimesOutWithoutTakingTheLateReplyForTheNext() {
        client.call("connect")

        assertEquals("ELM327 v1.5", client.result("raw", params("command" to "ATZ")))
        // The stand-in answers NO DATA after its 200 ms bus timeout.
        assertEquals(1002, client.errorCode("raw", params("command" to "0100", "timeoutMs" to 50)))
        assertEquals(60.0, read("SPEED").getDouble("value"), 0.0)
        assertEquals(1000, client.errorCode("raw", params("command" to " ")))
    }

    @Test
    fun dtcDecodesTheStoredCodesAndClearDtcEmptiesThem() {
        client.call("connect")

        assertEquals("""[{"code":"P0710","status":"stored"}]""", client.result("dtc").toString())
        assertEquals("""{"cleared":true}""", client.result("clearDtc").toString())
        assertEquals("[]", client.result("dtc").toString())
    }

    @Test
    fun telemetryGoesToSubscribersOnlyAndStopsWhenTheLastOneLeaves() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.4
            longitude = -3.7
            time = System.currentTimeMillis()
        })
        client.call("connect")
        val other = BridgeClient()

        client.call("subscribe")
        val first = client.event("telemetry")
        assertEquals(listOf<Any>(60.0, 1726.0, 0.5, true, "error", 40.4),
            listOf(first.getDouble("speed"), first.getDouble("rpm"), first.getDouble("turboPressure"),
                first.getBoolean("engineRunning"), first.getJSONObject("systems").getString("engine"),
                first.getJSONObject("location").getDouble("lat")))
        // A minute at 60 km/h is a kilometre.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        while (client.event("telemetry").getDouble("odometer") < 1.0) continue
        assertFalse(other.events.any { it.getString("event") == "telemetry" })
        client.call("clearDtc")
        while (client.event("telemetry").getJSONObject("systems").getString("engine") != "ok") continue

        other.call("subscribe")
        other.event("telemetry")
        client.call("unsubscribe")
        other.close()
        Thread.sleep(300)
        assertEquals(1.0, BridgeConfig(app).odometerKm, 1e-9)
        val answered = standIn.answered
        Thread.sleep(600)
        assertEquals(answered, standIn.answered)
    }

    @Test
    fun malformedJsonAndUnknownMethodsGive1000WithTheRequestsId() {
        client.send("{not json")
        val malformed = client.reply()
        assertEquals(-1 to 1000, malformed.getInt("id") to malformed.getJSONObject("error").getInt("code"))
        assertEquals(1000, client.errorCode("nope"))
    }
}
