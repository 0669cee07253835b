/*
 * Stand-in for usb-serial-for-android's UsbSerialPort: a CDC-ACM port driven by CDC class requests
 * and bulk transfers over Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A CDC-ACM class here, where the library's UsbSerialPort is an interface.
 */
public class UsbSerialPort {

    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    // CDC class request to an interface, host to device
    private static final int REQUEST_TYPE = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT_MS = 5000;

    private final UsbInterface control;
    private final UsbInterface data;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;

    UsbSerialDriver driver;
    private UsbDeviceConnection connection;
    private UsbRequest readRequest;
    private boolean dtr;
    private boolean rts;

    UsbSerialPort(UsbInterface control, UsbInterface data, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.control = control;
        this.data = data;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(control, true) || !connection.claimInterface(data, true)) {
            throw new IOException("could not claim the CDC interfaces");
        }
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, readEndpoint)) throw new IOException("could not set up reading");
        readRequest = request;
        this.connection = connection;
    }

    /**
     * No argument is checked here, while the library rejects a baud rate of zero or less.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // CDC line coding: dwDTERate little-endian, bCharFormat (0: one stop bit, 2: two), bParityType, bDataBits
        byte[] lineCoding = {
            (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
            (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits,
        };
        controlRequest(SET_LINE_CODING, 0, lineCoding);
    }

    public void setDTR(boolean value) throws IOException {
        dtr = value;
        setControlLines();
    }

    public void setRTS(boolean value) throws IOException {
        rts = value;
        setControlLines();
    }

    public void write(byte[] src, int timeoutMs) throws IOException {
        if (openConnection().bulkTransfer(writeEndpoint, src, src.length, timeoutMs) != src.length) {
            throw new IOException("bulk transfer failed");
        }
    }

    /** Waits for the next packet from the IN endpoint. */
    public byte[] read() throws IOException {
        // The library's read fills a caller's buffer within a timeout and returns a count; this
        // one returns a new array and waits without limit.
        UsbRequest request = readRequest;
        UsbDeviceConnection conn = openConnection();
        ByteBuffer buffer = ByteBuffer.allocate(readEndpoint.getMaxPacketSize());
        if (!request.queue(buffer) || conn.requestWait() != request) throw new IOException("read failed");
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    public void close() throws IOException {
        UsbDeviceConnection conn = openConnection();
        connection = null;
        readRequest.cancel();
        readRequest.close();
        conn.releaseInterface(data);
        conn.releaseInterface(control);
    }

    private UsbDeviceConnection openConnection() throws IOException {
        UsbDeviceConnection conn = connection;
        if (conn == null) throw new IOException("port not open");
        return conn;
    }

    private void setControlLines() throws IOException {
        controlRequest(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    private void controlRequest(int request, int value, byte[] payload) throws IOException {
        int length = payload == null ? 0 : payload.length;
        if (openConnection().controlTransfer(REQUEST_TYPE, request, value, control.getId(), payload, length, CONTROL_TIMEOUT_MS) < 0) {
            throw new IOException("control request 0x" + Integer.toHexString(request) + " failed");
        }
    }
}
