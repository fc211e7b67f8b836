package os.vehicle.bridge.obd

import android.content.Context
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import os.vehicle.bridge.BridgeConfig
import os.vehicle.bridge.BridgeException

/**
 * Adaptador ELM327 por USB-serie: el primer driver que encuentra el prober, su primer puerto a
 * `config.usbBaudRate` baudios, 8N1.
 */
class UsbSerialTransport(
    private val context: Context,
    private val config: BridgeConfig,
) : StreamObdTransport() {

    override val name: String = "usb"

    private var port: UsbSerialPort? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    override suspend fun open() = withContext(Dispatchers.IO) {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val driver = UsbSerialProber.getDefaultProber().findAllDrivers(manager).firstOrNull()
            ?: throw BridgeException(BridgeException.NO_ADAPTER, "No hay ningún adaptador USB-serie conectado")
        if (!manager.hasPermission(driver.device)) {
            throw BridgeException(BridgeException.NO_ADAPTER, "Sin permiso USB para ${driver.device.deviceName}")
        }
        val connection = manager.openDevice(driver.device)
            ?: throw BridgeException(BridgeException.NO_ADAPTER, "No se pudo abrir ${driver.device.deviceName}")
        val p = driver.ports[0]
        try {
            p.open(connection)
            p.setParameters(config.usbBaudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1,
                UsbSerialPort.PARITY_NONE)
        } catch (e: IOException) {
            runCatching { p.close() }
            throw BridgeException(BridgeException.NO_ADAPTER, "No se pudo abrir el puerto USB-serie: ${e.message}")
        }

        // The port reads in chunks, so a thread pours what arrives into a queue that
        // StreamObdTransport reads byte by byte; -1 marks the end of the port.
        val received = LinkedBlockingQueue<Int>()
        thread(isDaemon = true, name = "usb-serial-read") {
            val buf = ByteArray(READ_BUFFER)
            runCatching {
                while (true) {
                    val n = p.read(buf, 0)
                    for (i in 0 until n) received.put(buf[i].toInt() and 0xFF)
                }
            }
            received.put(-1)
        }
        port = p
        input = object : InputStream() {
            override fun read(): Int = received.take()
        }
        output = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()))
            override fun write(b: ByteArray, off: Int, len: Int) = p.write(b.copyOfRange(off, off + len), WRITE_TIMEOUT_MS)
        }
    }

    override suspend fun close() = withContext(Dispatchers.IO) {
        runCatching { port?.close() }
        port = null
        input = null
        output = null
    }

    override fun inputOrNull(): InputStream? = input
    override fun outputOrNull(): OutputStream? = output

    private companion object {
        const val READ_BUFFER = 64
        const val WRITE_TIMEOUT_MS = 1000
    }
}
