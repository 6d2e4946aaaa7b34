package com.tordador.tordador_plugin;

import static com.bridedex.torras.MainActivityTest.midiReady;
import static com.bridedex.torras.MainActivityTest.until;
import static com.bridedex.torras.UsbPluginsTest.events;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.bridedex.torras.MainActivity;
import com.bridedex.torras.MainActivityTest;
import com.bridedex.torras.standin.MidiLink;
import com.bridedex.torras.standin.MidiPowerBank;
import com.bridedex.torras.standin.UbdtPowerBank;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TordadorPluginTest {
    /**
     * Every call in this class goes to this channel, including the raw invokeMethod calls in the
     * ordering test.
     */
    static final String METHODS = "ymodem_ota/ubdt/methods";
    final UbdtPowerBank battery = new UbdtPowerBank("superbattery", "superbattery");
    final UbdtPowerBank charging = new UbdtPowerBank("supercharging", "supercharging");
    BinaryMessenger messenger;
    List<Object> events;

    @Before
    public void start() {
        // The devices are attached before the activity is built, so they are present from the
        // activity's start.
        MidiLink.attach(battery);
        MidiLink.attach(charging);
        MidiLink.attach(new MidiPowerBank());
        messenger = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getBinaryMessenger();
        // Events are collected from here on, one list per test.
        events = events(messenger, "ymodem_ota/ubdt/events");
    }

    /** Sends a call with these arguments and waits for its answer. */
    Object call(String method, Object... keysAndValues) throws Exception {
        HashMap<String, Object> args = new HashMap<>();
        // Arguments come as key, value pairs, so an even count is required.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return MainActivityTest.call(messenger, METHODS, method, args);
    }

    /** The bytes of the data events, in order. */
    String received() {
        StringBuilder bytes = new StringBuilder();
        // Events without a "data" entry, such as state or device events, are skipped, and each
        // event must be a map or the cast fails. For example, packets {67} and then {6, 67} give
        // "[67][6, 67]".
        events.stream().map(e -> ((Map<?, ?>) e).get("data")).filter(d -> d != null)
                .forEach(d -> bytes.append(Arrays.toString((byte[]) d)));
        return bytes.toString();
    }

    @Test
    public void firmwareGoesToTheSuperbattery() throws Exception {
        // A call that succeeds without a result comes back as "null".
        assertEquals("null", call("startDiscovery"));
        until(() -> events.toString().contains("已检测到 superbattery · superbattery"));
        assertTrue(events.toString().contains("type=devices"));
        // Three devices are attached, but only the superbattery is listed.
        List<?> devices = (List<?>) call("listDevices");
        assertEquals(1, devices.size());
        Map<?, ?> device = (Map<?, ?>) devices.get(0);
        assertEquals(Arrays.asList("0", "superbattery", "superbattery", ""),
                Arrays.asList(device.get("id"), device.get("name"), device.get("manufacturer"), device.get("model")));
        assertEquals("null", call("connect", "deviceId", "0"));
        until(() -> events.toString().contains("state=connected"));
        // Right after connecting, the device has already sent one packet: the single byte 67.
        assertEquals("[67]", received());
        assertEquals(true, call("sendBytes", "data", new byte[] {0x04}));
        // "[67]" alone is four characters, so waiting for more than 4 waits until the reply to
        // 0x04 has been appended.
        until(() -> received().length() > 4);
        assertEquals("[67][6, 67]", received());
        assertEquals("null", call("disconnect"));
        until(() -> events.toString().contains("state=disconnected"));
    }

    @Test
    public void firmwareIsSavedAndChargingIsRead() throws Exception {
        byte[] image = {1, 2, 3};
        // The ../x directory part of the name is dropped. The file lands as fw.bin under firmware
        // in the app's files directory, and its absolute path is returned.
        String path = (String) call("saveFirmware", "name", "../x/fw.bin", "data", image);
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firmware/fw.bin");
        assertEquals(saved.getAbsolutePath(), path);
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
        // A blank name is refused with a string of the form error:code followed by a message.
        assertEquals("error:invalid_firmware 固件名称或数据无效", call("saveFirmware", "name", " ", "data", image));
        assertEquals(false, call("isPhoneCharging"));
        // Charging is read from the sticky battery broadcast, so sending one with status charging
        // flips the answer to true.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals(true, call("isPhoneCharging"));
    }

    @Test
    public void badRequestsAreRefused() throws Exception {
        // Only one device is listed, so id "1" matches no device.
        assertEquals("error:device_not_found 未找到所选串口设备", call("connect", "deviceId", "1"));
        assertEquals("error:invalid_data 发送数据不能为空", call("sendBytes", "data", new byte[0]));
        // No connect has happened in this test, so even a non-empty send is refused as not
        // connected.
        assertEquals("error:not_connected 串口设备未连接", call("sendBytes", "data", new byte[] {0x04}));
    }

    @Test
    public void deviceListQueriesAreAnsweredInTurn() throws Exception {
        List<Object> answers = new CopyOnWriteArrayList<>();
        HashMap<String, Object> first = new HashMap<>();
        first.put("deviceId", "0");
        // All three calls are issued before any answer is awaited, and the same map carrying
        // deviceId goes with each one.
        for (String method : new String[] {"listDevices", "connect", "listDevices"}) {
            messenger.invokeMethod(METHODS, method, first, new MethodChannel.Result() {
                public void success(Object result) { answers.add(method + " " + (result instanceof List ? ((List<?>) result).size() : result)); }
                public void error(String code, String message, Object details) { answers.add(code); }
                public void notImplemented() { }
            });
        }
        until(() -> answers.size() == 3);
        // The answers must come back in the order the calls were sent, and the list still holds
        // one device while it is connected.
        assertEquals(Arrays.asList("listDevices 1", "connect null", "listDevices 1"), answers);
    }

    @Test
    public void portHeldByTheMidiPluginIsAnError() throws Exception {
        midiReady(messenger);
        // The MIDI plugin opens the superbattery first, and MidiLink lets only one client hold a
        // device's input port at a time.
        Map<?, ?> midi = (Map<?, ?>) MainActivityTest.call(messenger, "com.example.midi", "connect", null);
        assertEquals("superbattery superbattery (superbattery / superbattery, in=1, out=1)", midi.get("device_name"));
        // Connect still answers "null" here; the failure to open the port shows up only as a later
        // error event.
        assertEquals("null", call("connect", "deviceId", "0"));
        until(() -> events.toString().contains("type=error"));
        assertTrue(events.toString().contains("Failed to open device ports"));
    }

    @Test
    public void unpluggingDisconnects() throws Exception {
        call("connect", "deviceId", "0");
        until(() -> events.toString().contains("state=connected"));
        // Unplugging posts onDeviceRemoved to the registered device callbacks, and the plugin then
        // reports a disconnected state.
        MidiLink.detach(battery);
        until(() -> events.toString().contains("state=disconnected"));
    }
}
