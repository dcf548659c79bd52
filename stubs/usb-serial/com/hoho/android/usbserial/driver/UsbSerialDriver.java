/*
 * Stand-in for the usb-serial-for-android library's driver: one USB device with one serial port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    public UsbSerialDriver(UsbDevice aDevice) {
        this.device = aDevice;
        // Always one port here, where the library's multi-port drivers list several.
        this.ports = Collections.singletonList(new UsbSerialPort(aDevice));
    }

    public UsbDevice getDevice() {
        return this.device;
    }

    public List<UsbSerialPort> getPorts() {
        return this.ports;
    }
}
