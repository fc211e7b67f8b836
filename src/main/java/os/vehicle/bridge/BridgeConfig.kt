/*
 * Keeps the bridge's connection settings in one private SharedPreferences file. Every property
 * reads the file on get and writes on set, so the object caches nothing and separate instances see
 * the same values. Writes use apply, which updates memory at once and saves to disk in the
 * background. Missing keys fall back to built-in defaults. The odometer is stored as the raw long
 * bits of a Double, because SharedPreferences has no double type; an unset value gives bits 0,
 * which reads as 0.0 km.
 */
package os.vehicle.bridge

import android.content.Context
import android.content.SharedPreferences

/**
 * Configuración persistente del puente: qué método de conexión usar
 * y sus parámetros. BootReceiver la rellena con los extras del intent.
 */
class BridgeConfig(context: Context) {

    /**
     * Every instance opens this same file name, so a write made through one instance is visible to
     * the others.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("bridge_config", Context.MODE_PRIVATE)

    /** Método de conexión; por defecto "auto". */
    var transport: String
        get() = prefs.getString(KEY_TRANSPORT, "auto") ?: "auto"
        set(v) = prefs.edit().putString(KEY_TRANSPORT, v).apply()

    /** Nombre del dispositivo bluetooth. */
    var bluetoothName: String
        get() = prefs.getString(KEY_BT_NAME, "OBDII") ?: "OBDII"
        set(v) = prefs.edit().putString(KEY_BT_NAME, v).apply()

    /**
     * Returns the built-in default host until a value has been stored.
     */
    var wifiHost: String
        get() = prefs.getString(KEY_WIFI_HOST, "192.168.0.10") ?: "192.168.0.10"
        set(v) = prefs.edit().putString(KEY_WIFI_HOST, v).apply()

    /**
     * Defaults to port 35000 when nothing is stored.
     */
    var wifiPort: Int
        get() = prefs.getInt(KEY_WIFI_PORT, 35000)
        set(v) = prefs.edit().putInt(KEY_WIFI_PORT, v).apply()

    /**
     * Defaults to 38400 baud when nothing is stored.
     */
    var usbBaudRate: Int
        get() = prefs.getInt(KEY_USB_BAUD, 38400)
        set(v) = prefs.edit().putInt(KEY_USB_BAUD, v).apply()

    /** Odómetro (km) persistido entre sesiones como bits de un Double. */
    var odometerKm: Double
        get() = java.lang.Double.longBitsToDouble(prefs.getLong(KEY_ODOMETER, 0L))
        set(v) = prefs.edit().putLong(KEY_ODOMETER, java.lang.Double.doubleToRawLongBits(v)).apply()

    /**
     * Renaming a key leaves values saved under the old name unread. BootReceiver uses matching
     * extra names as its own literals.
     */
    companion object {
        const val KEY_TRANSPORT = "transport"
        const val KEY_BT_NAME   = "btName"
        const val KEY_WIFI_HOST = "wifiHost"
        const val KEY_WIFI_PORT = "wifiPort"
        const val KEY_USB_BAUD  = "usbBaud"
        const val KEY_ODOMETER  = "odometerKm"
    }
}
