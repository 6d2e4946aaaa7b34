/*
 * Bridges a USB MIDI device to Flutter. A method channel runs connect, disconnect, rescan and
 * timestamp requests, and two event channels stream log lines and decoded device data back.
 * Connecting requests USB permission, picks a device from MidiManager, opens one output port for
 * receiving and one input port for sending, then starts a main-thread timer that sends an
 * eight-byte timestamp packet every five seconds. Each byte on the wire travels inside a framed
 * group, and incoming bytes are buffered across callbacks until whole frames can be unpacked.
 * deviceLock guards the device state shared by MIDI callbacks, worker threads and the main looper,
 * and isConnecting keeps connect runs from overlapping.
 */
package com.bridedex.torras;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds at most one open device connection at a time. init must be called before any channel
 * traffic reaches it, and dispose closes the device and unregisters the MidiManager callback.
 */
public class MidiPlugin {

    /**
     * Tag for diag(), which writes to logcat only; log() uses TAG and also forwards its text to
     * the Flutter log stream.
     */
    private static final String DIAG_TAG = "MidiPlugin";

    /**
     * These names must equal the ones the Flutter side gives its MethodChannel and EventChannels,
     * or no handler on either side receives the traffic.
     */
    private static final String CHANNEL_NAME = "com.example.midi";
    private static final String LOG_CHANNEL_NAME = "com.example.midi/logs";
    private static final String DATA_CHANNEL_NAME = "com.example.midi/data";
    private static final String TAG = "MidiPlugin";

    /**
     * findMidiUsbDevice checks this vendor ID first, so a USB device with it wins over any
     * class-based match.
     */
    private static final int MIDI_DEVICE_VID = 0x36B7;
    /**
     * Framing bytes shared by encodeMidi10 and decodeMidi10Streaming: each payload byte travels as
     * TRIGGER, ESCAPE, its low seven bits, then a flag, and a flag equal to HIGH_BIT restores bit
     * 7.
     */
    private static final int MIDI_TRIGGER_PREFIX = 0x09;
    private static final int MIDI_ESCAPE_PREFIX = 0x99;
    private static final int MIDI_FLAG_LOW_BIT = 0x00;
    private static final int MIDI_FLAG_HIGH_BIT = 0x01;
    /**
     * Delay between timestamp sends after the first, which goes out as soon as polling starts.
     */
    private static final long TIMESTAMP_POLL_INTERVAL_MS = 5000;

    /**
     * Private action for the permission result broadcast; the PendingIntent and the temporary
     * receiver in ensureUsbPermission must use the same string.
     */
    private static final String USB_PERMISSION_ACTION = "com.bridedex.torras.MIDI_USB_PERMISSION";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MidiManager midiManager;
    /**
     * Set true only by openPorts after both ports are open, and cleared first in
     * closeDeviceQuietly; volatile because sendTimestamp and connect read it without the lock.
     */
    private volatile boolean isDeviceOpen = false;
    /**
     * Guards midiDevice, both ports, midiReceiver and midiByteBuffer, which are touched from MIDI
     * callbacks, worker threads and the main looper.
     */
    private final Object deviceLock = new Object();
    private MidiDevice midiDevice;
    private MidiOutputPort outputPort;
    private MidiInputPort inputPort;
    private MidiReceiver midiReceiver;
    /**
     * The stream handlers assign these sinks, and they are null while Flutter is not listening;
     * log and sendData read them again inside the posted runnable.
     */
    private EventChannel.EventSink logSink;
    private EventChannel.EventSink dataSink;
    /**
     * connect claims this flag with compareAndSet, so a second caller returns at once instead of
     * opening the device twice.
     */
    private final AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Counts sendTimestamp attempts for diagnostic lines only.
     */
    private int requestCounter = 0;
    /**
     * Holds received bytes that have not yet formed a whole frame; handleMidiIn appends to it and
     * then replaces its contents with the decoder's remainder.
     */
    private final List<Byte> midiByteBuffer = new ArrayList<>();
    /**
     * Both are null while polling is stopped; the runnable re-posts itself only while the handler
     * field is non-null.
     */
    private Handler timestampPollHandler;
    private Runnable timestampPollRunnable;
    /** The USB diagnostic receiver, registered by init and unregistered by dispose. */
    private BroadcastReceiver diagReceiver;

