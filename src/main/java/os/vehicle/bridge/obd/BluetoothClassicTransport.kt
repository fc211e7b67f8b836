package os.vehicle.bridge.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import os.vehicle.bridge.BridgeConfig
import os.vehicle.bridge.BridgeException

/**
 * Adaptador Bluetooth Classic por RFCOMM (SPP): el dispositivo emparejado cuyo nombre contiene
 * `config.bluetoothName`.
 */
class BluetoothClassicTransport(
    private val context: Context,
    private val config: BridgeConfig,
) : StreamObdTransport() {

    override val name: String = "bluetooth"

    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    override suspend fun open() = withContext(Dispatchers.IO) {
        val device = bondedDevice(context, config)
        val sock = device.createRfcommSocketToServiceRecord(SPP_UUID)
        try {
            sock.connect()
        } catch (e: IOException) {
            runCatching { sock.close() }
            throw BridgeException(BridgeException.NO_ADAPTER, "No se pudo conectar por RFCOMM a ${device.name}: ${e.message}")
        }
        socket = sock
        input = sock.inputStream
        output = sock.outputStream
    }

    override suspend fun close() = withContext(Dispatchers.IO) {
        runCatching { socket?.close() }
        socket = null
        input = null
        output = null
    }

    override fun inputOrNull(): InputStream? = input
    override fun outputOrNull(): OutputStream? = output

    companion object {
        /** Serial Port Profile. */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** El dispositivo emparejado que `TransportFactory` elige por nombre, o error 1001. */
        fun bondedDevice(context: Context, config: BridgeConfig): BluetoothDevice {
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            if (adapter == null || !adapter.isEnabled) {
                throw BridgeException(BridgeException.NO_ADAPTER, "Bluetooth no disponible o apagado")
            }
            // Any exception reading bonded devices counts as an empty list.
            return runCatching { adapter.bondedDevices }.getOrNull().orEmpty()
                .firstOrNull { it.name?.contains(config.bluetoothName, ignoreCase = true) == true }
                ?: throw BridgeException(BridgeException.NO_ADAPTER, "Ningún dispositivo emparejado se llama \"${config.bluetoothName}\"")
        }
    }
}
