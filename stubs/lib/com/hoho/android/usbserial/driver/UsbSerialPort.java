/*
 * Replacement (stubs/) for usb-serial-for-android, which no registry here serves: only the members
 * that this app calls. A CDC-ACM port: the line coding goes by control transfer to the
 * communication interface, data by bulk transfer on the data interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;

public class UsbSerialPort {

    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT_MS = 5000;

    private final UsbInterface control;
    private final UsbInterface data;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;

    private UsbSerialPort(UsbInterface control, UsbInterface data, UsbEndpoint in, UsbEndpoint out) {
        this.control = control;
        this.data = data;
        this.readEndpoint = in;
        this.writeEndpoint = out;
    }

    /** The device's CDC-ACM port (a communication interface and a data interface with bulk in and out), or null. */
    static UsbSerialPort probe(UsbDevice device) {
        UsbInterface control = null;
        UsbInterface data = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) control = intf;
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) data = intf;
        }
        if (control == null || data == null) return null;
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int e = 0; e < data.getEndpointCount(); e++) {
            UsbEndpoint endpoint = data.getEndpoint(e);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
            else out = endpoint;
        }
        return in == null || out == null ? null : new UsbSerialPort(control, data, in, out);
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        this.connection = connection;
        // Only the data interface is claimed here, and a second open is not refused. The library's
        // CDC-ACM port also claims the control interface and throws when it is already open.
        if (!connection.claimInterface(data, true)) {
            throw new IOException("No se pudo reclamar la interfaz de datos CDC");
        }
    }

    /** Sends the line coding: baud rate, stop bits, parity and data bits. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Any stop-bit value but STOPBITS_1 is sent as two stop bits, and no argument is checked.
        // The library maps STOPBITS_1_5 to 1.5 stop bits and throws IllegalArgumentException on an
        // unknown value or a baud rate of zero or less.
        byte[] coding = {
            (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
            (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits,
        };
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, control.getId(),
                coding, coding.length, CONTROL_TIMEOUT_MS) != coding.length) {
            throw new IOException("SET_LINE_CODING rechazado");
        }
    }

    /** Waits for input, up to timeout ms (0: without a limit), and returns how many bytes it put in dest. */
    public int read(byte[] dest, int timeout) throws IOException {
        int n = connection.bulkTransfer(readEndpoint, dest, dest.length, timeout);
        // A read that times out with no data throws here. The library returns 0 on a timeout and
        // throws only when the connection is lost.
        if (n < 0) throw new IOException("Nada leído del puerto USB (cerrado o sin respuesta a tiempo)");
        return n;
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) != src.length) {
            throw new IOException("Escritura USB incompleta");
        }
    }

    public void close() throws IOException {
        if (connection == null) throw new IOException("Puerto USB ya cerrado");
        connection.releaseInterface(data);
        connection.close();
        connection = null;
    }
}