    /**
     * init registers this callback with mainHandler, so both methods run on the main thread.
     */
    private final MidiManager.DeviceCallback deviceCallback = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(MidiDeviceInfo info) {
            log("MIDI 设备已添加: " + describeDevice(info));
            diag("[MIDI-CB] onDeviceAdded: " + describeDevice(info)
                + " props=" + info.getProperties());
            // 设备插入时自动申请权限并连接。
            // 在独立线程中执行，避免阻塞回调所在的主线程。
            diag("[MIDI-CB] onDeviceAdded -> 触发自动连接（申请权限 + 打开设备）");
            // connect blocks on latches whose callbacks are delivered on the main thread, so it
            // has to run on a worker thread; calling it directly here would stall until those
            // waits time out.
            new Thread(() -> {
                try {
                    // This early check only saves a thread start. connect repeats the guard
                    // atomically, so a race here still produces a single connection attempt.
                    if (isConnecting.get()) {
                        diag("[MIDI-CB] 已有连接流程在进行，跳过自动连接");
                        return;
                    }
                    // The result map is only logged here. On success connect itself sends
                    // device_connected to Flutter.
                    HashMap<String, Object> result = connect();
                    diag("[MIDI-CB] 自动连接结束: connected=" + result.get("connected")
                        + (result.get("error") != null ? " error=" + result.get("error") : ""));
                } catch (Exception e) {
                    diag("[MIDI-CB] 自动连接异常: " + e.getMessage());
                }
            }).start();
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo info) {
            log("MIDI 设备已移除: " + describeDevice(info));
            diag("[MIDI-CB] onDeviceRemoved: " + describeDevice(info));
            // IDs are compared under the lock because a connecting thread may be assigning
            // midiDevice at the same moment; removal of any other device is only logged.
            boolean wasOurDevice = false;
            synchronized (deviceLock) {
                if (midiDevice != null && midiDevice.getInfo().getId() == info.getId()) {
                    wasOurDevice = true;
                }
            }
            if (wasOurDevice) {
                // The timer is stopped before the ports close, so no tick tries to send on a port
                // that is being torn down.
                stopTimestampPolling();
                closeDeviceQuietly();
                // Reaches Flutter on the data channel as a map with event device_disconnected and
                // the device description as name.
                sendEvent("device_disconnected", describeDevice(info));
            }
        }
    };

    public MidiPlugin(Context context) {
        // Keeps the application context, so the receivers registered later are not tied to an
        // activity's lifetime.
        this.context = context.getApplicationContext();
    }

    /**
     * Call once with the engine's messenger. The channels are wired synchronously, but MidiManager
     * is set up on a worker thread, so a connect that arrives before that thread finishes gets the
     * "MIDI unsupported" error.
     */
    public void init(BinaryMessenger messenger) {
        EventChannel logChannel = new EventChannel(messenger, LOG_CHANNEL_NAME);
        logChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                logSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                logSink = null;
            }
        });

        EventChannel dataChannel = new EventChannel(messenger, DATA_CHANNEL_NAME);
        dataChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                dataSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                dataSink = null;
            }
        });

        MethodChannel channel = new MethodChannel(messenger, CHANNEL_NAME);
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                // Each operation runs on a new thread because connect and the permission step
                // block on latches that are answered on the main thread.
                switch (call.method) {
                    case "connect":
                        new Thread(() -> result.success(connect())).start();
                        break;
                    case "disconnect":
                        new Thread(() -> result.success(disconnect())).start();
                        break;
                    case "rescanDevices":
                        new Thread(() -> result.success(rescanDevices())).start();
                        break;
                    case "sendTimestamp":
                        new Thread(() -> result.success(sendTimestamp())).start();
                        break;
                    case "sendUsbProductionCycleCount":
                        // The argument is passed through, but this method always reports failure
                        // for the MIDI transport.
                        new Thread(() -> result.success(sendUsbProductionCycleCount(call.arguments()))).start();
                        break;
                    default:
                        result.notImplemented();
                        break;
                }
            }
        });

        // The service lookup and callback registration run off the main thread; the callback
        // itself is still delivered on mainHandler.
        new Thread(() -> {
            try {
                midiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
                if (midiManager == null) {
                    log("★★ 系统不支持 MIDI 服务 ★★");
                    diag("[INIT] MidiManager 为 null，系统不支持 MIDI 服务");
                    return;
                }

                // From here on, each MIDI device attach reaches deviceCallback and starts an
                // automatic connect.
                midiManager.registerDeviceCallback(deviceCallback, mainHandler);
                log("★★ MidiManager 初始化成功，已注册设备回调 ★★");
                diag("[INIT] MidiManager 初始化成功，已注册 DeviceCallback");
                dumpUsbDevices("INIT");
                dumpMidiDevices("INIT");
            } catch (Exception e) {
                log("★★ MidiManager 初始化失败: " + e.getMessage() + " ★★");
                diag("[INIT] MidiManager 初始化异常: " + e.getMessage());
            }
        }).start();

        // 额外注册一个独立的 USB 插拔诊断广播接收器，与 DeviceCallback 互为补充：
        // MidiManager.DeviceCallback 只在系统识别为 MIDI 设备时触发，
        // 而本接收器直接监听 USB 插拔事件本身。
        registerUsbDiagReceiver();
    }

    /**
     * Listens for raw USB attach and detach broadcasts and only writes device lists to logcat; it
     * never connects or closes anything.
     */
    private void registerUsbDiagReceiver() {
        try {
            diagReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    if (intent == null) return;
                    String action = intent.getAction();
                    UsbDevice usbDevice = null;
                    try {
                        // Lookup failures are swallowed, so a malformed intent still produces the
                        // list dumps below.
                        usbDevice = getUsbDeviceFromIntent(intent);
                    } catch (Exception ignore) {}
                    if (usbDevice != null) {
                        diag("[USB-EVENT] 收到 " + action
                            + " name=" + usbDevice.getDeviceName()
                            + " VID=0x" + String.format("%04X", usbDevice.getVendorId())
                            + " PID=0x" + String.format("%04X", usbDevice.getProductId())
                            + " deviceClass=" + usbDevice.getDeviceClass()
                            + " ifCount=" + usbDevice.getInterfaceCount());
                    } else {
                        diag("[USB-EVENT] 收到 " + action + " (无设备信息)");
                    }
                    dumpUsbDevices("EVENT " + action);
                    dumpMidiDevices("EVENT " + action);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Android 13+ 需要显式声明 RECEIVER_EXPORTED / RECEIVER_NOT_EXPORTED
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(diagReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(diagReceiver, filter);
            }
            diag("[INIT] 已注册 USB 插拔诊断广播");
        } catch (Exception e) {
            diag("[INIT] 注册 USB 诊断广播失败: " + e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    private UsbDevice getUsbDeviceFromIntent(Intent intent) {
        // The typed getParcelableExtra overload exists from API 33; older releases use the untyped
        // one, hence the deprecation suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        }
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    /**
     * Returns a map holding connected plus either device_name or error. Only one thread runs
     * connectInternal at a time.
     */
    private HashMap<String, Object> connect() {
        HashMap<String, Object> result = new HashMap<>();
        log("★★ connect() START ★★");

        // midiManager stays null until init's worker thread finishes, or permanently if the system
        // has no MIDI service.
        if (midiManager == null) {
            result.put("connected", false);
            result.put("error", "系统不支持 MIDI");
            return result;
        }

        // Only one caller wins the flag; any other caller gets the current open state together
        // with a busy error.
        if (!isConnecting.compareAndSet(false, true)) {
            diag("[CONNECT] connect() 已在执行中，跳过本次调用");
            result.put("connected", isDeviceOpen);
            result.put("error", "连接中");
            return result;
        }

        try {
            return connectInternal(result);
        } finally {
            isConnecting.set(false);
        }
    }

    /**
     * Returns early if already fully connected. Otherwise it tears down old state, requests USB
     * permission, picks a device, opens it asynchronously and waits for the open callback. On
     * success it starts timestamp polling and emits device_connected.
     */
    private HashMap<String, Object> connectInternal(HashMap<String, Object> result) {
        synchronized (deviceLock) {
            // All four conditions must hold. A half-open state falls through and is closed by
            // closeDeviceQuietly before a fresh attempt.
            if (isDeviceOpen && midiDevice != null && inputPort != null && outputPort != null) {
                result.put("connected", true);
                result.put("device_name", describeDevice(midiDevice.getInfo()));
                log("★★ 设备已连接，跳过 ★★");
                return result;
            }
        }

        // Clears stale ports and the receive buffer, so the new device starts with no leftover
        // partial frame.
        closeDeviceQuietly();

        // A refused or missing permission is only logged; the MIDI list is still read and opening
        // is still attempted.
        if (!ensureUsbPermission()) {
            log("★★ USB 权限未授予，无法打开 MIDI 设备 ★★");
        }

        List<MidiDeviceInfo> devices = Arrays.asList(midiManager.getDevices());
        log("系统检测到 MIDI 设备数量: " + devices.size());
        // 每次连接都在 MIDI 和 USB 两层都打印一遍设备清单，
        // 便于判断设备在哪一层未被识别。
        dumpUsbDevices("CONNECT");
        dumpMidiDevices("CONNECT");

        MidiDeviceInfo targetDevice = selectTargetDevice(devices);
        if (targetDevice == null) {
            result.put("connected", false);
            result.put("error", "未找到 MIDI 设备");
            log("★★ 未找到可用的 MIDI 设备 ★★");
            diag("[CONNECT] selectTargetDevice 返回 null，无可用 MIDI 设备");
            return result;
        }

        diag("[CONNECT] 选中设备: " + describeDevice(targetDevice));

        // One-element arrays let the listener, which runs on the main thread, hand its outcome
        // back to this waiting worker thread.
        final boolean[] success = {false};
        final CountDownLatch openLatch = new CountDownLatch(1);
        final String[] deviceName = {describeDevice(targetDevice)};

        try {
            diag("[CONNECT] 调用 MidiManager.openDevice()");
            // The listener is delivered on mainHandler while this thread waits below. If connect
            // ran on the main thread, the callback could not run until the wait timed out.
            midiManager.openDevice(targetDevice, new MidiManager.OnDeviceOpenedListener() {
                @Override
                public void onDeviceOpened(MidiDevice device) {
                    try {
                        if (device == null) {
                            log("★★ onDeviceOpened: 设备为 null ★★");
                            // A null device still reaches finally, so the latch is released and
                            // success stays false.
                            diag("[OPEN] openDevice 回调返回 null 设备 (通常是缺少 USB 权限或设备被占用)");
                            return;
                        }
                        diag("[OPEN] openDevice 回调成功, 设备信息: " + describeDevice(device.getInfo()));
                        openPorts(device, targetDevice);
                        success[0] = true;
                    } catch (Exception e) {
                        log("★★ 打开端口失败: " + e.getMessage() + " ★★");
                        diag("[OPEN] 打开端口异常: " + e.getMessage());
                        success[0] = false;
                    } finally {
                        // Counting down in finally releases the waiting thread on every path,
                        // including an exception from openPorts.
                        openLatch.countDown();
                    }
                }
            }, mainHandler);

        } catch (Exception e) {
            result.put("connected", false);
            result.put("error", e.getMessage());
            log("★★ 打开设备异常: " + e.getMessage() + " ★★");
            diag("[CONNECT] openDevice 调用异常: " + e.getMessage());
            return result;
        }

        try {
            // Waits at most three seconds. On timeout success[0] is still false and the failure
            // branch below closes everything.
            openLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the outcome is then judged from success[0], the same as
            // after a timeout.
            Thread.currentThread().interrupt();
        }

        if (success[0]) {
            result.put("connected", true);
            result.put("device_name", deviceName[0]);
            log("★★ MIDI 设备已连接: " + deviceName[0] + " ★★");
            diag("[CONNECT] 连接成功: " + deviceName[0]);
            // Polling starts only after the ports are open, because its first timestamp is sent
            // immediately.
            startTimestampPolling();
            sendEvent("device_connected", deviceName[0]);
        } else {
            // openPorts may have assigned midiDevice and one port before throwing, so they are
            // closed here.
            closeDeviceQuietly();
            result.put("connected", false);
            result.put("error", "打开 MIDI 设备失败");
            log("★★ 打开 MIDI 设备失败 ★★");
            diag("[CONNECT] 连接失败（openDevice 未成功）");
        }

        log("★★ connect() END, connected=" + result.get("connected") + " ★★");
        return result;
    }

    /**
     * Finds the target USB device and returns true at once if permission is already held;
     * otherwise it asks the system and blocks up to ten seconds for the answer. The result
     * broadcast is delivered on the main thread, so this must be called from a worker thread.
     */
    private boolean ensureUsbPermission() {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                log("系统不支持 USB Host");
                return false;
            }

            UsbDevice usbDevice = findMidiUsbDevice(usbManager);
            if (usbDevice == null) {
                log("未在 UsbManager 中找到 MIDI 设备，跳过 USB 权限申请");
                diag("[PERM] UsbManager 中未找到 MIDI 设备，跳过权限申请 (设备未被系统枚举，无法申请权限)");
                // No matching USB device returns false, which connect treats like a refusal before
                // carrying on.
                return false;
            }
            diag("[PERM] 找到 USB 设备: name=" + usbDevice.getDeviceName()
                + " VID=0x" + String.format("%04X", usbDevice.getVendorId())
                + " PID=0x" + String.format("%04X", usbDevice.getProductId()));

            if (usbManager.hasPermission(usbDevice)) {
                log("USB 权限已具备: " + usbDevice.getDeviceName());
                diag("[PERM] USB 权限已具备");
                return true;
            }

            log("USB 权限未授予，主动申请: VID="
                + Integer.toHexString(usbDevice.getVendorId())
                + " PID=" + Integer.toHexString(usbDevice.getProductId()));
            diag("[PERM] USB 权限未授予，主动发起 requestPermission（系统应弹出授权框）");

            final CountDownLatch permissionLatch = new CountDownLatch(1);
            final boolean[] permissionGranted = {false};

            BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    if (intent == null) return;
                    // A missing extra counts as not granted.
                    permissionGranted[0] = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    diag("[PERM] 收到权限回调 granted=" + permissionGranted[0]);
                    permissionLatch.countDown();
                }
            };

            IntentFilter permissionFilter = new IntentFilter(USB_PERMISSION_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(permissionReceiver, permissionFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(permissionReceiver, permissionFilter);
            }

            try {
                Intent permissionIntent = new Intent(USB_PERMISSION_ACTION).setPackage(context.getPackageName()).putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
                // The request code is the hash of the device name, so different devices get
                // separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras for the
                // same device.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    usbDevice.getDeviceName().hashCode(),
                    permissionIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );

                usbManager.requestPermission(usbDevice, pendingIntent);
                // On timeout permissionGranted stays false, and the method returns false.
                permissionLatch.await(10, TimeUnit.SECONDS);
            } finally {
                try {
                    // The receiver is removed on every path, including an interrupted wait; a
                    // failure to unregister is ignored.
                    context.unregisterReceiver(permissionReceiver);
                } catch (Exception ignored) {
                }
            }

            log("USB 权限申请结果: " + permissionGranted[0]);
            diag("[PERM] requestPermission 结果 granted=" + permissionGranted[0]);
            // The broadcast flag and a fresh hasPermission check must both agree before this
            // reports success.
            return permissionGranted[0] && usbManager.hasPermission(usbDevice);
        } catch (Exception e) {
            log("USB 权限申请异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * Rule 1 returns the first device with MIDI_DEVICE_VID. Only if none matches does rule 2 scan
     * interfaces, and each rule follows the map's iteration order. Returns null when neither rule
     * matches, including when no USB device is attached.
     */
    private UsbDevice findMidiUsbDevice(UsbManager usbManager) {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == MIDI_DEVICE_VID) {
                diag("[FIND] 命中规则1: 匹配 VID 0x" + String.format("%04X", MIDI_DEVICE_VID)
                    + " PID=0x" + String.format("%04X", device.getProductId()));
                return device;
            }
        }

        for (UsbDevice device : deviceList.values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                // Rule 2 matches an audio-class interface with subclass 3, which the diagnostics
                // label a USB MIDI class device; the first such interface ends the search.
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO
                    && usbInterface.getInterfaceSubclass() == 3) {
                    diag("[FIND] 命中规则2: USB MIDI 类别设备 name=" + device.getDeviceName()
                        + " VID=0x" + String.format("%04X", device.getVendorId())
                        + " PID=0x" + String.format("%04X", device.getProductId()));
                    return device;
                }
            }
        }

        diag("[FIND] 未找到匹配的 MIDI 设备（USB 设备总数=" + deviceList.size() + "）");
        return null;
    }

    /**
     * Tries four rules in order and returns the first device matched by the first rule that
     * matches. The rules are: both input and output ports; an input port only; a name property
     * present and not equal to "MidiManager"; then simply the first device. Example: for
     * [A(in=0,out=1), B(in=1,out=0)], rule 1 fails and rule 2 picks B. An empty list returns null.
     */
    private MidiDeviceInfo selectTargetDevice(List<MidiDeviceInfo> devices) {
        for (MidiDeviceInfo info : devices) {
            if (info.getInputPortCount() > 0 && info.getOutputPortCount() > 0) {
                return info;
            }
        }

        for (MidiDeviceInfo info : devices) {
            if (info.getInputPortCount() > 0) {
                return info;
            }
        }

        for (MidiDeviceInfo info : devices) {
            String name = stringProperty(info, MidiDeviceInfo.PROPERTY_NAME);
            if (name != null && !"MidiManager".equals(name)) {
                return info;
            }
        }

        return devices.isEmpty() ? null : devices.get(0);
    }

    /**
     * Assigns midiDevice first, so a later failure still leaves it for closeDeviceQuietly to
     * close. In Android's naming, output ports carry data from the device and input ports carry
     * data to it. The method opens the first output port that succeeds and the first input port
     * that succeeds.
     */
    private void openPorts(MidiDevice device, MidiDeviceInfo info) throws Exception {
        synchronized (deviceLock) {
            midiDevice = device;

            int outputPortCount = info.getOutputPortCount();
            log("输出端口数量: " + outputPortCount);
            diag("[PORT] 输出端口数量=" + outputPortCount
                + ", 输入端口数量=" + info.getInputPortCount());

            boolean outputOpened = false;
            for (int port = 0; port < outputPortCount; port++) {
                try {
                    // A null port or an exception moves on to the next port index.
                    MidiOutputPort outPort = device.openOutputPort(port);
                    if (outPort != null) {
                        outputPort = outPort;
                        midiReceiver = new MidiReceiver() {
                            @Override
                            public void onSend(byte[] msg, int offset, int count, long timestamp) {
                                // Called for each chunk the device sends. A chunk can end in the
                                // middle of a frame, which handleMidiIn buffers.
                                handleMidiIn(msg, offset, count);
                            }
                        };
                        outputPort.connect(midiReceiver);
                        outputOpened = true;
                        log("✓ 输出端口 #" + port + " 已打开（接收数据）");
                        diag("[PORT] ✓ 输出端口 #" + port + " 已打开（接收数据）");
                        break;
                    }
                } catch (Exception e) {
                    log("打开输出端口 #" + port + " 失败: " + e.getMessage());
                    diag("[PORT] 打开输出端口 #" + port + " 失败: " + e.getMessage());
                }
            }

            boolean inputOpened = false;
            int inputPortCount = info.getInputPortCount();
            log("输入端口数量: " + inputPortCount);

            for (int port = 0; port < inputPortCount; port++) {
                try {
                    MidiInputPort inPort = device.openInputPort(port);
                    if (inPort != null) {
                        inputPort = inPort;
                        inputOpened = true;
                        log("✓ 输入端口 #" + port + " 已打开（发送数据）");
                        diag("[PORT] ✓ 输入端口 #" + port + " 已打开（发送数据）");
                        break;
                    }
                } catch (Exception e) {
                    log("打开输入端口 #" + port + " 失败: " + e.getMessage());
                    diag("[PORT] 打开输入端口 #" + port + " 失败: " + e.getMessage());
                }
            }

            // Both directions are required. The exception makes the open listener report failure,
            // and connect then closes the half-opened device.
            if (!outputOpened || !inputOpened) {
                diag("[PORT] MIDI 端口不完整（output=" + outputOpened + ", input=" + inputOpened + "）");
                throw new IllegalStateException("MIDI 端口未完整打开（output=" + outputOpened
                    + ", input=" + inputOpened + "）");
            }

            diag("[PORT] 端口打开完成 output=" + outputOpened + " input=" + inputOpened);
            // Set last, inside the lock, so isDeviceOpen never reads true while a port from this
            // attempt is still missing.
            isDeviceOpen = true;
        }
    }

    /**
     * Cancels any earlier timer, then posts a runnable on the main looper that sends one timestamp
     * immediately and re-posts itself every TIMESTAMP_POLL_INTERVAL_MS. The loop ends when
     * inputPort is null at a tick, or when stopTimestampPolling clears the handler.
     */
    private void startTimestampPolling() {
        stopTimestampPolling();
        timestampPollHandler = new Handler(Looper.getMainLooper());
        timestampPollRunnable = new Runnable() {
            @Override
            public void run() {
                boolean canSend;
                synchronized (deviceLock) {
                    canSend = inputPort != null;
                }

                if (!canSend) {
                    diag("[POLL] 输入端口为空，停止时间戳轮询");
                    return;
                }

                sendTimestamp();
                // stopTimestampPolling may have cleared the handler while sendTimestamp ran; a
                // null handler means the loop must not continue.
                if (timestampPollHandler != null) {
                    timestampPollHandler.postDelayed(this, TIMESTAMP_POLL_INTERVAL_MS);
                }
            }
        };
        timestampPollHandler.post(timestampPollRunnable);
        diag("[POLL] 时间戳轮询已启动，间隔 " + TIMESTAMP_POLL_INTERVAL_MS + "ms");
    }

    /**
     * removeCallbacks drops only pending runs. Clearing both fields is what keeps a tick that is
     * already running from re-posting.
     */
    private void stopTimestampPolling() {
        if (timestampPollHandler != null && timestampPollRunnable != null) {
            timestampPollHandler.removeCallbacks(timestampPollRunnable);
        }
        timestampPollHandler = null;
        timestampPollRunnable = null;
    }

    /**
     * Always returns true; device_close is sent even when nothing was open.
     */
    private boolean disconnect() {
        log("断开连接");
        stopTimestampPolling();
        closeDeviceQuietly();
        sendEvent("device_close", null);
        return true;
    }

    /**
     * isDeviceOpen is cleared first, so sendTimestamp stops accepting work. Each close step has
     * its own try, so one failing close does not skip the others. Afterwards the fields are nulled
     * and the receive buffer cleared regardless of errors.
     */
    private void closeDeviceQuietly() {
        stopTimestampPolling();

        synchronized (deviceLock) {
            isDeviceOpen = false;

            try {
                if (outputPort != null) {
                    if (midiReceiver != null) {
                        // Detaches the receiver before closing the port, so handleMidiIn is cut
                        // off from this port first.
                        outputPort.disconnect(midiReceiver);
                    }
                    outputPort.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "关闭输出端口异常", e);
            }

            try {
                if (inputPort != null) {
                    inputPort.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "关闭输入端口异常", e);
            }

            try {
                if (midiDevice != null) {
                    midiDevice.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "关闭设备异常", e);
            }

            outputPort = null;
            inputPort = null;
            midiReceiver = null;
            midiDevice = null;
            // Drops any partial frame, so it cannot merge with bytes from the next device.
            midiByteBuffer.clear();
        }
    }

    /**
     * Only counts and logs the current MidiManager devices; it neither connects nor changes which
     * device is selected.
     */
    private HashMap<String, Object> rescanDevices() {
        HashMap<String, Object> result = new HashMap<>();

        if (midiManager == null) {
            result.put("success", false);
            result.put("error", "系统不支持 MIDI");
            return result;
        }

        List<MidiDeviceInfo> devices = Arrays.asList(midiManager.getDevices());
        log("重新扫描设备，共 " + devices.size() + " 个 MIDI 设备");
        for (MidiDeviceInfo info : devices) {
            log("  " + describeDevice(info));
        }

        result.put("success", true);
        result.put("device_count", devices.size());
        return result;
    }

    /**
     * Appends one chunk from the device to midiByteBuffer, decodes every complete frame and keeps
     * the incomplete tail for the next chunk. Decoded bytes go to Flutter as raw_data, a list of
     * ints from 0 to 255. A chunk that completes no frame sends nothing.
     */
    private void handleMidiIn(byte[] data, int offset, int count) {
        if (data == null || count <= 0) return;

        byte[] window;
        // The framework passes a window into a larger array, which is copied unless the window
        // already covers the whole array.
        if (offset == 0 && count == data.length) {
            window = data;
        } else {
            window = new byte[count];
            System.arraycopy(data, offset, window, 0, count);
        }

        diag("[RX] MIDI_IN 原始 " + window.length + " 字节: " + bytesToHex(window));

        synchronized (deviceLock) {
            for (byte b : window) {
                midiByteBuffer.add(b);
            }
        }

        byte[] decoded;
        byte[] remaining;
        // The decoder always runs on the whole buffer, which is then replaced by its remainder.
        // Example: after 09 99 25 01 09 the buffer holds only 09.
        synchronized (deviceLock) {
            DecodeResult decodeResult = decodeMidi10Streaming(midiByteBuffer);
            decoded = decodeResult.decoded;
            remaining = decodeResult.remaining;

            midiByteBuffer.clear();
            for (byte b : remaining) {
                midiByteBuffer.add(b);
            }
        }

        diag("[RX] 解码后 " + decoded.length + " 字节: " + bytesToHex(decoded)
            + (remaining.length > 0 ? " (缓冲残留 " + remaining.length + " 字节待补齐)" : ""));

        if (decoded.length == 0) return;

        ArrayList<Integer> rawData = new ArrayList<>(decoded.length);
        for (byte b : decoded) {
            // Masking with 0xFF turns Java's signed bytes into 0..255, so 0xA5 becomes 165 rather
            // than -91.
            rawData.add(b & 0xFF);
        }

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("raw_data", rawData);
        sendData(payload);
    }

    /**
     * Copies the buffer, then walks it once, emitting one byte per complete frame and passing
     * other bytes through unchanged. It stops at the first incomplete frame and returns everything
     * from that point as remaining. Example: 09 99 25 01 41 09 99 decodes to A5 41, with 09 99
     * remaining.
     */
    private DecodeResult decodeMidi10Streaming(List<Byte> ring) {
        if (ring == null || ring.isEmpty()) {
            return new DecodeResult(new byte[0], new byte[0]);
        }

        byte[] buffer = new byte[ring.size()];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = ring.get(i);
        }

        List<Byte> unpacked = new ArrayList<>(buffer.length);
        int i = 0;

        while (i < buffer.length) {
            int current = buffer[i] & 0xFF;

            // 0x09 opens a four-byte frame 09 99 pp ff. With fewer than four bytes left from here,
            // even a lone trailing 0x09 is held back whole as remaining.
            if (current == MIDI_TRIGGER_PREFIX) {
                if (i + 3 >= buffer.length) {
                    byte[] remaining = new byte[buffer.length - i];
                    System.arraycopy(buffer, i, remaining, 0, remaining.length);
                    return new DecodeResult(toByteArray(unpacked), remaining);
                }

                int next = buffer[i + 1] & 0xFF;
                if (next == MIDI_ESCAPE_PREFIX) {
                    // pp carries the low seven bits; flag 0x01 restores bit 7, and any other flag
                    // leaves it clear. Example: 09 99 25 01 decodes to 0xA5, and 09 99 10 00
                    // decodes to 0x10.
                    int payload = buffer[i + 2] & 0x7F;
                    int flag = buffer[i + 3] & 0xFF;
                    if (flag == MIDI_FLAG_HIGH_BIT) {
                        payload |= 0x80;
                    }
                    unpacked.add((byte) payload);
                    i += 4;
                    continue;
                }

                // A 0x09 not followed by 0x99 passes through as an ordinary byte, and decoding
                // resumes at the next byte.
                unpacked.add((byte) current);
                i++;
                continue;
            }

            // A bare 0x99 starts a three-byte frame 99 pp ff, decoded the same way; with fewer
            // than three bytes left they are held back as remaining.
            if (current == MIDI_ESCAPE_PREFIX) {
                if (i + 2 >= buffer.length) {
                    byte[] remaining = new byte[buffer.length - i];
                    System.arraycopy(buffer, i, remaining, 0, remaining.length);
                    return new DecodeResult(toByteArray(unpacked), remaining);
                }

                int payload = buffer[i + 1] & 0x7F;
                int flag = buffer[i + 2] & 0xFF;
                if (flag == MIDI_FLAG_HIGH_BIT) {
                    payload |= 0x80;
                }
                unpacked.add((byte) payload);
                i += 3;
                continue;
            }

            unpacked.add((byte) current);
            i++;
        }

        // Reaching the end means no partial frame, so remaining is empty.
        return new DecodeResult(toByteArray(unpacked), new byte[0]);
    }

    private byte[] toByteArray(List<Byte> values) {
        byte[] result = new byte[values.size()];
        for (int idx = 0; idx < result.length; idx++) {
            result[idx] = values.get(idx);
        }
        return result;
    }

    /**
     * Pairs the decoded bytes with the undecoded tail that handleMidiIn puts back into
     * midiByteBuffer.
     */
    private static class DecodeResult {
        final byte[] decoded;
        final byte[] remaining;

        DecodeResult(byte[] decoded, byte[] remaining) {
            this.decoded = decoded;
            this.remaining = remaining;
        }
    }

    /**
     * Expands each byte into a four-byte frame, so the output is exactly four times the input
     * length. Bytes above 0x7F send their low seven bits with flag 0x01; all others send
     * themselves with flag 0x00. Example: 0xA5 becomes 09 99 25 01 and 0x5A becomes 09 99 5A 00.
     */
    private byte[] encodeMidi10(byte[] raw) {
        byte[] result = new byte[raw.length * 4];
        int index = 0;

        for (byte b : raw) {
            int value = b & 0xFF;
            result[index++] = (byte) MIDI_TRIGGER_PREFIX;
            result[index++] = (byte) MIDI_ESCAPE_PREFIX;

            if (value > 0x7F) {
                result[index++] = (byte) (b & 0x7F);
                result[index++] = (byte) MIDI_FLAG_HIGH_BIT;
            } else {
                result[index++] = (byte) value;
                result[index++] = (byte) MIDI_FLAG_LOW_BIT;
            }
        }

        return result;
    }

    /**
     * Builds an eight-byte packet of four fixed header bytes followed by the current Unix time in
     * seconds. It frames the packet with encodeMidi10 into 32 bytes and writes them to the input
     * port. Returns success with the timestamp, or an error when the device is not open or sending
     * fails.
     */
    private HashMap<String, Object> sendTimestamp() {
        HashMap<String, Object> result = new HashMap<>();
        if (!isDeviceOpen) {
            result.put("success", false);
            result.put("error", "设备未连接");
            return result;
        }

        try {
            requestCounter++;
            long timestamp = System.currentTimeMillis() / 1000;

            byte[] packet = new byte[8];
            packet[0] = (byte) 0xA5;
            packet[1] = 0x5A;
            packet[2] = 0x10;
            packet[3] = 0x04;
            // Only the low 32 bits are sent, least significant byte first. Example: timestamp
            // 0x12345678 fills bytes 4 to 7 with 78 56 34 12.
            packet[4] = (byte) (timestamp & 0xFF);
            packet[5] = (byte) ((timestamp >> 8) & 0xFF);
            packet[6] = (byte) ((timestamp >> 16) & 0xFF);
            packet[7] = (byte) ((timestamp >> 24) & 0xFF);

            log("发送时间戳: " + timestamp + ", 协议包: " + bytesToHex(packet));

            byte[] payload = encodeMidi10(packet);
            log("MIDI_OUT 编码后: " + bytesToHex(payload));
            diag("[POLL] 请求 #" + requestCounter + " - 发送时间戳: " + timestamp
                + " 协议包=" + bytesToHex(packet) + " MIDI_OUT=" + bytesToHex(payload));

            // Throws when inputPort is null, which lands in the catch below with success false.
            sendRawMidi(payload);

            result.put("success", true);
            result.put("timestamp", timestamp);
            return result;
        } catch (Exception e) {
            log("发送时间戳失败: " + e.getMessage());
            diag("[POLL] 请求 #" + requestCounter + " - 发送失败: " + e.getMessage());
            result.put("success", false);
            result.put("error", e.getMessage());
            return result;
        }
    }

    /**
     * Ignores cycleNumber and always returns success false with an explanatory error.
     */
    private HashMap<String, Object> sendUsbProductionCycleCount(Object cycleNumber) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("error", "MIDI 方案不支持 USB 生产模式循环次数");
        return result;
    }

    /**
     * Reads inputPort under the lock but sends outside it, so a send does not hold the lock shared
     * with the receive path and closing. Any exception from send propagates to the caller.
     */
    private void sendRawMidi(byte[] data) throws Exception {
        MidiInputPort port;
        synchronized (deviceLock) {
            port = inputPort;
        }

        if (port == null) {
            throw new IllegalStateException("MIDI 输入端口未打开");
        }

        port.send(data, 0, data.length);
    }

    /**
     * Formats "name (manufacturer / product, in=N, out=M)", using Unknown or ? for missing
     * properties, for example "Pad (? / ?, in=1, out=1)".
     */
    private String describeDevice(MidiDeviceInfo info) {
        if (info == null) return "Unknown";
        String name = stringProperty(info, MidiDeviceInfo.PROPERTY_NAME);
        String manufacturer = stringProperty(info, MidiDeviceInfo.PROPERTY_MANUFACTURER);
        String product = stringProperty(info, MidiDeviceInfo.PROPERTY_PRODUCT);
        return (name != null ? name : "Unknown")
            + " (" + (manufacturer != null ? manufacturer : "?")
            + " / " + (product != null ? product : "?") + ", in="
            + info.getInputPortCount() + ", out=" + info.getOutputPortCount() + ")";
    }

    /** 打印 MidiManager 系统 MIDI 设备列表到 diag 日志。每次初始化/连接/插拔事件都调一次。 */
    private void dumpMidiDevices(String reason) {
        try {
            if (midiManager == null) {
                diag("midiManager 为 null，无法枚举 MIDI 设备 (" + reason + ")");
                return;
            }
            MidiDeviceInfo[] infos = midiManager.getDevices();
            // A null array from getDevices is reported as zero devices.
            diag("---- MidiManager.getDevices() [" + reason + "] 共 " + (infos == null ? 0 : infos.length) + " 个 ----");
            if (infos == null || infos.length == 0) {
                diag("  (列表为空: 系统 MIDI 服务未识别到任何设备)");
                return;
            }
            for (MidiDeviceInfo info : infos) {
                String name = stringProperty(info, MidiDeviceInfo.PROPERTY_NAME);
                String manufacturer = stringProperty(info, MidiDeviceInfo.PROPERTY_MANUFACTURER);
                String product = stringProperty(info, MidiDeviceInfo.PROPERTY_PRODUCT);
                diag("  device id=" + info.getId()
                    + " name=" + name
                    + " manufacturer=" + manufacturer
                    + " product=" + product
                    + " inPorts=" + info.getInputPortCount()
                    + " outPorts=" + info.getOutputPortCount()
                    + " props=" + info.getProperties());
            }
        } catch (Exception e) {
            diag("dumpMidiDevices 异常 (" + reason + "): " + e.getMessage());
        }
    }

    /** 直接通过 UsbManager 枚举，绕过系统 MIDI 服务，看 USB 层识别到了什么。 */
    private void dumpUsbDevices(String reason) {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                diag("UsbManager 为 null，无法枚举 USB 设备 (" + reason + ")");
                return;
            }
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            diag("---- UsbManager.getDeviceList() [" + reason + "] 共 " + deviceList.size() + " 个 ----");
            if (deviceList.isEmpty()) {
                diag("  (列表为空: 系统未枚举到任何 USB host 设备，请确认设备已插入 OTG 口、数据线支持数据传输、手机已切到 host 模式)");
                return;
            }
            for (UsbDevice device : deviceList.values()) {
                diag("  device name=" + device.getDeviceName()
                    + " VID=0x" + String.format("%04X", device.getVendorId())
                    + " PID=0x" + String.format("%04X", device.getProductId())
                    + " deviceClass=" + device.getDeviceClass()
                    + " subClass=" + device.getDeviceSubclass()
                    + " protocol=" + device.getDeviceProtocol()
                    + " ifCount=" + device.getInterfaceCount()
                    + " hasPermission=" + hasUsbPermission(device));
                // Interface class and subclass are printed in hex, so findMidiUsbDevice's rule 2
                // (audio class, subclass 3) can be checked against the log.
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface iface = device.getInterface(i);
                    diag("    interface[" + i + "] id=" + iface.getId()
                        + " class=0x" + String.format("%02X", iface.getInterfaceClass())
                        + " subclass=0x" + String.format("%02X", iface.getInterfaceSubclass())
                        + " protocol=0x" + String.format("%02X", iface.getInterfaceProtocol())
                        + " endpoints=" + iface.getEndpointCount());
                }
            }
        } catch (Exception e) {
            diag("dumpUsbDevices 异常 (" + reason + "): " + e.getMessage());
        }
    }

    /**
     * Any failure, including a missing UsbManager, reads as no permission.
     */
    private boolean hasUsbPermission(UsbDevice device) {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            return usbManager != null && usbManager.hasPermission(device);
        } catch (Exception e) {
            return false;
        }
    }

    private void diag(String message) {
        Log.i(DIAG_TAG, message);
    }

    /**
     * Returns null for an absent key; any other value is converted with toString.
     */
    private String stringProperty(MidiDeviceInfo info, String key) {
        Object value = info.getProperties().get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * Produces uppercase byte pairs separated by single spaces with no trailing space, so {0xA5,
     * 0x5A} gives "A5 5A".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    /**
     * Always writes to logcat. When Flutter is listening, it also posts the message to the log
     * sink on the main thread, prefixed with the current epoch milliseconds in brackets. The sink
     * is read again inside the runnable because onCancel may clear it before the post runs.
     */
    private void log(String msg) {
        Log.i(TAG, "[MidiPlugin] " + msg);
        if (logSink != null) {
            mainHandler.post(() -> {
                EventChannel.EventSink sink = logSink;
                if (sink != null) {
                    sink.success("[" + System.currentTimeMillis() + "] " + msg);
                }
            });
        }
    }

    /**
     * Posts the map to the data sink on the main thread. With no listener the data is dropped, not
     * queued.
     */
    private void sendData(HashMap<String, Object> data) {
        if (dataSink != null) {
            mainHandler.post(() -> {
                EventChannel.EventSink sink = dataSink;
                if (sink != null) {
                    sink.success(data);
                }
            });
        }
    }

    /**
     * Status events share the data channel with raw_data payloads and are told apart by the event
     * key. name is left out when null, as for device_close.
     */
    private void sendEvent(String event, String name) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event", event);
        if (name != null) {
            data.put("name", name);
        }
        sendData(data);
    }

    /**
     * Closes the device first, then unregisters the MidiManager callback, so later attach events
     * no longer start an automatic connect, and the USB diagnostic receiver.
     */
    public void dispose() {
        closeDeviceQuietly();
        try {
            if (midiManager != null) {
                midiManager.unregisterDeviceCallback(deviceCallback);
            }
            if (diagReceiver != null) {
                context.unregisterReceiver(diagReceiver);
            }
        } catch (Exception e) {
            Log.w(TAG, "注销设备回调异常", e);
        }
        log("Plugin disposed");
    }
}
