/*
 * Holds the helpers the other Robolectric tests share for calling MainActivity's Flutter channels
 * and waiting on asynchronous work. It also has one test checking that the activity brings all
 * four channel handlers up and tears them down. call() turns a method call into a blocking answer,
 * and until() polls a condition while advancing the main looper. midiReady() combines both to wait
 * for the MIDI side, and gpioCount() reads the CH9347 library's state without throwing.
 */
package com.bridedex.torras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import cn.zenmerel.ch9347lib.CH9347DeviceManager;
import cn.zenmerel.ch9347lib.exception.CH9347Exception;

import com.bridedex.torras.standin.MidiLink;
import com.bridedex.torras.standin.MidiPowerBank;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The message CH9347DeviceManager throws when its library is not initialized, which gpioCount
     * returns in that state.
     */
    static final String UNINITIALIZED = "Please initialize the library first";

    /**
     * A one-slot queue takes whichever Result method fires. A null success is stored as the string
     * "null", because the queue rejects null and poll returns null to mean no answer yet. Errors
     * become "error:" plus code and message.
     */
    public static Object call(BinaryMessenger messenger, String channel, String method, Object args) throws Exception {
        BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        messenger.invokeMethod(channel, method, args, new MethodChannel.Result() {
            public void success(Object result) { answer.add(result == null ? "null" : result); }
            public void error(String code, String message, Object details) { answer.add("error:" + code + " " + message); }
            public void notImplemented() { answer.add("notImplemented"); }
        });
        // Each of up to 2000 rounds advances the main looper by 10 ms, running posted work, then
        // waits up to 5 ms of real time. That gives about 20 s of looper time before the
        // AssertionError.
        for (int i = 0; i < 2000; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Object result = answer.poll(5, TimeUnit.MILLISECONDS);
            if (result != null) return result;
        }
        throw new AssertionError("no answer to " + method);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper, giving other threads time too, until done holds. */
    public static void until(Condition done) throws Exception {
        // Up to 500 rounds of 10 ms of looper time plus a 5 ms sleep. The final assertTrue
        // evaluates the condition once more, so a condition that calls a channel makes that call
        // again.
        for (int i = 0; i < 500 && !done.holds(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(done.holds());
    }

    /** Waits for MidiPlugin's MidiManager, which it sets up on a thread of its own. */
    public static void midiReady(BinaryMessenger messenger) throws Exception {
        // The answer must be a map, and waiting ends once its success entry is TRUE.
        until(() -> Boolean.TRUE.equals(((Map<?, ?>) call(messenger, "com.example.midi", "rescanDevices", null)).get("success")));
    }

    /** What CH9347DeviceManager says to a GPIO count query: the count or the reason it refuses. */
    static String gpioCount() {
        // Catching the exception lets until() poll the library state without failing while it is
        // still uninitialized.
        try {
            return String.valueOf(CH9347DeviceManager.getInstance().CH9347QueryGPIOCount());
        } catch (CH9347Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void startJoinsAllFourPlugins() throws Exception {
        assertEquals("com.bridedex.torras", RuntimeEnvironment.getApplication().getPackageName());
        MidiPowerBank bank = new MidiPowerBank(); // made first: it brings the MIDI service
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger messenger = controller.get().getFlutterEngine().getBinaryMessenger();
        assertEquals(false, call(messenger, "ymodem_ota/ubdt/methods", "isPhoneCharging", null));
        assertEquals(true, call(messenger, "com.example.cdcacm", "disconnect", null));
        assertEquals("设备未连接", call(messenger, "com.example.ch9347", "setBaudRate", null));
        midiReady(messenger);
        MidiLink.attach(bank);
        until(bank::hostConnected);
        until(() -> !gpioCount().equals(UNINITIALIZED));
        // After destroy the ubdt channel has no handler and so answers notImplemented, the library
        // is deinitialized and the bank no longer has a host.
        controller.destroy();
        assertEquals("notImplemented", call(messenger, "ymodem_ota/ubdt/methods", "isPhoneCharging", null));
        assertEquals(UNINITIALIZED, gpioCount());
        assertFalse(bank.hostConnected());
    }
}
