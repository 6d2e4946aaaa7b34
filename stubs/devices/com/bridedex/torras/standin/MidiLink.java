/*
 * Stand-in glue for android.media.midi, which Robolectric does not shadow: a MIDI service, so
 * that getSystemService(MIDI_SERVICE) answers, and shadows of MidiManager, MidiDevice and its
 * ports that reach the MIDI device stand-ins attached here. Bytes sent to a device's input port go
 * to the device; the device sends its bytes to the receiver connected to its output port. As on
 * Android, an input port is open to one client at a time. The service is there once this class is
 * loaded, as the first MIDI device stand-in made loads it.
 * Its shadows are listed in src/test/resources/robolectric.properties.
 */
package com.bridedex.torras.standin;

import android.content.Context;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public final class MidiLink {
    /** A MIDI device stand-in with one input and one output port. */
    public interface Peer {
        MidiDeviceInfo info();

        /** Bytes the host sent to the input port. */
        void received(byte[] data, int offset, int count);

        /** The host's receiver on the output port, or null once it is gone. */
        void connected(MidiReceiver host);
    }

    private static final Map<Integer, Peer> PEERS = new ConcurrentSkipListMap<>();
    private static final Map<MidiManager.DeviceCallback, Handler> CALLBACKS = new ConcurrentHashMap<>();
    private static final Set<Integer> OPEN_INPUTS = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger IDS = new AtomicInteger(1);

    static {
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                ReflectionHelpers.createNullProxy(IMidiManager.class));
    }

    private static Object application;

    private MidiLink() {
    }

    /** What is attached belongs to one application: a new one (the next test) starts empty. */
    private static synchronized void sameApplication() {
        if (RuntimeEnvironment.getApplication() != application) {
            application = RuntimeEnvironment.getApplication();
            PEERS.clear();
            CALLBACKS.clear();
            OPEN_INPUTS.clear();
        }
    }

    /** A USB MIDI device's info with one port each way. */
    static MidiDeviceInfo info(String manufacturer, String product) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, manufacturer + " " + product);
        properties.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, manufacturer);
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, product);
        return new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, IDS.getAndIncrement(), 1, 1, new String[] {"in"},
                new String[] {"out"}, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    /** A device sends bytes to the host's receiver on its output port, if one is connected. */
    static void send(MidiReceiver host, byte[] data) {
        if (host != null) {
            try {
                host.send(data, 0, data.length);
            } catch (IOException ignored) {
            }
        }
    }

    /** Plugs a device in; registered device callbacks hear of it. */
    public static void attach(Peer peer) {
        sameApplication();
        PEERS.put(peer.info().getId(), peer);
        CALLBACKS.forEach((callback, handler) -> handler.post(() -> callback.onDeviceAdded(peer.info())));
    }

    /** Unplugs a device: its ports stop working and device callbacks hear of it. */
    public static void detach(Peer peer) {
        PEERS.remove(peer.info().getId());
        peer.connected(null);
        CALLBACKS.forEach((callback, handler) -> handler.post(() -> callback.onDeviceRemoved(peer.info())));
    }

    @Implements(MidiManager.class)
    public static class Manager {
        @Implementation
        protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
            sameApplication();
            CALLBACKS.put(callback, handler);
        }

        @Implementation
        protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
            CALLBACKS.remove(callback);
        }

        @Implementation
        protected MidiDeviceInfo[] getDevices() {
            sameApplication();
            return PEERS.values().stream().map(Peer::info).toArray(MidiDeviceInfo[]::new);
        }

        /** The listener gets null for a device that is no longer attached. */
        @Implementation
        protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
            MidiDevice device = null;
            if (PEERS.containsKey(info.getId())) {
                device = Shadow.newInstanceOf(MidiDevice.class);
                ReflectionHelpers.setField(device, "mDeviceInfo", info);
            }
            MidiDevice opened = device;
            handler.post(() -> listener.onDeviceOpened(opened));
        }

    }

    @Implements(MidiDevice.class)
    public static class Device {
        @RealObject private MidiDevice realDevice;

        /** Null when the device is gone, or its input port is open already. */
        @Implementation
        protected MidiInputPort openInputPort(int portNumber) {
            int id = realDevice.getInfo().getId();
            Peer peer = PEERS.get(id);
            if (peer == null || portNumber != 0 || !OPEN_INPUTS.add(id)) {
                return null;
            }
            MidiInputPort port = Shadow.newInstanceOf(MidiInputPort.class);
            // The most bytes one send hands on at a time, as Android's port packets allow.
            ReflectionHelpers.setField(MidiReceiver.class, port, "mMaxMessageSize", 1015);
            InputPort shadow = Shadow.extract(port);
            shadow.peer = peer;
            return port;
        }

        @Implementation
        protected MidiOutputPort openOutputPort(int portNumber) {
            Peer peer = PEERS.get(realDevice.getInfo().getId());
            if (peer == null || portNumber != 0) {
                return null;
            }
            MidiOutputPort port = Shadow.newInstanceOf(MidiOutputPort.class);
            OutputPort shadow = Shadow.extract(port);
            shadow.peer = peer;
            return port;
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(MidiInputPort.class)
    public static class InputPort {
        volatile Peer peer;

        @Implementation
        protected void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
            Peer target = peer;
            if (target == null || !PEERS.containsValue(target)) {
                throw new IOException("MIDI port closed");
            }
            target.received(msg, offset, count);
        }

        @Implementation
        protected void close() {
            Peer target = peer;
            peer = null;
            if (target != null) {
                OPEN_INPUTS.remove(target.info().getId());
            }
        }
    }

    @Implements(MidiOutputPort.class)
    public static class OutputPort {
        volatile Peer peer;

        @Implementation
        protected void onConnect(MidiReceiver receiver) {
            Peer target = peer;
            if (target != null) {
                target.connected(receiver);
            }
        }

        @Implementation
        protected void onDisconnect(MidiReceiver receiver) {
            close();
        }

        @Implementation
        protected void close() {
            Peer target = peer;
            peer = null;
            if (target != null) {
                target.connected(null);
            }
        }
    }
}
