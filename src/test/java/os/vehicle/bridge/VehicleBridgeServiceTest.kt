package os.vehicle.bridge

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import elm327.BridgeHost
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VehicleBridgeServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startBroadcastStoresItsExtrasAndServesInTheForegroundUntilDestroyed() {
        val service = startWith("transport" to "usb", "btName" to "MiBT", "wifiHost" to "127.0.0.1",
            "wifiPort" to 35001, "usbBaud" to 115200)

        val config = BridgeConfig(app)
        assertEquals(listOf<Any>("usb", "MiBT", "127.0.0.1", 35001, 115200),
            listOf<Any>(config.transport, config.bluetoothName, config.wifiHost, config.wifiPort, config.usbBaudRate))
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Puente OBD-II activo", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_text), notification.extras.getString(Notification.EXTRA_TEXT))
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.notification_channel), channel.name)
        BridgeClient().use { assertEquals("disconnected", it.call("status").getJSONObject("result").getString("state")) }
        // A web page's socket carries its Origin; only local clients are served.
        assertTrue(runCatching { BridgeClient(mapOf("Origin" to "https://example.com")) }.isFailure)

        service.destroy()
        assertTrue(runCatching { Socket("127.0.0.1", 8722).close() }.isFailure)
    }

    @Test
    fun bootCompletedStartsTheServiceAndAnotherActionStartsNothing() {
        app.sendBroadcast(Intent("os.vehicle.bridge.STOP").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        BridgeHost.startBridge(Intent(Intent.ACTION_BOOT_COMPLETED)).destroy()
    }
}
