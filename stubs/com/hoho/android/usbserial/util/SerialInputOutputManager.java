/* Stand-in for usb-serial-for-android's SerialInputOutputManager: reads a port on its own thread. */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        running = true;
        new Thread(this, "SerialInputOutputManager").start();
    }

    /** The thread ends once the port is closed, without reporting the read that closing breaks. */
    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        try {
            while (running) {
                byte[] data = port.read();
                if (data.length > 0) listener.onNewData(data);
            }
        } catch (Exception e) {
            if (running) {
                running = false;
                listener.onRunError(e);
            }
        }
    }
}
