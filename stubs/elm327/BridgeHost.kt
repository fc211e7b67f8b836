/*
 * The start command's host (stubs/): Robolectric stands in for Android. It starts the ELM327 stand-in,
 * sends the os.vehicle.bridge.START broadcast that the manifest's BootReceiver receives, starts the
 * VehicleBridgeService that the receiver asked for as Android would (onCreate, onStartCommand),
 * keeps ws://127.0.0.1:8722 serving for `seconds`, then destroys the service.
 * Run by the README's start command; settings are -D properties: transport, btName, wifiHost,
 * wifiPort, usbBaud (the broadcast's extras), seconds, vehicle (the stand-in's vehicle file) and
 * plug (bluetooth, ble and/or usb: how the stand-in is plugged in; by default as the transport).
 */
package elm327

import android.content.Intent
import android.os.Looper
import java.io.File
import java.net.Socket
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import os.vehicle.bridge.BootReceiver
import os.vehicle.bridge.VehicleBridgeService

@RunWith(RobolectricTestRunner::class)
class BridgeHost {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val setting = { key: String, default: String -> System.getProperty(key)?.takeIf { it.isNotEmpty() } ?: default }

        val standIn = Elm327StandIn(File(setting("vehicle", "stubs/elm327/vehicle.properties")))
        val transport = setting("transport", "wifi")
        val btName = setting("btName", "OBDII")
        for (device in setting("plug", transport).split(',')) when (device) {
            "bluetooth" -> standIn.plugBluetooth(btName, le = false)
            "ble" -> standIn.plugBluetooth(btName, le = true)
            "usb" -> standIn.plugUsb()
        }
        val port = standIn.listen()
        val service = startBridge(Intent(BootReceiver.ACTION_START)
            .putExtra("transport", transport)
            .putExtra("btName", btName)
            .putExtra("wifiHost", setting("wifiHost", "127.0.0.1"))
            .putExtra("wifiPort", setting("wifiPort", port.toString()).toInt())
            .putExtra("usbBaud", setting("usbBaud", "38400").toInt()))

        val seconds = setting("seconds", "300").toLong()
        println("ELM327 stand-in on 127.0.0.1:$port; bridge listening on ws://127.0.0.1:8722 for $seconds s")
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Android's clock moves with real time, as on a device.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        service.destroy()
        println("Bridge stopped")
    }

    companion object {
        /**
         * Broadcasts [intent] to this app, as `am broadcast -p os.vehicle.bridge` does, then creates
         * and starts the service that a receiver asked for, once its WebSocket port listens.
         */
        fun startBridge(intent: Intent): ServiceController<VehicleBridgeService> {
            val app = RuntimeEnvironment.getApplication()
            app.sendBroadcast(intent.setPackage(app.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            val started = checkNotNull(shadowOf(app).nextStartedService) { "no service was started" }
            val service = Robolectric.buildService(VehicleBridgeService::class.java, started).create().startCommand(0, 1)
            val deadline = System.currentTimeMillis() + 5_000
            while (runCatching { Socket("127.0.0.1", 8722).close() }.isFailure) {
                check(System.currentTimeMillis() < deadline) { "ws://127.0.0.1:8722 is not listening" }
                Thread.sleep(20)
            }
            return service
        }
    }
}
