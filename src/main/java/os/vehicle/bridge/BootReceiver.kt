/*
 * Starts the vehicle bridge service when a boot-completed or the custom start broadcast arrives.
 * Before starting the service, it copies any configuration extras from the intent into the stored
 * BridgeConfig, so those settings are already saved when the service is started.
 */
package os.vehicle.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Arranca el servicio al recibir BOOT_COMPLETED o os.vehicle.bridge.START.
 *
 * También puede llegar configuración (protocolo/adaptador) con extras
 * en el intent:
 *   -es transport bluetooth
 *   -es btName MiBT
 *   -es wifiHost 203.0.113.10 -ei wifiPort 35000
 *   -ei usbBaud 38400
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without an action is ignored.
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != ACTION_START) return

        // Extras are stored before the service starts, so the new settings are in place first.
        applyConfigExtras(context, intent)

        Log.i(TAG, "Arrancando VehicleBridgeService (accion=${intent.action})")
        VehicleBridgeService.start(context)
    }

    private fun applyConfigExtras(context: Context, intent: Intent) {
        // With no extras nothing is written; only keys that are present overwrite their stored
        // values, and the rest keep their previous values.
        intent.extras ?: return
        val config = BridgeConfig(context)

        intent.getStringExtra("transport")?.let { config.transport = it }
        intent.getStringExtra("btName")?.let { config.bluetoothName = it }
        intent.getStringExtra("wifiHost")?.let { config.wifiHost = it }
        // The hasExtra guard skips the write when the extra is absent. An extra sent with the
        // wrong type, such as a string, still passes this check, but getIntExtra then returns the
        // current stored port, so the port stays unchanged.
        if (intent.hasExtra("wifiPort")) {
            config.wifiPort = intent.getIntExtra("wifiPort", config.wifiPort)
        }
        if (intent.hasExtra("usbBaud")) {
            config.usbBaudRate = intent.getIntExtra("usbBaud", config.usbBaudRate)
        }
    }

    companion object {
        private const val TAG = "VehicleBridge"
        /**
         * The custom action that is accepted alongside boot-completed.
         */
        const val ACTION_START = "os.vehicle.bridge.START"
    }
}
