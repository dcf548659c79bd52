/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which no registry
 * here serves. Only the members that the app calls, doing the work over Android's USB host API:
 * every attached device is taken as a CDC serial device with one port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager aUsbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
        // Every device is wrapped here, while the library skips devices that no driver matches.
        for (UsbDevice device : aUsbManager.getDeviceList().values()) {
            drivers.add(new UsbSerialDriver(device));
        }
        return drivers;
    }
}
