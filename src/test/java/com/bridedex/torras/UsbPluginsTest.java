/*
 * Runs MainActivity's CH9347 and cdcacm channels against a Ch9347Chip and an HidPowerBank, which
 * start() attaches through UsbLink before building the activity; stop() destroys the activity
 * after each test. Each test sends calls through MainActivityTest.call and checks both the answer
 * and what reached the device, such as the chip's baud rate and received bytes or the bank's
 * stored dates and timestamp. events() gives tests a list collecting a channel's events, and
 * MidiPluginTest uses it too.
 */
package com.bridedex.torras;

import static com.bridedex.torras.MainActivityTest.call;
import static com.bridedex.torras.MainActivityTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridedex.torras.standin.Ch9347Chip;
import com.bridedex.torras.standin.HidPowerBank;
import com.bridedex.torras.standin.UsbLink;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UsbPluginsTest {
    /**
     * The 0xE207 chip gives chip_type 0. ch9347On035ChipKeepsItsBaudRate attaches a 0xE209 chip
     * under the same path.
     */
    final Ch9347Chip chip = new Ch9347Chip("/dev/bus/usb/001/002", 0xE207);
    /**
     * Its currentDate, productionDate and timestamp fields record what the cdcacm channel writes.
     */
    final HidPowerBank bank = new HidPowerBank();
    ActivityController<MainActivity> controller;
    BinaryMessenger messenger;

    /**
     * Registers a listener on the channel and returns the copy-on-write list it appends to, so
     * tests can read it while until() runs the looper.
     */
    public static List<Object> events(BinaryMessenger messenger, String channel) {
        List<Object> events = new CopyOnWriteArrayList<>();
        messenger.listen(channel, events::add);
        return events;
    }

    @Before
    public void start() {
        // Permission is granted by default; hidConnectRefusedWithoutPermission sets this to false
        // before connecting.
        UsbLink.grantOnRequest = true;
        UsbLink.attach(chip);
        UsbLink.attach(bank);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = controller.get().getFlutterEngine().getBinaryMessenger();
    }

    @After
    public void stop() {
        // Destroying the activity tears down its plugins; MainActivityTest shows this
        // deinitializes the CH9347 library.
        controller.destroy();
    }

    @Test
    public void ch9347JobsReachTheChip() throws Exception {
        List<Object> data = events(messenger, "com.example.ch9347/data");
        List<Object> logs = events(messenger, "com.example.ch9347/logs");
        // connect opens the 0xE207 chip, reporting chip_type 0 and is_035 false, and sets it to
        // 115200.
        Map<?, ?> connected = (Map<?, ?>) call(messenger, "com.example.ch9347", "connect", null);
        assertEquals(true, connected.get("connected"));
        assertEquals("/dev/bus/usb/001/002", connected.get("device_name"));
        assertEquals(0, connected.get("chip_type"));
        assertEquals(false, connected.get("is_035"));
        assertEquals(115200, chip.baudRate);
        // setBaudRate needs a map with baud_rate. A bare integer argument answers false.
        HashMap<String, Object> baud = new HashMap<>();
        baud.put("baud_rate", 9600);
        assertEquals(true, call(messenger, "com.example.ch9347", "setBaudRate", baud));
        assertEquals(9600, chip.baudRate);
        assertEquals(false, call(messenger, "com.example.ch9347", "setBaudRate", 9600));
        // The timestamp comes back as a Long ts. The first data event's raw_data is A5 5A 0 1, the
        // ts bytes low first, then 80.
        Map<?, ?> sent = (Map<?, ?>) call(messenger, "com.example.ch9347", "sendTimestamp", null);
        assertEquals(true, sent.get("success"));
        long ts = (Long) sent.get("timestamp");
        until(() -> data.size() >= 1);
        assertEquals(Arrays.asList(0xA5, 0x5A, 0, 1, (int) ts & 0xFF, (int) (ts >> 8) & 0xFF, (int) (ts >> 16) & 0xFF,
                (int) (ts >> 24) & 0xFF, 80), ((Map<?, ?>) data.get(0)).get("raw_data"));
        HashMap<String, Object> cycles = new HashMap<>();
        cycles.put("cycle_count", 300);
        // chip.received() now holds two frames. First the timestamp frame A5 5A 10 04 with ts low
        // byte first, then the cycle frame A5 5A 11 02, with 300 = 0x012C sent as 0x2C then 0x01.
        assertEquals(true, ((Map<?, ?>) call(messenger, "com.example.ch9347", "sendUsbProductionCycleCount", cycles)).get("success"));
        assertArrayEquals(new byte[] {(byte) 0xA5, 0x5A, 0x10, 4, (byte) ts, (byte) (ts >> 8), (byte) (ts >> 16), (byte) (ts >> 24),
                (byte) 0xA5, 0x5A, 0x11, 2, 0x2C, 1}, chip.received());
        // pollOnce answers " polling", with a leading space.
        assertEquals(" polling", call(messenger, "com.example.ch9347", "pollOnce", null));
        // disconnect emits a data event whose event is device_close. setBaudRate then answers a
        // string error, and the logs hold a close message.
        assertEquals(true, call(messenger, "com.example.ch9347", "disconnect", null));
        until(() -> data.size() >= 2);
        assertEquals("device_close", ((Map<?, ?>) data.get(1)).get("event"));
        assertEquals("设备未连接", call(messenger, "com.example.ch9347", "setBaudRate", baud));
        assertTrue(logs.toString().contains("设备已关闭"));
    }

    @Test
    public void ch9347PollsTogetherOpenTheChipOnce() throws Exception {
        List<Object> logs = events(messenger, "com.example.ch9347/logs");
        List<Object> answers = new CopyOnWriteArrayList<>();
        MethodChannel.Result answer = new MethodChannel.Result() {
            public void success(Object result) { answers.add(result); }
            public void error(String code, String message, Object details) { answers.add(code); }
            public void notImplemented() { answers.add("notImplemented"); }
        };
        messenger.invokeMethod("com.example.ch9347", "pollOnce", null, answer);
        messenger.invokeMethod("com.example.ch9347", "pollOnce", null, answer);
        until(() -> answers.size() == 2 && logs.toString().contains("connect() END"));
        assertEquals(Arrays.asList(" polling", " polling"), answers);
        assertEquals(1, logs.stream().filter(line -> line.toString().contains("connect() START")).count());
    }

    @Test
    public void ch9347On035ChipKeepsItsBaudRate() throws Exception {
        Ch9347Chip usbpb = new Ch9347Chip("/dev/bus/usb/001/002", 0xE209);
        UsbLink.attach(usbpb);
        Map<?, ?> connected = (Map<?, ?>) call(messenger, "com.example.ch9347", "connect", null);
        assertEquals(0x10, connected.get("chip_type"));
        assertEquals(true, connected.get("is_035"));
        HashMap<String, Object> baud = new HashMap<>();
        baud.put("baud_rate", 57600);
        assertEquals(true, call(messenger, "com.example.ch9347", "setBaudRate", baud));
        assertEquals(9600, usbpb.baudRate);
    }

    @Test
    public void hidJobsReachThePowerBank() throws Exception {
        List<Object> logs = events(messenger, "com.example.cdcacm/logs");
        // Before connect, fastChargeActivate answers a plain string instead of a boolean.
        assertEquals("未连接设备", call(messenger, "com.example.cdcacm", "fastChargeActivate", null));
        // Timed in real nanoseconds: connect must finish within 4 s, so the grant ends the
        // permission wait before its 5 s limit.
        long asked = System.nanoTime();
        Map<?, ?> connected = (Map<?, ?>) call(messenger, "com.example.cdcacm", "connect", null);
        assertTrue("the grant ends the 5 s permission wait", System.nanoTime() - asked < TimeUnit.SECONDS.toNanos(4));
        assertEquals(true, connected.get("connected"));
        assertEquals("/dev/bus/usb/001/003 VID=0xFFFF", connected.get("device_info"));
        // pollOnceHid returns the report as a list of ints starting 5, 165 (0xA5), 90 (0x5A), with
        // 1 at index 20 before any write.
        List<?> report = (List<?>) call(messenger, "com.example.cdcacm", "pollOnceHid", null);
        assertEquals(Arrays.asList(5, 165, 90), report.subList(0, 3));
        assertEquals(1, report.get(20));
        // writeEngineeringData takes a map holding current date, production date and cycle count,
        // and the bank stores both dates as given. A plain string argument answers false.
        HashMap<String, Object> eng = new HashMap<>();
        eng.put("cur_year", 2026); eng.put("cur_month", 12); eng.put("cur_day", 25);
        eng.put("prod_year", 2025); eng.put("prod_month", 1); eng.put("prod_day", 2); eng.put("cycle_count", 300);
        assertEquals(true, ((Map<?, ?>) call(messenger, "com.example.cdcacm", "writeEngineeringData", eng)).get("success"));
        assertArrayEquals(new int[] {2026, 12, 25}, bank.currentDate);
        assertArrayEquals(new int[] {2025, 1, 2}, bank.productionDate);
        assertEquals(false, call(messenger, "com.example.cdcacm", "writeEngineeringData", "300"));
        assertEquals(true, call(messenger, "com.example.cdcacm", "fastChargeActivate", null));
        Map<?, ?> sent = (Map<?, ?>) call(messenger, "com.example.cdcacm", "sendTimestamp", null);
        assertEquals(true, sent.get("success"));
        assertEquals(sent.get("timestamp"), bank.timestamp);
        // After the engineering write and sendTimestamp, the report carries ts at indexes 5 to 8,
        // low byte first. Indexes 20 to 22 hold 2, then cycle count 300 as 0x2C (44) and 0x01.
        report = (List<?>) call(messenger, "com.example.cdcacm", "pollOnceHid", null);
        long ts = bank.timestamp;
        assertEquals(Arrays.asList((int) ts & 0xFF, (int) (ts >> 8) & 0xFF, (int) (ts >> 16) & 0xFF, (int) (ts >> 24) & 0xFF),
                report.subList(5, 9));
        assertEquals(Arrays.asList(2, 300 & 0xFF, 300 >> 8), report.subList(20, 23));
        // Once the bank is detached, a write answers success false even though the channel is
        // still connected. After disconnect the channel answers a string error, and the logs
        // record the disconnect.
        UsbLink.detach(bank);
        assertEquals(false, ((Map<?, ?>) call(messenger, "com.example.cdcacm", "writeEngineeringData", eng)).get("success"));
        assertEquals(true, call(messenger, "com.example.cdcacm", "disconnect", null));
        assertEquals("未连接设备", call(messenger, "com.example.cdcacm", "writeEngineeringData", eng));
        until(() -> logs.size() >= 1);
        assertTrue(logs.toString().contains("已断开"));
    }

    @Test
    public void hidConnectRefusedWithoutPermission() throws Exception {
        UsbLink.grantOnRequest = false;
        // Without permission, connect answers connected false with an error string, and
        // pollOnceHid then answers a string instead of a report.
        Map<?, ?> connected = (Map<?, ?>) call(messenger, "com.example.cdcacm", "connect", null);
        assertEquals(false, connected.get("connected"));
        assertEquals("USB权限未授予", connected.get("error"));
        assertEquals("权限未授予", call(messenger, "com.example.cdcacm", "pollOnceHid", null));
    }
}
