/*
 * Exercises the SDK's manager and its device matching directly, without the Flutter layer.
 * MidiLink posts device callbacks to the main looper's handler, so the test idles that looper
 * after attaching, connecting and detaching before it reads the shared heard list. The second test
 * checks the per-package match lists and which name pairs pass the protocol check.
 */
package com.valsadex.ubdtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.bridedex.torras.standin.MidiLink;
import com.bridedex.torras.standin.MidiPowerBank;
import com.bridedex.torras.standin.UbdtPowerBank;
import com.valsadex.ubdtsdk.device.DeviceMathUtils;
import com.valsadex.ubdtsdk.device.UBDTDeviceInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class UBDTManagerTest {
    /**
     * Every callback appends a string here in order. The assertions pick entries by index, so one
     * extra or missing callback shifts every later check.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void managerReachesTheSuperbattery() {
        UBDTManager manager = UBDTManager.getInstance();
        UbdtPowerBank battery = new UbdtPowerBank("superbattery", "superbattery");
        manager.initialize(RuntimeEnvironment.getApplication(), new UBDTDeviceStatusCallback() {
            public void onInitError(String error) { heard.add("init error"); }
            // This is called for each MIDI device that appears, whether or not it matches.
            public void onDeviceInput(UBDTDeviceInfo info) { heard.add("in " + info.getProduct()); }
            public void onDeviceOutput(UBDTDeviceInfo info) { heard.add("out " + info.getProduct()); }
        });
        manager.setReceiveListener(new UBDTSendMsgCallback() {
            public void onMessageSent(boolean state) { heard.add("sent " + state); }
            public void onMessageReceived(byte[] data) { heard.add(Arrays.toString(data)); }
            public void onError(String error) { heard.add(error); }
        });
        // The devices are attached after initialize, so the manager's registered callback hears of
        // each one.
        MidiLink.attach(new UbdtPowerBank("USB", "supercharging"));
        MidiLink.attach(new MidiPowerBank());
        MidiLink.attach(battery);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // All three devices reach onDeviceInput in the order they were attached, including the
        // non-matching MIDI Power Bank.
        assertEquals(Arrays.asList("in supercharging", "in MIDI Power Bank", "in superbattery"), heard);
        List<UBDTDeviceInfo> listed = new CopyOnWriteArrayList<>();
        // Only the superbattery passes the match, so exactly one device is listed.
        manager.getDeviceList(listed::addAll);
        assertEquals(1, listed.size());
        manager.connectDevice(listed.get(0), new UBDTDeviceConnectCallback() {
            public void onDeviceConnected(UBDTDeviceInfo info) { heard.add("connected " + info.getManufacturer()); }
            public void onConnectError(String error) { heard.add(error); }
            public void onDeviceDisconnected() { heard.add("disconnected"); }
        });
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        manager.isConnected(connected -> heard.add("connected? " + connected));
        manager.sendSysExHex(new byte[] {0x04});
        // Indexes 3 to 7 follow the three input events. The device's first packet, 67, arrives
        // before the connected callback, and the reply [6, 67] to byte 0x04 comes before the sent
        // confirmation.
        assertEquals(Arrays.asList("[67]", "connected superbattery", "connected? true", "[6, 67]", "sent true"),
                heard.subList(3, 8));
        manager.disconnect();
        manager.isConnected(connected -> heard.add("connected? " + connected));
        manager.sendSysExHex(new byte[] {0x04});
        // After disconnect, the same send is reported through onError.
        assertEquals(Arrays.asList("connected? false", "Device not connected"), heard.subList(8, 10));
        MidiLink.detach(battery);
        // Removal is also posted, so the looper must be idled before onDeviceOutput appears at
        // index 10.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("out superbattery", heard.get(10));
    }

    @Test
    public void devicesAreMatchedByThePackagesFactory() {
        String app = "com.bridedex.torras";
        // The app's own package has three match entries; superbattery paired with itself passes,
        // but paired with supercharging it does not.
        assertEquals(3, DeviceMathUtils.getDeviceMatchForPackage(app).size());
        assertTrue(DeviceMathUtils.checkProtocol(app, "superbattery", "superbattery"));
        assertFalse(DeviceMathUtils.checkProtocol(app, "superbattery", "supercharging"));
        // Pairs under two other packages are refused, and with a null second value only
        // superbattery passes.
        assertFalse(DeviceMathUtils.checkProtocol("com.ugreen.iot.connect", "PB", "UGREEN"));
        assertFalse(DeviceMathUtils.checkProtocol("com.baseus.intelligent", "Baseus Charging Device", null));
        assertTrue(DeviceMathUtils.checkProtocol("com.baseus.intelligent", "superbattery", null));
        // An unknown package gets two entries, and these accept supercharging paired with itself.
        assertEquals(2, DeviceMathUtils.getDeviceMatchForPackage("org.example").size());
        assertTrue(DeviceMathUtils.checkProtocol("org.example", "supercharging", "supercharging"));
    }
}
