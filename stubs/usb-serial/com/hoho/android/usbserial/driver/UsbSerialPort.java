/*
 * Stand-in for the usb-serial-for-android library's port, as a CDC ACM port: it claims the
 * interface with bulk IN and OUT endpoints, moves data with bulkTransfer and sets the line with
 * SET_LINE_CODING.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {

    public static final int PARITY_NONE = 0;

    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private int controlInterfaceId;

    public UsbSerialPort(UsbDevice aDevice) {
        this.device = aDevice;
    }

    public void open(UsbDeviceConnection aConnection) throws IOException {
        for (int i = 0; i < this.device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = this.device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                this.controlInterfaceId = usbInterface.getId();
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            if (in != null && out != null && this.dataInterface == null) {
                this.dataInterface = usbInterface;
                this.readEndpoint = in;
                this.writeEndpoint = out;
            }
        }
        if (this.dataInterface == null || !aConnection.claimInterface(this.dataInterface, true)) {
            throw new IOException("No bulk interface on " + this.device.getDeviceName());
        }
        this.connection = aConnection;
    }

    /**
     * Closing a port that is not open does nothing here, unlike the library, which throws.
     */
    public void close() throws IOException {
        if (this.connection != null) {
            this.connection.releaseInterface(this.dataInterface);
            this.connection.close();
            this.connection = null;
        }
    }

    public int read(byte[] aDest, int aTimeoutMillis) throws IOException {
        if (this.connection == null) {
            throw new IOException("Port is closed");
        }
        int length = this.connection.bulkTransfer(this.readEndpoint, aDest, aDest.length, aTimeoutMillis);
        return Math.max(length, 0);
    }

    public int write(byte[] aSrc, int aTimeoutMillis) throws IOException {
        if (this.connection == null) {
            throw new IOException("Port is closed");
        }
        // One transfer may send only part of the buffer here, whereas the library's write loops in
        // chunks until everything is sent or it times out.
        int length = this.connection.bulkTransfer(this.writeEndpoint, aSrc, aSrc.length, aTimeoutMillis);
        if (length < 0) {
            throw new IOException("Write failed on " + this.device.getDeviceName());
        }
        return length;
    }

    public void setParameters(int aBaudRate, int aDataBits, int aStopBits, int aParity) throws IOException {
        // Line coding: baud rate (4 bytes, little endian), stop bits (0: 1, 2: 2), parity, data bits
        byte[] lineCoding = new byte[] {
                (byte) aBaudRate, (byte) (aBaudRate >> 8), (byte) (aBaudRate >> 16), (byte) (aBaudRate >> 24),
                (byte) (aStopBits == 2 ? 2 : 0), (byte) aParity, (byte) aDataBits };
        // Any stop-bits value but 2 is sent as one stop bit, whereas the library's CDC ACM driver
        // sends code 1 for 1.5 stop bits. Baud rate and data bits go unchecked, where the library
        // throws IllegalArgumentException.
        int requestType = UsbConstants.USB_TYPE_CLASS | 0x01;
        if (this.connection == null || this.connection.controlTransfer(requestType, SET_LINE_CODING, 0,
                this.controlInterfaceId, lineCoding, lineCoding.length, 5000) < 0) {
            throw new IOException("SET_LINE_CODING failed on " + this.device.getDeviceName());
        }
    }
}
