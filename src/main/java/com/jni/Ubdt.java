/*
 * The UBDT transport over android.media.midi. It watches MIDI devices, lists the ones the host
 * package may use, opens one device's ports, sends messages to it and hands on what it sends back.
 */
package com.jni;

import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Handler;
import android.os.Looper;

import com.valsadex.ubdtsdk.UBDTConnectStatusCallback;
import com.valsadex.ubdtsdk.UBDTDeviceConnectCallback;
import com.valsadex.ubdtsdk.UBDTDeviceStatusCallback;
import com.valsadex.ubdtsdk.UBDTGetDeviceListCallback;
import com.valsadex.ubdtsdk.UBDTSendMsgCallback;
import com.valsadex.ubdtsdk.device.DeviceMathBean;
import com.valsadex.ubdtsdk.device.DeviceMathUtils;
import com.valsadex.ubdtsdk.device.UBDTDeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Ubdt {
    /**
     * Device callbacks and openDevice's listener are posted here, so they run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private MidiManager midiManager;
    /**
     * Set from outside; both the MIDI receiver and sendSysExHex read it.
     */
    private UBDTSendMsgCallback sendMsgCallback;
    /**
     * Kept only while connected, so removal of the device can report a disconnect.
     */
    private UBDTDeviceConnectCallback connectCallback;
    private MidiDevice midiDevice;
    private MidiInputPort inputPort;
    private MidiOutputPort outputPort;

    /**
     * Connected to the open device's output port, it hands each message on to the send-message
     * callback.
     */
    private final MidiReceiver receiver = new MidiReceiver() {
        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) {
            UBDTSendMsgCallback callback = sendMsgCallback;
            if (callback != null) {
                // Only offset to offset + count is copied, so the callback gets exactly the
                // message bytes.
                callback.onMessageReceived(Arrays.copyOfRange(msg, offset, offset + count));
            }
        }
    };

    /**
     * ubdt is the object that reports back; it is this one, as UBDTManager passes it.
     */
    public void initUBDT(Context context, UBDTDeviceStatusCallback callback, Ubdt ubdt) {
        // The application context is held, not the one passed in.
        this.context = context.getApplicationContext();
        midiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
        // Without the service midiManager stays null, and later calls see that: getDeviceList
        // answers an empty list and connectDevice reports an error.
        if (midiManager == null) {
            callback.onInitError("MIDI service unavailable");
            return;
        }
        midiManager.registerDeviceCallback(new MidiManager.DeviceCallback() {
            @Override
            public void onDeviceAdded(MidiDeviceInfo info) {
                callback.onDeviceInput(new UBDTDeviceInfo(info));
            }

            @Override
            public void onDeviceRemoved(MidiDeviceInfo info) {
                // Fields are read from ubdt, not this, since this callback can run after the
                // instance's state changes.
                MidiDevice device = ubdt.midiDevice;
                if (device != null && device.getInfo().getId() == info.getId()) {
                    // The callback is taken before disconnect, which clears it.
                    UBDTDeviceConnectCallback connect = ubdt.connectCallback;
                    ubdt.disconnect();
                    if (connect != null) {
                        connect.onDeviceDisconnected();
                    }
                }
                // Every removal is passed on, whether or not it was the connected device.
                callback.onDeviceOutput(new UBDTDeviceInfo(info));
            }
        }, handler);
    }

    /** Answers the MIDI devices whose names the host package looks for and whose protocol fits. */
    public void getDeviceList(UBDTGetDeviceListCallback callback) {
        List<UBDTDeviceInfo> devices = new ArrayList<>();
        if (midiManager != null) {
            String packageName = context.getPackageName();
            List<DeviceMathBean> matches = DeviceMathUtils.getDeviceMatchForPackage(packageName);
            for (MidiDeviceInfo info : midiManager.getDevices()) {
                UBDTDeviceInfo device = new UBDTDeviceInfo(info);
                // A device is added on the first matching entry; the break keeps it from being
                // added twice.
                for (DeviceMathBean match : matches) {
                    if (match.matches(device.getManufacturer(), device.getProduct())
                            && DeviceMathUtils.checkProtocol(packageName, device.getProduct(), device.getManufacturer())) {
                        devices.add(device);
                        break;
                    }
                }
            }
        }
        callback.onDeviceList(devices);
    }

    public void connectDevice(UBDTDeviceInfo deviceInfo, UBDTDeviceConnectCallback callback) {
        // Any current connection is dropped first, so one device is connected at a time.
        disconnect();
        if (midiManager == null) {
            callback.onConnectError("MIDI service unavailable");
            return;
        }
        // Opening is asynchronous; the result arrives later on the main-thread handler.
        midiManager.openDevice(deviceInfo.getMidiDeviceInfo(), device -> {
            if (device == null) {
                callback.onConnectError("Failed to open device");
                return;
            }
            // Port 0 is used in both directions.
            MidiInputPort in = device.openInputPort(0);
            MidiOutputPort out = device.openOutputPort(0);
            if (in == null || out == null) {
                // Whatever did open is closed before the error is reported.
                closeQuietly(in, out, device);
                callback.onConnectError("Failed to open device ports");
                return;
            }
            // The receiver is connected before the fields are set and before the connect callback
            // fires.
            out.connect(receiver);
            midiDevice = device;
            inputPort = in;
            outputPort = out;
            connectCallback = callback;
            callback.onDeviceConnected(deviceInfo);
        }, handler);
    }

    public void isConnected(UBDTConnectStatusCallback callback) {
        // Connected means an input port is held, which connectDevice sets and disconnect clears.
        callback.onConnectStatus(inputPort != null);
    }

    public void disconnect() {
        // The receiver is detached before the ports are closed so no further messages reach the
        // callback.
        if (outputPort != null) {
            outputPort.disconnect(receiver);
        }
        closeQuietly(inputPort, outputPort, midiDevice);
        // Clearing every field makes a repeated disconnect a no-op.
        inputPort = null;
        outputPort = null;
        midiDevice = null;
        connectCallback = null;
    }

    public void sendSysExHex(byte[] message) {
        UBDTSendMsgCallback callback = sendMsgCallback;
        MidiInputPort port = inputPort;
        // Without a connection nothing is sent and the failure goes to the callback as an error,
        // not as onMessageSent(false).
        if (port == null) {
            if (callback != null) {
                callback.onError("Device not connected");
            }
            return;
        }
        boolean sent;
        try {
            // An IOException turns into onMessageSent(false) instead of being thrown.
            port.send(message, 0, message.length);
            sent = true;
        } catch (IOException e) {
            sent = false;
        }
        if (callback != null) {
            callback.onMessageSent(sent);
        }
    }

    public void setSendMsgCallback(UBDTSendMsgCallback callback) {
        sendMsgCallback = callback;
    }

    /**
     * Null entries are skipped and close errors swallowed, so each remaining item is still closed.
     */
    private static void closeQuietly(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
