/*
 * Part of the ELM327 stand-in (stubs/): Robolectric's UsbDeviceConnection shadow, through which the
 * stand-in that Elm327StandIn.plugUsb attached is the device on the other end of the cable. It
 * reads what the app sends (the shadow's outgoing data), answers on the bulk IN endpoint and takes
 * the line coding. Named in src/test/resources/robolectric.properties.
 */
package elm327

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class Elm327UsbConnectionShadow : ShadowUsbDeviceConnection() {

    @Volatile private var claimed = false

    /** What the device has sent and the app has not read yet; -1 once the interface is released. */
    private val incoming = LinkedBlockingQueue<Int>()

    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        claimed = super.claimInterface(intf, force)
        val device = Elm327StandIn.usb
        if (claimed && device != null) {
            val sent = outgoingDataStream
            thread(isDaemon = true, name = "elm327-usb") {
                runCatching {
                    device.serve(Elm327StandIn.polled(sent) { claimed }) { reply ->
                        reply.forEach { incoming.put(it.toInt() and 0xFF) }
                    }
                }
            }
        }
        return claimed
    }

    @Implementation
    override fun releaseInterface(intf: UsbInterface): Boolean {
        claimed = false
        incoming.put(-1)
        return super.releaseInterface(intf)
    }

    /** Bulk OUT goes to the outgoing data; bulk IN waits for the device's bytes (timeout 0: no limit). */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) return super.bulkTransfer(endpoint, buffer, length, timeout)
        val first = (if (timeout > 0) incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS) else incoming.take())
        if (first == null || first < 0) return -1
        buffer[0] = first.toByte()
        var n = 1
        while (n < length && (incoming.peek() ?: -1) >= 0) buffer[n++] = incoming.take().toByte()
        return n
    }

    @Implementation
    override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int,
    ): Int {
        if (request == SET_LINE_CODING && buffer != null) {
            Elm327StandIn.usb?.baudRate = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).int
        }
        return super.controlTransfer(requestType, request, value, index, buffer, length, timeout)
    }

    private companion object {
        const val SET_LINE_CODING = 0x20
    }
}
