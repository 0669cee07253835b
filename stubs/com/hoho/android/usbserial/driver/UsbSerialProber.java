/*
 * Stand-in for usb-serial-for-android's UsbSerialProber, which no registry here serves: it
 * recognises CDC-ACM devices only.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** A driver for each attached CDC-ACM device: a communication and a data interface, bulk IN and OUT. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbInterface control = null;
            UsbInterface data = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) control = intf;
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) data = intf;
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int i = 0; data != null && i < data.getEndpointCount(); i++) {
                UsbEndpoint endpoint = data.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (control != null && in != null && out != null) {
                // Only one port per device in this stub, built from the last communication and
                // data interfaces found, unlike the library's CDC-ACM driver, which gives a
                // composite device one port per interface pair.
                drivers.add(new UsbSerialDriver(device, new UsbSerialPort(control, data, in, out)));
            }
        }
        return drivers;
    }
}
