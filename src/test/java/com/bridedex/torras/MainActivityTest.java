package com.bridedex.torras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    public static Object call(BinaryMessenger messenger, String channel, String method, Object args) throws Exception {
        BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        messenger.invokeMethod(channel, method, args, new MethodChannel.Result() {
            public void success(Object result) { answer.add(result == null ? "null" : result); }
            public void error(String code, String message, Object details) { answer.add("error:" + code + " " + message); }
            public void notImplemented() { answer.add("notImplemented"); }
        });
        for (int i = 0; i < 2000; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Object result = answer.poll(5, TimeUnit.MILLISECONDS);
            if (result != null) return result;
        }
        throw new AssertionError("no answer to " + method);
    }

    /** Runs the main looper, giving other threads time too, until done holds. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startJoinsAllFourPlugins() throws Exception {
        assertEquals("com.bridedex.torras", RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger messenger = controller.get().getFlutterEngine().getBinaryMessenger();
        assertEquals(false, call(messenger, "ymodem_ota/ubdt/methods", "isPhoneCharging", null));
        assertEquals(true, call(messenger, "com.example.cdcacm", "disconnect", null));
        assertEquals("notImplemented", call(messenger, "com.example.ch9347", "nope", null));
        assertTrue(call(messenger, "com.example.midi", "rescanDevices", null) instanceof java.util.Map);
        controller.destroy();
        assertEquals("notImplemented", call(messenger, "ymodem_ota/ubdt/methods", "isPhoneCharging", null));
    }
}
