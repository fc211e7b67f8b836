package os.vehicle.bridge.obd

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.hardware.usb.UsbManager

import com.hoho.android.usbserial.driver.UsbSerialProber

import os.vehicle.bridge.BridgeConfig
import os.vehicle.bridge.BridgeException

/**
 * Fábrica de transportes. Resuelve el `transport` de la configuración al transporte concreto.
 *
 * - `bluetooth`/`ble`/`usb`/`wifi`: transporte explícito.
 * - `auto`: autodiscovery (USB-serie → Bluetooth emparejado, Classic o BLE según tipo → Wi-Fi).
 */
object TransportFactory {

    @Throws(BridgeException::class)
    fun create(context: Context, config: BridgeConfig): ObdTransport {
        // Matching is case-insensitive, so the error message shows the lowercased value.
        val t = config.transport.lowercase()
        return when (t) {
            "bluetooth" -> BluetoothClassicTransport(context, config)
            "ble" -> BleTransport(context, config)
            "usb" -> UsbSerialTransport(context, config)
            "wifi" -> WifiTransport(config)
            "auto" -> autodetect(context, config)
            else -> throw BridgeException(
                BridgeException.INVALID_REQUEST,
                "Transporte desconocido en la configuración: \"$t\""
            )
        }
    }

    private fun autodetect(context: Context, config: BridgeConfig): ObdTransport {
        // 1) Cable USB con algún driver serie reconocido.
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        // USB is checked first, so any recognized serial driver wins over a paired Bluetooth
        // device.
        if (usbManager != null && UsbSerialProber.getDefaultProber().findAllDrivers(usbManager).isNotEmpty()) {
            return UsbSerialTransport(context, config)
        }

        // 2) Bluetooth emparejado con el nombre esperado → según tipo (Classic / LE).
        // Bluetooth off, an unreadable bonded list or no matching name all fall through to Wi-Fi.
        val device = try {
            BluetoothClassicTransport.bondedDevice(context, config)
        } catch (e: BridgeException) {
            null
        }
        if (device != null) {
            // Only DEVICE_TYPE_LE selects BLE. Dual-mode and unknown types use Classic.
            return if (device.type == BluetoothDevice.DEVICE_TYPE_LE) {
                BleTransport(context, config)
            } else {
                BluetoothClassicTransport(context, config)
            }
        }

        // 3) Fallback: Wi-Fi.
        return WifiTransport(config)
    }
}
