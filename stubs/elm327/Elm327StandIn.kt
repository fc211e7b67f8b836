/*
 * Stand-in (stubs/) for an ELM327 OBD-II adapter plugged into a car: a device, for the tests and the
 * start command under Robolectric, not part of the app. Each command that ends in '\r' gets its
 * reply and the '>' prompt, computed from a vehicle file (properties: PID hex = data bytes, dtc =
 * stored codes):
 *   AT commands: OK (ATZ: the version line); 01xx: "41 xx" and the file's bytes for PID xx;
 *   03: "43", the count and the stored codes; 04: clears them, "44"; anything else: "?".
 * A PID or code read that has nothing gives NO DATA after the bus timeout, as a real adapter does.
 * It serves loopback TCP (Wi-Fi adapter), and plugs in through Robolectric's shadows as a bonded
 * Bluetooth Classic or LE device, or as an attached USB CDC-ACM device.
 */
package elm327

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Properties
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class Elm327StandIn(vehicleFile: File) {

    private val pids = HashMap<String, String>()
    private val codes = mutableListOf<String>()

    /** Commands answered so far. */
    @Volatile var answered = 0
        private set

    /** Baud rate of the last line coding set over USB. */
    @Volatile var baudRate = 0

    init {
        val vehicle = Properties().apply { vehicleFile.reader().use { load(it) } }
        for (key in vehicle.stringPropertyNames()) {
            val value = vehicle.getProperty(key).trim()
            if (key == "dtc") codes += value.split(',', ' ').filter { it.isNotEmpty() }
            else pids[key.uppercase()] = value.uppercase()
        }
    }

    @Synchronized
    fun reply(command: String): String {
        answered++
        val cmd = command.filterNot { it.isWhitespace() }.uppercase()
        // Only 01 with a single PID byte, 03 and 04 are understood here. Any other request, such
        // as a mode 09 read, gets "?", whereas a real ELM327 relays it to the car and answers with
        // data or NO DATA.
        return when {
            cmd == "ATZ" -> "ELM327 v1.5"
            // Every other AT command gets OK here. A real ELM327 answers some of them with data
            // instead, such as ATRV with the voltage, ATI with its version and ATDP with the
            // protocol.
            cmd.startsWith("AT") -> "OK"
            cmd.length == 4 && cmd.startsWith("01") ->
                pids[cmd.substring(2)]?.let { "41 ${cmd.substring(2)} $it" } ?: noData()
            cmd == "03" -> if (codes.isEmpty()) noData()
                else "43 %02X ".format(codes.size) + codes.joinToString(" ") { dtcBytes(it) }
            cmd == "04" -> {
                codes.clear()
                "44"
            }
            else -> "?"
        }
    }

    private fun noData(): String {
        Thread.sleep(BUS_TIMEOUT_MS)
        return "NO DATA"
    }

    /** SAE J2012: the letter in the top two bits, then four hex digits; P0710 -> 07 10. */
    private fun dtcBytes(code: String): String {
        val word = ("PCBU".indexOf(code[0]) shl 14) or code.substring(1).toInt(16)
        return "%02X %02X".format(word shr 8, word and 0xFF)
    }

    /** Answers the commands read from [input] until it ends. */
    fun serve(input: InputStream, write: (ByteArray) -> Unit) {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return
            if (c.toChar() != '\r') {
                line.append(c.toChar())
                continue
            }
            write("${reply(line.toString())}\r\r>".toByteArray(Charsets.US_ASCII))
            line.clear()
        }
    }

    /** Serves loopback TCP on [port] (0: a free one) and returns the port. */
    fun listen(port: Int = 0): Int {
        val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true, name = "elm327-tcp") {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true) {
                    socket.use { runCatching { serve(it.getInputStream()) { b -> it.getOutputStream().write(b) } } }
                }
            }
        }
        return server.localPort
    }

    /** Plugs in as the bonded device [name], an LE one or a Classic one, with Bluetooth on. */
    fun plugBluetooth(name: String, le: Boolean): BluetoothDevice {
        val app = RuntimeEnvironment.getApplication()
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice(if (le) "00:1D:A5:00:00:02" else "00:1D:A5:00:00:01")
        shadowOf(device).setName(name)
        shadowOf(device).setType(if (le) BluetoothDevice.DEVICE_TYPE_LE else BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        if (le) shadowOf(device).setGattConnectionInterceptor(::attachGatt)
        else thread(isDaemon = true, name = "elm327-rfcomm") { serveRfcomm(device, app) }
        return device
    }

    private fun serveRfcomm(device: BluetoothDevice, app: Application) {
        // Plugged in until the test or session ends, when Robolectric makes a new application.
        val plugged = { RuntimeEnvironment.getApplication() === app }
        while (plugged()) {
            // Robolectric hands out one RFCOMM socket until it is reset; once the app has closed
            // it, a reset makes the next connect's socket a fresh one.
            val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            val shadow = shadowOf(socket)
            var used = false
            val live = {
                if (socket.isConnected) used = true
                plugged() && (socket.isConnected || !used)
            }
            // flush() wakes a read waiting on the pipe, which otherwise rechecks only each second.
            val feeder = shadow.inputStreamFeeder
            runCatching { serve(polled(shadow.outputStreamSink, live)) { feeder.write(it); feeder.flush() } }
            if (plugged()) ShadowBluetoothDevice.reset()
        }
    }

    /** An ELM327 GATT service: commands written to one characteristic, replies notified on another. */
    private fun attachGatt(gatt: BluetoothGatt) {
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rx = BluetoothGattCharacteristic(RX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val tx = BluetoothGattCharacteristic(TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        tx.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(rx)
        service.addCharacteristic(tx)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(tx)

        val app = shadow.gattCallback
        val written = LinkedBlockingQueue<Int>()
        thread(isDaemon = true, name = "elm327-gatt") {
            serve(object : InputStream() { override fun read() = written.take() }) { reply ->
                reply.asList().chunked(NOTIFY_SIZE).forEach { app.onCharacteristicChanged(gatt, tx, it.toByteArray()) }
            }
        }
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) written.put(-1)
                app.onConnectionStateChange(g, status, newState)
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(g, d, status)

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, c, status)
                shadow.latestWrittenBytes.forEach { written.put(it.toInt() and 0xFF) }
            }
        })
        shadow.notifyConnection(gatt.device.address)
    }

    /** Plugs in as an attached USB CDC-ACM device, with permission granted. */
    fun plugUsb(): UsbDevice {
        val comm = UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1)
        val data = UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        ))
        val configuration = UsbConfiguration(1, "ELM327", 0x80, 50)
        configuration.setInterfaces(arrayOf(comm, data))
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6015, 0, 0, 0, "ELM", "ELM327 USB",
            "1.0", arrayOf(configuration), "0001", false, false, false, false, false).build(IUsbSerialReader.Default())
        val manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
        shadowOf(manager).addOrUpdateUsbDevice(device, true)
        usb = this
        return device
    }

    companion object {
        /** The stand-in plugged in over USB, whom [Elm327UsbConnectionShadow] connects. */
        @Volatile var usb: Elm327StandIn? = null

        private const val BUS_TIMEOUT_MS = 200L
        private const val POLL_MS = 5L
        private const val NOTIFY_SIZE = 20
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private val SERVICE_UUID: UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB")
        private val RX_UUID: UUID = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB")
        private val TX_UUID: UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB")
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

        /** Reads [input] by polling while [live]: Robolectric's pipes fail a waiting read once their writing thread has ended. */
        fun polled(input: InputStream, live: () -> Boolean) = object : InputStream() {
            override fun read(): Int {
                while (input.available() == 0) {
                    if (!live()) return -1
                    Thread.sleep(POLL_MS)
                }
                return input.read()
            }
        }
    }
}
