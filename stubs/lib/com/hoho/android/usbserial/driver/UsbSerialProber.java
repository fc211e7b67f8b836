/*
 * Replacement (stubs/) for usb-serial-for-android, which no registry here serves: only the members
 * that this app calls, written from those calls. It knows one kind of port, CDC-ACM.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;

/** Finds the attached USB devices that are serial ports. */
public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** One driver for each attached device that has a CDC-ACM port. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Only CDC-ACM interfaces are recognised here. The library's default prober also
            // matches several USB-serial chip families by vendor and product id.
            UsbSerialPort port = UsbSerialPort.probe(device);
            if (port != null) drivers.add(new UsbSerialDriver(device, port));
        }
        return drivers;
    }
}
