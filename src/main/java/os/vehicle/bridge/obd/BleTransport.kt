package os.vehicle.bridge.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout
import os.vehicle.bridge.BridgeConfig
import os.vehicle.bridge.BridgeException

/**
 * Adaptador ELM327 BLE por GATT: cada comando se escribe, con '\r', en la característica que
 * admite escritura, y la respuesta se junta de las notificaciones hasta el prompt '>'.
 */
class BleTransport(
    private val context: Context,
    private val config: BridgeConfig,
) : ObdTransport {

    override val name: String = "ble"

    private var gatt: BluetoothGatt? = null
    @Volatile private var writer: BluetoothGattCharacteristic? = null
    private val notifications = Channel<ByteArray>(Channel.UNLIMITED)

    override suspend fun open() {
        val device = BluetoothClassicTransport.bondedDevice(context, config)
        val ready = CompletableDeferred<Unit>()
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices()
                    return
                }
                // A lost link fails the open, or ends the reply being awaited as a lost adapter.
                val lost = IOException("enlace GATT cerrado (estado $status)")
                ready.completeExceptionally(lost)
                notifications.close(lost)
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val characteristics = g.services.flatMap { it.characteristics }
                val write = characteristics.firstOrNull { it.properties and WRITABLE != 0 }
                val notify = characteristics.firstOrNull {
                    it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
                }
                if (write == null || notify == null || !g.setCharacteristicNotification(notify, true)) {
                    ready.completeExceptionally(IOException("sin características de escritura y notificación"))
                    return
                }
                writer = write
                // The adapter notifies once its client configuration descriptor asks for it.
                val cccd = notify.getDescriptor(CCCD_UUID)
                if (cccd == null) ready.complete(Unit)
                else g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }

            override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                ready.complete(Unit)
            }

            override fun onCharacteristicChanged(
                g: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                notifications.trySend(value)
            }
        }
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        try {
            withTimeout(CONNECT_TIMEOUT_MS) { ready.await() }
        } catch (e: Exception) {
            close()
            throw BridgeException(BridgeException.NO_ADAPTER, "No se pudo conectar por BLE a ${device.name}: ${e.message}")
        }
    }

    override suspend fun close() {
        gatt?.let {
            it.disconnect()
            it.close()
        }
        gatt = null
        writer = null
        // As closing a stream does, closing the transport ends a reply still being awaited.
        notifications.close()
    }

    override suspend fun sendCommand(cmd: String): String {
        val g = gatt ?: throw IOException("$name: transporte no abierto")
        val c = writer ?: throw IOException("$name: transporte no abierto")
        val status = g.writeCharacteristic(
            c, (cmd + "\r").toByteArray(Charsets.US_ASCII), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
        )
        if (status != BluetoothStatusCodes.SUCCESS) throw IOException("$name: escritura rechazada ($status)")

        val sb = StringBuilder()
        while (true) {
            val chunk = String(notifications.receive(), Charsets.US_ASCII)
            val prompt = chunk.indexOf('>')
            if (prompt >= 0) return sb.append(chunk, 0, prompt).toString()
            sb.append(chunk)
        }
    }

    private companion object {
        const val WRITABLE = BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        /** Client Characteristic Configuration. */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
        const val CONNECT_TIMEOUT_MS = 10_000L
    }
}
