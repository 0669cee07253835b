/*
 * Connects a USB serial adapter to the JavaScript side of a Capacitor app and passes bytes both
 * ways as base64 strings. JS lists the devices the usb-serial prober recognises and asks for
 * permission. A broadcast receiver answers that request, or a main-thread watchdog rejects it
 * after 20 seconds. JS then opens the device's first port at 8 data bits, 1 stop bit and no
 * parity. A SerialInputOutputManager thread feeds each incoming chunk into a bounded buffer that
 * read long-polls, and also into "dataReceived" events. The port, connection and I/O manager are
 * torn down together by closePortQuietly on close, reopen, run errors, detach broadcasts and
 * plugin destruction.
 */
package si.alnovex.meshtorry;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * UsbSerial — Android-native USB serial bridge using usb-serial-for-android.
 *
 * Bytes move as base64 in the JS bridge.
 */
@CapacitorPlugin(name = "UsbSerial")
public class UsbSerialPlugin extends Plugin {

    private static final String TAG = "MeshTorryUsbSerial";

    private static final String ACTION_USB_PERMISSION =
        "si.alnovex.meshtorry.USB_PERMISSION";
    /**
     * Cap for rxBuffer: if an append would go past 65536 bytes, everything buffered is discarded
     * before the new chunk is written. For example, 65000 buffered plus 600 arriving drops the
     * 65000 and keeps the 600.
     */
    private static final int MAX_RX_BUFFER_BYTES = 64 * 1024;
    /**
     * How long a stored permission call waits for the dialog's broadcast before the watchdog
     * rejects it.
     */
    private static final long PERMISSION_TIMEOUT_MS = 20_000L;

    /**
     * open sets these three fields and closePortQuietly nulls them together; write and read check
     * only port.
     */
    private UsbSerialPort port;
    private UsbDeviceConnection connection;
    private SerialInputOutputManager ioManager;

    /**
     * Holds bytes received since the last read; its own monitor guards it and carries the
     * wait/notify between the I/O thread and read.
     */
    private final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * At most one call waits here; a new request rejects the previous one before taking its place.
     */
    private PluginCall pendingPermissionCall;
    private BroadcastReceiver detachReceiver;
    private BroadcastReceiver permissionReceiver;

