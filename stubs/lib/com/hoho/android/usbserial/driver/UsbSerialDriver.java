/*
 * Replacement (stubs/) for usb-serial-for-android, which no registry here serves: only the members
 * that this app calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import java.util.Collections;
import java.util.List;

/** A USB serial device and its ports. */
public class UsbSerialDriver {

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, UsbSerialPort port) {
        this.device = device;
        // getPorts always gives this single port. The library's drivers can list several ports for
        // a multi-port device.
        this.ports = Collections.singletonList(port);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
