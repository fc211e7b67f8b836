package os.vehicle.bridge

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import os.vehicle.bridge.rpc.VehicleBridgeWebViewInterface

/** Job 12: page script's messages, as the README's WebView example joins the interface to a core. */
@RunWith(RobolectricTestRunner::class)
class VehicleBridgeWebViewInterfaceTest {

    @Test
    fun pageGetsRepliesAndEventsUntilDisposed() {
        val app = RuntimeEnvironment.getApplication()
        BridgeConfig(app).apply {
            transport = "wifi"
            wifiHost = "127.0.0.1"
            wifiPort = standIn().listen()
        }
        val core = BridgeCore(app)
        val delivered = LinkedBlockingQueue<JSONObject>()
        val bridge = VehicleBridgeWebViewInterface(core) { delivered.put(JSONObject(it)) }
        val next = { checkNotNull(delivered.poll(10, TimeUnit.SECONDS)) }

        bridge.postMessage("""{"id":1,"method":"status"}""")
        assertEquals("disconnected", next().getJSONObject("result").getString("state"))
        bridge.postMessage("""{"id":2,"method":"connect"}""")
        assertEquals(listOf("connecting", "connected"), List(2) { next().getJSONObject("data").getString("state") })
        assertEquals(2, next().getInt("id"))
        bridge.postMessage("""{"id":3,"method":"read","params":{"pid":"RPM"}}""")
        assertEquals(1726.0, next().getJSONObject("result").getDouble("value"), 0.0)

        bridge.dispose()
        runBlocking { core.disconnect() }
        assertNull(delivered.poll(300, TimeUnit.MILLISECONDS))
        core.shutdown()
    }
}