    private UsbManager usbManager() {
        return (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    }

    @PluginMethod
    public void listDevices(PluginCall call) {
        UsbManager manager = usbManager();
        // Only devices for which the default prober finds a driver are listed, and a null product
        // name is sent as an empty string.
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);

        JSArray result = new JSArray();
        for (UsbSerialDriver driver : drivers) {
            UsbDevice dev = driver.getDevice();
            JSObject entry = new JSObject();
            entry.put("deviceId", dev.getDeviceId());
            entry.put("vendorId", dev.getVendorId());
            entry.put("productId", dev.getProductId());
            entry.put("deviceName", dev.getDeviceName());
            String productName = dev.getProductName();
            entry.put("productName", productName != null ? productName : "");
            entry.put("hasPermission", manager.hasPermission(dev));
            result.put(entry);
        }

        JSObject response = new JSObject();
        response.put("devices", result);
        call.resolve(response);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Resolves at once with granted true when permission is already held; otherwise the call
        // is stored and answered later by the receiver or the watchdog, not by this method.
        Integer deviceId = call.getInt("deviceId");
        if (deviceId == null) { call.reject("deviceId is required"); return; }

        UsbManager manager = usbManager();
        UsbDevice device = findDevice(deviceId);
        if (device == null) { call.reject("device not found (unplugged?)"); return; }

        if (manager.hasPermission(device)) {
            JSObject resp = new JSObject();
            resp.put("granted", true);
            call.resolve(resp);
            return;
        }

        // superseding a still-pending dialog must not leave its caller hanging
        abandonPendingPermission("superseded by a new USB permission request");
        // The call is stored before the receiver and watchdog start, so a broadcast or timeout
        // always finds it to answer.
        pendingPermissionCall = call;
        registerPermissionReceiver();
        startPermissionWatchdog();

        // On API 31+ a mutability flag is required; it must be mutable because the system adds
        // EXTRA_PERMISSION_GRANTED to this intent, and on API 34+ a mutable one must name its package.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pi = PendingIntent.getBroadcast(
            getContext(), 0, new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName()), flags);
        manager.requestPermission(device, pi);
    }

    @PluginMethod
    public synchronized void open(PluginCall call) {
        Integer deviceId = call.getInt("deviceId");
        // Baud defaults to 115200 when JS omits it.
        int baud = call.getInt("baudRate", 115200);
        if (deviceId == null) { call.reject("deviceId is required"); return; }

        UsbManager manager = usbManager();
        UsbSerialDriver driver = findDriver(deviceId);
        if (driver == null) { call.reject("no serial driver for device (unplugged?)"); return; }

        if (!manager.hasPermission(driver.getDevice())) {
            call.reject("no USB permission \u2014 call requestPermission first");
            return;
        }

        try {
            // close any existing connection
            closePortQuietly();

            connection = manager.openDevice(driver.getDevice());
            if (connection == null) {
                call.reject("could not open device connection");
                return;
            }

            clearRxBuffer(); // fresh session, no stale junk from a previous one

            // Only the first port is used, even when the driver exposes several.
            port = driver.getPorts().get(0);
            port.open(connection);
            port.setParameters(baud, UsbSerialPort.DATABITS_8,
                               UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            // assert DTR/RTS
            try {
                port.setDTR(true);
                port.setRTS(true);
            } catch (Exception e) {
                // errors here are ignored; open still succeeds
            }

            startIoManager();
            registerDetachReceiver();
            call.resolve();
        } catch (Exception e) {
            // Any exception after the connection opens releases the partly set-up port and
            // connection, so no half-open session is left behind.
            closePortQuietly();
            call.reject("open failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void write(PluginCall call) {
        String b64 = call.getString("data");
        if (b64 == null) { call.reject("data (base64) is required"); return; }
        if (port == null) { call.reject("port not open"); return; }

        try {
            // Malformed base64 makes decode throw IllegalArgumentException, which the catch below
            // turns into a rejection; the port write times out after 2000 ms.
            byte[] bytes = Base64.decode(b64, Base64.NO_WRAP);
            port.write(bytes, 2000);
            call.resolve();
        } catch (Exception e) {
            call.reject("write failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void read(PluginCall call) {
        if (port == null) { call.reject("port not open"); return; }

        // The timeout is clamped to 0..5000 ms, so 8000 becomes 5000 and -3 becomes 0. With 0 the
        // loop is skipped and whatever is buffered, possibly nothing, comes back at once.
        int timeoutMs = Math.max(0, Math.min(5000, call.getInt("timeoutMs", 0)));
        long deadline = System.currentTimeMillis() + timeoutMs;

        try {
            byte[] drained;
            synchronized (rxBuffer) {
                // long-poll: wait until bytes arrive, drain everything
                while (rxBuffer.size() == 0 && timeoutMs > 0) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) break;
                    // Each wait lasts at most 50 ms before the deadline is checked again;
                    // notifyAll in appendRxBuffer or clearRxBuffer wakes it sooner.
                    rxBuffer.wait(Math.min(remaining, 50));
                }
                // Draining and resetting under the same lock means a chunk appended concurrently
                // lands either in this result or in the next read, never lost between the two.
                drained = rxBuffer.toByteArray();
                rxBuffer.reset();
            }
            JSObject resp = new JSObject();
            resp.put("data", Base64.encodeToString(drained, Base64.NO_WRAP));
            call.resolve(resp);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            call.reject("read interrupted");
        }
    }

    @PluginMethod
    public void close(PluginCall call) {
        closePortQuietly();
        call.resolve();
    }

    private void startIoManager() {
        // Captures the port this manager serves, so onRunError can tell whether its failure
        // belongs to the port that is still open.
        final UsbSerialPort current = port;
        ioManager = new SerialInputOutputManager(port, new SerialInputOutputManager.Listener() {
            @Override
            public void onNewData(byte[] data) {
                // Each chunk goes both to the buffer and to an event, so a JS side that reads and
                // also listens receives the same bytes twice.
                appendRxBuffer(data);
                JSObject event = new JSObject();
                event.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
                notifyListenersOnMainThread("dataReceived", event);
            }

            @Override
            public void onRunError(Exception e) {
                synchronized (UsbSerialPlugin.this) {
                    // An error of a port already closed or replaced leaves the current one alone.
                    if (port != current) return;
                    JSObject event = new JSObject();
                    event.put("error", e.getMessage());
                    notifyListenersOnMainThread("detached", event);
                    closePortQuietly();
                }
            }
        });
        ioManager.start();
    }

    private void registerDetachReceiver() {
        // Registered on the first successful open and kept until handleOnDestroy, so later reopens
        // reuse it.
        if (detachReceiver != null) return;
        detachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    synchronized (UsbSerialPlugin.this) {
                        // Another device's unplugging leaves the open port alone.
                        if (port != null && !port.getDriver().getDevice().equals(
                                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) return;
                        notifyListenersOnMainThread("detached", new JSObject());
                        closePortQuietly();
                    }
                }
            }
        };
        registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    private void registerPermissionReceiver() {
        // One receiver serves every request; it answers whichever call is pending when the
        // broadcast arrives.
        if (permissionReceiver != null) return;
        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
                // A missing extra counts as denied.
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                resolvePendingPermission(granted);
            }
        };
        registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
    }

    /** Notify plugin listeners on the UI thread; logs and drops if no activity is attached. */
    private void notifyListenersOnMainThread(String event, JSObject data) {
        Activity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "dropped '" + event + "' event: no activity attached");
            return;
        }
        activity.runOnUiThread(() -> notifyListeners(event, data));
    }

    private void resolvePendingPermission(boolean granted) {
        // The field is taken and cleared before resolving, so a later broadcast or timeout finds
        // nothing and cannot answer the same call twice.
        PluginCall call = pendingPermissionCall;
        pendingPermissionCall = null;
        cancelPermissionWatchdog();
        if (call != null) {
            JSObject response = new JSObject();
            response.put("granted", granted);
            call.resolve(response);
        }
    }

    /** Reject a still-pending requestPermission so it cannot hang forever. */
    private void abandonPendingPermission(String reason) {
        PluginCall call = pendingPermissionCall;
        pendingPermissionCall = null;
        cancelPermissionWatchdog();
        if (call != null) {
            call.reject(reason);
        }
    }

    /**
     * A single Runnable instance lets removeCallbacks cancel exactly this timeout.
     */
    private final Runnable permissionTimeoutRunnable =
        () -> abandonPendingPermission("no answer from the USB permission dialog (dismissed?)");

    private void startPermissionWatchdog() {
        // Cancelling first keeps repeated requests from stacking several timeouts.
        cancelPermissionWatchdog();
        mainHandler.postDelayed(permissionTimeoutRunnable, PERMISSION_TIMEOUT_MS);
    }

    private void cancelPermissionWatchdog() {
        mainHandler.removeCallbacks(permissionTimeoutRunnable);
    }

    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33+ needs an explicit export flag; these receivers are not exported
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
    }

    private void appendRxBuffer(byte[] data) {
        int dropped = 0;
        synchronized (rxBuffer) {
            // bound the buffer so a reader that never drains cannot exhaust
            // memory; on overflow everything buffered so far is dropped
            if (rxBuffer.size() + data.length > MAX_RX_BUFFER_BYTES) {
                dropped = rxBuffer.size();
                rxBuffer.reset();
            }
            // A chunk larger than the cap is still written whole after the reset.
            rxBuffer.write(data, 0, data.length);
            rxBuffer.notifyAll(); // wake long-poll read waiter
        }
        // Logging and the event happen outside the lock, so a waiting read is not held up by them.
        if (dropped > 0) {
            Log.w(TAG, "RX buffer overflow: dropped " + dropped + " buffered bytes");
            JSObject event = new JSObject();
            event.put("droppedBytes", dropped);
            notifyListenersOnMainThread("dataDropped", event);
        }
    }

    /**
     * Used on open and close; notifyAll wakes a blocked read, which rechecks the buffer and keeps
     * waiting until data arrives or its deadline passes.
     */
    private void clearRxBuffer() {
        synchronized (rxBuffer) {
            rxBuffer.reset();
            rxBuffer.notifyAll(); // wake a waiting long-poll read
        }
    }

    private UsbDevice findDevice(int deviceId) {
        UsbSerialDriver driver = findDriver(deviceId);
        return driver != null ? driver.getDevice() : null;
    }

    private UsbSerialDriver findDriver(int deviceId) {
        // The drivers are probed again on every lookup, so a device unplugged since listDevices is
        // not found and yields null.
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager());
        for (UsbSerialDriver d : drivers) {
            if (d.getDevice().getDeviceId() == deviceId) return d;
        }
        return null;
    }

    /**
     * Synchronized on the plugin, like open and the error and detach callbacks. It stops the I/O
     * manager before closing the port it reads from, and closes the port before the connection it
     * was opened on. Each close error is swallowed and the field is nulled anyway, so calling it
     * twice is harmless.
     */
    private synchronized void closePortQuietly() {
        clearRxBuffer(); // no old-session bytes for the next open to inherit
        if (ioManager != null) { try { ioManager.stop(); } catch (Exception ignored) {} ioManager = null; }
        if (port != null)      { try { port.close(); } catch (Exception ignored) {} port = null; }
        if (connection != null){ try { connection.close(); } catch (Exception ignored) {} connection = null; }
    }

    @Override
    protected void handleOnDestroy() {
        // The pending permission call is rejected first so its JS caller is not left waiting. The
        // port is closed next, and both receivers are then unregistered with errors ignored.
        abandonPendingPermission("plugin destroyed");
        closePortQuietly();
        if (detachReceiver != null) {
            try { getContext().unregisterReceiver(detachReceiver); } catch (Exception ignored) {}
            detachReceiver = null;
        }
        if (permissionReceiver != null) {
            try { getContext().unregisterReceiver(permissionReceiver); } catch (Exception ignored) {}
            permissionReceiver = null;
        }
    }
}
