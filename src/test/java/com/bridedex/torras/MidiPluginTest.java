/*
 * Runs MidiPlugin inside MainActivity against a MidiPowerBank attached through MidiLink, checking
 * that the method channel and the data event stream reach the bank and reflect what it sends.
 * start() must run before any call: it builds the activity, subscribes data to
 * com.example.midi/data and waits for the MIDI manager. One test connects on request, then follows
 * timestamp polling, decoding, disconnect and the end of polling. The other shows the plugin
 * connecting and disconnecting on its own as the bank is attached and detached.
 */
package com.bridedex.torras;

import static com.bridedex.torras.MainActivityTest.call;
import static com.bridedex.torras.MainActivityTest.midiReady;
import static com.bridedex.torras.MainActivityTest.until;
import static com.bridedex.torras.UsbPluginsTest.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.bridedex.torras.standin.MidiLink;
import com.bridedex.torras.standin.MidiPowerBank;
import com.bridedex.torras.standin.UsbLink;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MidiPluginTest {
    /**
     * A new bank for each test. Both tests attach it through MidiLink, and
     * midiJobsReachThePowerBank also attaches it through UsbLink.
     */
    final MidiPowerBank bank = new MidiPowerBank();
    BinaryMessenger messenger;
    List<Object> data;

    /** Starts the app and waits for MidiPlugin's MidiManager. */
    void start() throws Exception {
        messenger = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getBinaryMessenger();
        // Subscribes before midiReady, so events sent from then on are collected.
        data = events(messenger, "com.example.midi/data");
        midiReady(messenger);
    }

    @Test
    public void midiJobsReachThePowerBank() throws Exception {
        UsbLink.attach(bank);
        MidiLink.attach(bank);
        start();
        // connect answers a map whose device_name holds the bank's names and its in and out port
        // counts. rescanDevices then counts one device.
        Map<?, ?> connected = (Map<?, ?>) call(messenger, "com.example.midi", "connect", null);
        assertEquals(true, connected.get("connected"));
        assertEquals("USB MIDI Power Bank (USB / MIDI Power Bank, in=1, out=1)", connected.get("device_name"));
        assertEquals(1, ((Map<?, ?>) call(messenger, "com.example.midi", "rescanDevices", null)).get("device_count"));
        // the first timestamp goes out as polling starts; the bank's status comes back split in 3-byte chunks
        until(() -> bank.timestampsReceived > 0);
        // ts is the timestamp the bank last took. decoded must start with the nine-value frame A5
        // 5A 0 1, the four ts bytes low first, then 80, followed by A5 41 10 09 42 from the pushed
        // chunks. For ts 0x12345678 the four bytes are 0x78, 0x56, 0x34, 0x12.
        long ts = bank.timestamp;
        bank.push((byte) 0x09, (byte) 0x99, (byte) 0x25);
        bank.push((byte) 0x01, (byte) 0x41, (byte) 0x99);
        bank.push((byte) 0x10, (byte) 0x00, (byte) 0x09);
        bank.push((byte) 0x42);
        List<Object> decoded = new ArrayList<>();
        // Rebuilds decoded on each poll by flattening every raw_data list, and stops once 66, the
        // last pushed byte 0x42, appears.
        until(() -> {
            decoded.clear();
            data.stream().map(e -> ((Map<?, ?>) e).get("raw_data")).filter(d -> d != null).forEach(d -> decoded.addAll((List<?>) d));
            return decoded.contains(66);
        });
        assertEquals(Arrays.asList(0xA5, 0x5A, 0, 1, (int) ts & 0xFF, (int) (ts >> 8) & 0xFF, (int) (ts >> 16) & 0xFF,
                (int) (ts >> 24) & 0xFF, 80, 0xA5, 0x41, 0x10, 0x09, 0x42), decoded.subList(0, 14));
        assertTrue(data.toString().contains("event=device_connected"));
        // The timestamp in the answer is the one the bank now holds.
        Map<?, ?> sent = (Map<?, ?>) call(messenger, "com.example.midi", "sendTimestamp", null);
        assertEquals(true, sent.get("success"));
        assertEquals(sent.get("timestamp"), bank.timestamp);
        // 5 s of looper time brings exactly one more polled timestamp while connected.
        int polled = bank.timestampsReceived;
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(polled + 1, bank.timestampsReceived);
        HashMap<String, Object> cycles = new HashMap<>();
        cycles.put("cycle_count", 300);
        // Over MIDI, sendUsbProductionCycleCount answers success false, while the CH9347 channel
        // accepts the same call.
        assertEquals(false, ((Map<?, ?>) call(messenger, "com.example.midi", "sendUsbProductionCycleCount", cycles)).get("success"));
        // After disconnect, sendTimestamp answers a map with a string error, and another 5 s adds
        // no polled timestamp, so polling has stopped.
        assertEquals(true, call(messenger, "com.example.midi", "disconnect", null));
        assertFalse(bank.hostConnected());
        assertEquals("设备未连接", ((Map<?, ?>) call(messenger, "com.example.midi", "sendTimestamp", null)).get("error"));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(polled + 1, bank.timestampsReceived);
        assertTrue(data.toString().contains("device_close"));
    }

    @Test
    public void pluggingInConnectsAndUnpluggingDisconnects() throws Exception {
        start();
        // With no MIDI device, connect answers an error string. Attaching the bank then connects
        // without a connect call, detaching emits device_disconnected, and attaching again
        // reconnects.
        assertEquals("未找到 MIDI 设备", ((Map<?, ?>) call(messenger, "com.example.midi", "connect", null)).get("error"));
        MidiLink.attach(bank);
        until(() -> data.toString().contains("event=device_connected"));
        assertTrue(bank.hostConnected());
        MidiLink.detach(bank);
        until(() -> data.toString().contains("event=device_disconnected"));
        MidiLink.attach(bank);
        until(bank::hostConnected);
    }
}
