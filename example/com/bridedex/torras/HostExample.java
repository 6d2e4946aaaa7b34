/*
 * The host example: it does Flutter's part and no more. It starts MainActivity under Robolectric
 * with the device stand-ins attached, reads method calls from the file named by -Dcalls (one per
 * line: channel, method, JSON arguments; a string "0x..." is a byte array, as Dart's Uint8List;
 * # starts a comment), sends each through the messenger, waits for its Result and prints it, and
 * prints every event that arrives on the plugins' event channels. Not a test: the test command
 * leaves it out. Start it with
 *   mvn -B test -Dtest=HostExample -Dcalls=example/calls.txt -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.bridedex.torras;

import android.os.Looper;

import com.bridedex.torras.standin.Ch9347Chip;
import com.bridedex.torras.standin.HidPowerBank;
import com.bridedex.torras.standin.MidiLink;
import com.bridedex.torras.standin.MidiPowerBank;
import com.bridedex.torras.standin.UbdtPowerBank;
import com.bridedex.torras.standin.UsbLink;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final String[] EVENT_CHANNELS = {"com.example.ch9347/logs", "com.example.ch9347/data",
        "com.example.cdcacm/logs", "com.example.midi/logs", "com.example.midi/data", "ymodem_ota/ubdt/events"};

    @Test
    public void run() throws Exception {
        UsbLink.attach(new Ch9347Chip("/dev/bus/usb/001/002", 0xE207));
        UsbLink.attach(new HidPowerBank());
        MidiPowerBank midiBank = new MidiPowerBank();
        UsbLink.attach(midiBank);
        MidiLink.attach(midiBank);
        MidiLink.attach(new UbdtPowerBank("superbattery", "superbattery"));
        MidiLink.attach(new UbdtPowerBank("supercharging", "supercharging"));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger messenger = app.get().getFlutterEngine().getBinaryMessenger();
        for (String channel : EVENT_CHANNELS) {
            messenger.listen(channel, event -> System.out.println("  event " + channel + ": " + show(event)));
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] call = line.trim().split("\\s+", 3);
            Object arguments = call.length > 2 ? value(new JSONTokener(call[2]).nextValue()) : null;
            System.out.println("> " + line.trim());
            System.out.println("< " + invoke(messenger, call[0], call[1], arguments));
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        app.destroy();
    }

    /** Sends one call and runs the main looper, as Flutter's engine would, until it is answered. */
    private static String invoke(BinaryMessenger messenger, String channel, String method, Object arguments) throws InterruptedException {
        BlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
        messenger.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            public void success(Object result) { answer.add(show(result)); }
            public void error(String code, String message, Object details) { answer.add("error " + code + " " + message); }
            public void notImplemented() { answer.add("not implemented"); }
        });
        for (int i = 0; i < 2000; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            String result = answer.poll(5, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        return "no answer";
    }

    /** JSON as the platform channel's codec hands it over: maps, lists, numbers, strings, bytes. */
    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(value(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("0x")) {
            String hex = ((String) json).substring(2);
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static String show(Object value) {
        if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            ((Map<?, ?>) value).forEach((k, v) -> text.append(text.length() > 1 ? ", " : "").append(k).append('=').append(show(v)));
            return text.append('}').toString();
        }
        return String.valueOf(value);
    }
}
