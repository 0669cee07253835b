/*
 * Drives the UsbSerial plugin with the same JSON messages the WebView's androidBridge interface
 * receives, then reads each answer or event back out of the JavaScript the bridge evaluates. post
 * builds a message with a fresh callback id, and reply runs the main looper until a script holding
 * that id or event name appears and parses its argument. call, data and error build on those two.
 * plugIn and attach register fake USB devices with the shadow UsbManager, and open fetches the
 * plugin's connection so a test can play the device's side. All tests share the callback counter
 * and the scripts no reply has claimed yet.
 */
package si.alnovex.meshtorry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The jobs as the web layer calls them, through MainActivity's bridge; Robolectric plays the USB device. */
@RunWith(RobolectricTestRunner.class)
public class UsbSerialBridgeTest {

    /**
     * 16 characters repeated 4 times make 64 bytes, the max packet size plugIn gives the IN
     * endpoint, so one read returns the whole packet.
     */
    private static final byte[] PACKET = "0123456789abcdef".repeat(4).getBytes(); // the IN endpoint's packet
    private static final String PACKET_BASE64 = Base64.getEncoder().encodeToString(PACKET);

    private ActivityController<MainActivity> controller;
    private WebView webView;
    private UsbManager usbManager;
    /**
     * Holds scripts the WebView was handed that no reply has claimed yet, so an answer or event
     * seen while waiting for another can still be found later.
     */
    private final List<String> evaluated = new ArrayList<>();
    /**
     * Lets reply tell a newly evaluated script from the one it already recorded; the check is by
     * reference.
     */
    private String lastEvaluated;
    /**
     * Numbers callback ids: the first post gives call1, the next call2.
     */
    private int calls;

    @Before
    public void startApp() {
        // Set before setup() so the shadow WebView reports this package when the activity builds
        // the bridge's WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start and resume, so the plugin is registered
        // and the bridge exists for the lines below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        usbManager = controller.get().getSystemService(UsbManager.class);
    }

    @Test
    public void startsWithUsbSerialOnTheBridgeAndEveryResourceOfR() throws Exception {
        // No device is attached yet, so the list is empty.
        assertEquals("[]", data("listDevices", "{}").getString("devices"));
        Resources res = controller.get().getResources();
        // Each R field's id must map back to the same type and entry name; R field names carry
        // underscores where resource names have dots.
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName() + "/" + field.getName(),
                    res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }

    @Test
    public void listDevicesGivesSerialDevicesOnly() throws Exception {
        int deviceId = plugIn(true).getDeviceId();
        // Bulk endpoints but no communication interface, which the stub prober needs, so usb2
        // stays out of the list.
        UsbInterface storage = new UsbInterface(0, 0, null, 8, 6, 80);
        storage.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(2, 2, 64, 0)});
        attach("usb2", true, storage);
        // 11914 is 0x2e8a, the vendor id attach gives every device.
        assertEquals("[{\"deviceId\":" + deviceId + ",\"vendorId\":11914,\"productId\":10,\"deviceName\":"
            + "\"usb1\",\"productName\":\"\",\"hasPermission\":true}]",
            data("listDevices", "{}").getString("devices"));
    }

    @Test
    public void requestPermissionResolvesTheSystemsAnswer() throws Exception {
        String device = id(plugIn(false));
        for (boolean granted : new boolean[] {true, false}) {
            // Posted without waiting, because the answer comes only after the broadcast below.
            String pending = post("requestPermission", device);
            call("listDevices", "{}"); // answered after the request has reached the system
            // The broadcast the plugin waits for; its extra carries this round's answer.
            controller.get().sendBroadcast(new Intent("si.alnovex.meshtorry.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            assertEquals(granted, reply(pending).getJSONObject("data").getBoolean("granted"));
        }
        // A device that already has permission resolves granted at once, with no broadcast.
        assertTrue(data("requestPermission", id(plugIn(true))).getBoolean("granted"));
    }

    @Test
    public void requestPermissionRejections() throws Exception {
        String device = id(plugIn(false));
        assertEquals("deviceId is required", error("requestPermission", "{}"));
        assertEquals("device not found (unplugged?)", error("requestPermission", "{\"deviceId\":99}"));

        String first = post("requestPermission", device);
        // A second request while the first still waits makes the plugin reject the first at once.
        String second = post("requestPermission", device);
        assertEquals("superseded by a new USB permission request", error(reply(first)));
        call("listDevices", "{}");
        // Moves the main looper's clock 20 seconds on, so the plugin's wait for the dialog runs
        // out without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("no answer from the USB permission dialog (dismissed?)", error(reply(second)));
    }

    @Test
    public void openRejections() throws Exception {
        assertEquals("deviceId is required", error("open", "{}"));
        // No attached device has id 99.
        assertEquals("no serial driver for device (unplugged?)", error("open", "{\"deviceId\":99}"));
        // Only the start of the message is fixed.
        assertTrue(error("open", id(plugIn(false))).startsWith("no USB permission"));
    }

    @Test
    public void writeSendsTheBytesToTheDeviceUntilClosed() throws Exception {
        UsbDeviceConnection device = open();
        call("write", "{\"data\":\"" + PACKET_BASE64 + "\"}");
        byte[] sent = new byte[PACKET.length];
        // The shadow connection keeps what the plugin's bulk transfer sent; reading PACKET.length
        // bytes gives it back.
        shadowOf(device).readOutgoingData(sent);
        assertEquals(new String(PACKET), new String(sent));

        assertEquals("data (base64) is required", error("write", "{}"));
        // One base64 character cannot decode to a whole byte; only the start of the message is
        // checked.
        assertTrue(error("write", "{\"data\":\"A\"}").startsWith("write failed"));
        // After close, write and read both reject.
        call("close", "{}");
        assertEquals("port not open", error("write", "{\"data\":\"AA==\"}"));
        assertEquals("port not open", error("read", "{}"));
    }

    @Test
    public void bytesFromTheDeviceComeAsEventAndByRead() throws Exception {
        // The listener is added before any bytes flow.
        listen("dataReceived");
        UsbDeviceConnection device = open();
        // Posted before any bytes arrive, so the read is still waiting when the device sends.
        String read = post("read", "{\"timeoutMs\":5000}");
        shadowOf(device).writeIncomingData(PACKET);
        assertEquals(PACKET_BASE64, reply(read).getJSONObject("data").getString("data"));
        // The same bytes also come as a dataReceived event, found by the event name listen used as
        // its callback id.
        assertEquals(PACKET_BASE64, reply("\"dataReceived\"").getJSONObject("data").getString("data"));
        // The bytes went to the waiting read, so nothing is left buffered and this read gives an
        // empty string.
        assertEquals("", data("read", "{}").getString("data"));
    }

    @Test
    public void readWaitsAtMostFiveSeconds() throws Exception {
        open();
        long start = System.nanoTime();
        // Asks for 60 seconds, but the answer is expected after about 5; the window from 4900 to
        // 8000 ms leaves room for scheduling.
        assertEquals("", data("read", "{\"timeoutMs\":60000}").getString("data"));
        long waited = (System.nanoTime() - start) / 1_000_000;
        assertTrue("waited " + waited + " ms", waited >= 4900 && waited < 8000);
    }

    @Test
    public void overflowDropsTheBufferedBytes() throws Exception {
        listen("dataDropped");
        UsbDeviceConnection device = open();
        // 64 KiB of zero bytes followed by PACKET, 65600 bytes in all, which arrive as 64-byte
        // packets from the IN endpoint.
        byte[] incoming = new byte[64 * 1024 + PACKET.length];
        System.arraycopy(PACKET, 0, incoming, 64 * 1024, PACKET.length);
        shadowOf(device).writeIncomingData(incoming);
        // Once 65536 buffered bytes cannot take the next packet, all of them are dropped and
        // reported, and only PACKET is left for the read below.
        assertEquals(64 * 1024, reply("\"dataDropped\"").getJSONObject("data").getInt("droppedBytes"));
        assertEquals(PACKET_BASE64, data("read", "{}").getString("data"));
    }

    @Test
    public void unpluggingGivesDetachedAndClosesThePort() throws Exception {
        listen("detached");
        open();
        UsbDevice device = usbManager.getDeviceList().values().iterator().next();
        // Plays an unplug in two steps: the device leaves the manager's list, then the detach
        // broadcast reaches the plugin.
        shadowOf(usbManager).removeUsbDevice(device);
        controller.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        reply("\"detached\"");
        assertEquals("port not open", error("write", "{\"data\":\"AA==\"}"));
    }

    @Test
    public void aFailedReadGivesDetachedAndClosesThePort() throws Exception {
        listen("detached");
        UsbDeviceConnection device = open();
        Thread writer = new Thread(() -> shadowOf(device).writeIncomingData(PACKET));
        writer.start();
        writer.join(); // the device's end of the pipe is gone: the next read fails
        // The stub port's read throws "read failed", and the plugin passes that message on in the
        // detached event.
        assertEquals("read failed", reply("\"detached\"").getJSONObject("data").getString("error"));
        assertEquals("port not open", error("write", "{\"data\":\"AA==\"}"));
    }

    @Test
    public void destroyRejectsThePendingPermissionAndClosesThePort() throws Exception {
        open();
        // A second device without permission, whose request is still pending when the activity is
        // destroyed.
        String pending = post("requestPermission", id(plugIn(false)));
        call("listDevices", "{}");
        // Fetched before destroy so its fields can be inspected afterwards.
        Object plugin = controller.get().getBridge().getPlugin("UsbSerial").getInstance();
        controller.pause().stop().destroy();
        assertEquals("plugin destroyed", error(reply(pending)));
        // Destroy must have closed the port and unregistered every receiver the app held.
        assertNull(ReflectionHelpers.getField(plugin, "port"));
        assertTrue(shadowOf(controller.get().getApplication()).getRegisteredReceivers().isEmpty());
    }

    /** A CDC-ACM device: a communication interface, and a data interface with bulk IN and OUT. */
    private UsbDevice plugIn(boolean permission) {
        // Class 10 here and class 2 on the other interface are UsbConstants.USB_CLASS_CDC_DATA and
        // USB_CLASS_COMM, the pair the stub prober requires.
        UsbInterface data = new UsbInterface(1, 0, null, 10, 0, 0);
        // 0x81 has the IN direction bit set and type 2 is bulk; the IN endpoint's packet size is
        // PACKET.length.
        data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, PACKET.length, 0), new UsbEndpoint(2, 2, 64, 0)});
        return attach("usb1", permission, new UsbInterface(0, 0, null, 2, 2, 1), data);
    }

    private UsbDevice attach(String name, boolean permission, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        // Every device gets vendor 0x2e8a and product 10; only the name, permission and interfaces
        // vary.
        UsbDevice device = new UsbDevice.Builder(name, 0x2e8a, 10, 0, 0, 0, "maker", null, "1.0",
            new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
            .build(new IUsbSerialReader.Default());
        // The flag decides what UsbManager.hasPermission gives for this device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private static String id(UsbDevice device) {
        return "{\"deviceId\":" + device.getDeviceId() + "}";
    }

    /** Opens a permitted device at 9600 baud; gives the device's side of the connection. */
    private UsbDeviceConnection open() throws Exception {
        assertTrue(call("open", "{\"deviceId\":" + plugIn(true).getDeviceId() + ",\"baudRate\":9600}").getBoolean("success"));
        // The plugin's connection field holds the shadow connection, through which a test feeds
        // incoming bytes or reads what was sent.
        return ReflectionHelpers.getField(controller.get().getBridge().getPlugin("UsbSerial").getInstance(), "connection");
    }

    private void listen(String event) {
        // The event name is used as the callback id, so reply can find the event by that quoted
        // name.
        post(event, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    private JSONObject data(String method, String options) throws Exception {
        return call(method, options).getJSONObject("data");
    }

    private String error(String method, String options) throws Exception {
        return error(call(method, options));
    }

    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    private JSONObject call(String method, String options) throws Exception {
        return reply(post(method, options));
    }

    private String post(String method, String options) {
        String callbackId = "call" + ++calls;
        post(callbackId, method, options);
        // Returned in quotes, so a reply matching "call1" does not also match call10.
        return "\"" + callbackId + "\"";
    }

    /**
     * Builds the JSON message the bridge's androidBridge interface takes from the web layer.
     */
    private void post(String callbackId, String method, String options) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"UsbSerial\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
    }

    /** Runs the main looper until the WebView has been handed the reply or event that holds the text. */
    private JSONObject reply(String text) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Allows up to 10 seconds of real time, since answers that start on the reading thread
        // arrive on their own schedule.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // The shadow keeps only the last script, so the check runs after every task to record
            // each new one.
            if (js != null && js != lastEvaluated) evaluated.add(lastEvaluated = js);
            for (String script : evaluated) {
                if (script.contains(text)) {
                    // Removed once matched, so the same script cannot answer a later wait.
                    evaluated.remove(script);
                    // The answer's JSON is the argument between the first '(' and the last ')' of
                    // the evaluated call.
                    return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                }
            }
            // An idle looper gets a short sleep, giving other threads time to post work.
            if (main.isIdle()) Thread.sleep(2);
            else main.runOneTask();
        }
        throw new AssertionError("nothing came with " + text);
    }
}
