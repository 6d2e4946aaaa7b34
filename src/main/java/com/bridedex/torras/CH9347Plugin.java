/*
 * Bridges a Flutter app to a CH9347-family USB serial device through one method channel and two
 * event channels, one for log lines and one for received data. init registers the channels and
 * starts a looper thread that initializes the vendor library, then releases a static latch;
 * connect waits on that latch, opens the device with retries, and registers a disconnect listener
 * and a read callback. Each method call runs on its own new thread; connect and pollOnce are
 * serialized by the plugin's monitor, packet writes and baud-rate changes by usbLock. The fields
 * isDeviceOpen and currentChipType are shared by every path and are reset by disconnect, by
 * failed connects and by the device-close listener.
 */
package com.bridedex.torras;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Log;

import cn.zenmerel.ch9347lib.CH9347DeviceManager;
import cn.zenmerel.ch9347lib.exception.CH9347Exception;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * CH9347 USB Serial Plugin for Flutter
 */
public class CH9347Plugin {
    private static final String TAG = "CH9347Plugin";
    /**
     * Flutter routes calls and events only between channels whose names match on both the native
     * and the Dart side, so renaming any of these three breaks the link.
     */
    private static final String CHANNEL_NAME = "com.example.ch9347";
    private static final String LOG_CHANNEL_NAME = "com.example.ch9347/logs";
    private static final String DATA_CHANNEL_NAME = "com.example.ch9347/data";
    
    // USBPB (035) chip type
    private static final int CHIP_TYPE_USBPB = 0x10;

    /**
     * Used as the application context for library init and also cast to Activity when posting
     * events, so it must be an Activity instance.
     */
    private final Context context;
    /**
     * Assigned and cleared by the stream handlers and read from worker threads; log and sendData
     * re-read it on the UI thread before use.
     */
    private EventChannel.EventSink logSink;
    private EventChannel.EventSink dataSink;

    /**
     * Static, so every instance shares it; it is counted down once in the init thread's finally
     * block whether init succeeds or fails, and after that it never blocks again.
     */
    private static final CountDownLatch initLatch = new CountDownLatch(1);
    /**
     * Becomes true only after both CH9347LibInit and setDebug return without throwing; connect
     * uses it to tell a successful init from a failed one or a latch timeout.
     */
    private static boolean isLibraryInitialized = false;
    
    // USB锁 - 保护USB写入操作
    private final ReentrantLock usbLock = new ReentrantLock();

    /**
     * Set true only after an open succeeds; it gates sendTimestamp, setBaudRate,
     * sendUsbProductionCycleCount and the reconnect in pollOnce.
     */
    private volatile boolean isDeviceOpen = false;
    // 当前芯片类型，0x10 = USBPB (035)。初始 -1 表示未连接
    private volatile int currentChipType = -1;

    public CH9347Plugin(Context context) {
        this.context = context;
    }

    /**
     * Call once with the engine's messenger; channels are registered before the library thread
     * starts, so early connect calls simply wait on initLatch.
     */
    public void init(BinaryMessenger messenger) {
        // Event channels
        EventChannel logEventChannel = new EventChannel(messenger, LOG_CHANNEL_NAME);
        // A new listener replaces the previous sink, and cancel sets it to null, after which log
        // messages go only to logcat.
        logEventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                logSink = events;
            }
            @Override
            public void onCancel(Object arguments) {
                logSink = null;
            }
        });

        EventChannel dataEventChannel = new EventChannel(messenger, DATA_CHANNEL_NAME);
        dataEventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                dataSink = events;
            }
            @Override
            public void onCancel(Object arguments) {
                dataSink = null;
            }
        });

        // Method channel
        MethodChannel methodChannel = new MethodChannel(messenger, CHANNEL_NAME);
        // Every known method is handed to a fresh thread, which replies with whatever the worker
        // returns; calls that arrive together run concurrently.
        methodChannel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "connect":
                    new Thread(() -> result.success(connect())).start();
                    break;
                case "disconnect":
                    new Thread(() -> result.success(disconnect())).start();
                    break;
                case "sendTimestamp":
                    // 在后台线程执行，避免阻塞 Dart Isolate
                    new Thread(() -> result.success(sendTimestamp())).start();
                    break;
                case "setBaudRate":
                    // 在后台线程执行，不读取应答
                    new Thread(() -> {
                        // The raw arguments are forwarded; setBaudRate treats anything that is not
                        // a HashMap as a failure.
                        result.success(setBaudRate(call.arguments));
                    }).start();
                    break;
                case "sendUsbProductionCycleCount":
                    // 在后台线程发送
                    new Thread(() -> result.success(sendUsbProductionCycleCount(call.arguments))).start();
                    break;
                case "pollOnce":
                    new Thread(() -> result.success(pollOnce())).start();
                    break;
                default:
                    // Unknown method names are answered at once on the calling thread.
                    result.notImplemented();
                    break;
            }
        });

        // Initialize CH9347 library
        new Thread(() -> {
            // prepare gives this thread a message queue; Looper.loop in finally then runs that
            // queue indefinitely, so the thread stays alive after init whether or not init
            // succeeded.
            Looper.prepare();
            try {
                Application app = (Application) context.getApplicationContext();
                log("★★ 开始初始化 CH9347 库...");
                CH9347DeviceManager.getInstance().CH9347LibInit(app);
                CH9347DeviceManager.getInstance().setDebug(true, msg -> log("Lib: " + msg));
                isLibraryInitialized = true;
                log("★★ 库初始化成功 ★★");
            } catch (Exception e) {
                log("★★ 库初始化失败: " + e.getMessage() + " ★★");
            } finally {
                // Counted down before loop, because loop does not return; a waiting connect is
                // released on success and failure alike.
                initLatch.countDown();
                Looper.loop();
            }
        }).start();
    }

    /**
     * Always writes to logcat; forwards to Flutter, prefixed with the current time in
     * milliseconds, only while a log listener is attached.
     */
    private void log(String msg) {
        Log.i(TAG, "[PowerAndroid] " + msg);
        if (logSink != null) {
            ((Activity) context).runOnUiThread(() -> {
                // Read again on the UI thread because onCancel may clear the sink between the
                // check above and this posted task.
                EventChannel.EventSink sink = logSink;
                if (sink != null) {
                    sink.success("[" + System.currentTimeMillis() + "] " + msg);
                }
            });
        }
    }

    /**
     * Same post-to-UI-thread pattern as log; the map is delivered unchanged and dropped when no
     * data listener is attached.
     */
    private void sendData(HashMap<String, Object> data) {
        if (dataSink != null) {
            ((Activity) context).runOnUiThread(() -> {
                EventChannel.EventSink sink = dataSink;
                if (sink != null) {
                    sink.success(data);
                }
            });
        }
    }

    /**
     * Returns a map that always holds connected; on success it also holds device_name, chip_type
     * and is_035, and on failure it holds error.
     */
    private synchronized HashMap<String, Object> connect() {
        HashMap<String, Object> result = new HashMap<>();

        // 如果设备已打开，先断开
        if (isDeviceOpen) {
            log("★★ 设备已打开，先断开再重连 ★★");
            disconnect();
        }

        log("★★ connect() START ★★");

        try {
            log("等待库初始化... isLibraryInitialized=" + isLibraryInitialized);
            // The boolean from await is not used; after a timeout the flag check below decides, so
            // a library that finished init late still counts.
            initLatch.await(10, TimeUnit.SECONDS);

            // 验证库是否真的初始化成功
            if (!isLibraryInitialized) {
                result.put("connected", false);
                result.put("error", "库初始化失败");
                log("★★ 库初始化失败，连接中止 ★★");
                return result;
            }
            log("库初始化检查完成");
        } catch (InterruptedException e) {
            result.put("connected", false);
            result.put("error", "初始化被中断");
            log("★★ 初始化被中断 ★★");
            return result;
        }

        // Check USB devices
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The listing is only logged; which device to open is left to the library.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        log("USB 设备数量: " + deviceList.size());
        for (UsbDevice device : deviceList.values()) {
            log("USB设备 VID=" + Integer.toHexString(device.getVendorId()) +
                    " PID=" + Integer.toHexString(device.getProductId()));
        }

        try {
            // 使用 2000ms 超时，最多重试 5 次
            log("正在打开设备（CH9347 / 035-USBPB 由库自动识别）...");
            int maxRetries = 5;
            // Single-element arrays let the callback lambda write results that the loop reads
            // after the latch.
            boolean[] success = {false};
            String[] deviceName = {""};
            int retryCount = 0;
            // At most 5 attempts, each waiting up to 4 s for the callback with a 1 s pause after
            // each of the first four failures, so five failed attempts take about 5×4 + 4×1 = 24
            // s.
            while (!success[0] && retryCount < maxRetries) {
                success[0] = false;
                // Created fresh per attempt so each wait only counts the callback of its own open
                // call.
                CountDownLatch connectLatch = new CountDownLatch(1);
                try {
                    CH9347DeviceManager.getInstance().CH9347OpenDevice(2000, (opened, name) -> {
                        log("CH9347OpenDevice 回调: result=" + opened + ", name=" + name);
                        success[0] = opened;
                        deviceName[0] = name;
                        connectLatch.countDown();
                    });
                } catch (CH9347Exception e) {
                    // A CH9347Exception from the open call itself ends all retries at once instead
                    // of counting as a failed attempt.
                    log("CH9347OpenDevice 未查找到可用通道，退出重试: " + e.getMessage());
                    break;
                }
                // On timeout this returns false and success stays false, so a missing callback
                // counts as a failed attempt.
                boolean latchResult = connectLatch.await(4, TimeUnit.SECONDS);
                log("等待回调完成, success=" + success[0] + ", waitResult=" + latchResult);

                if (!success[0]) {
                    retryCount++;
                    if (retryCount < maxRetries) {
                        log("CH9347OpenDevice 失败，" + retryCount + "/" + maxRetries + "，1秒后重试...");
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                            // Restores the interrupt flag and stops retrying; success is still
                            // false, so the failure branch below runs.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    } else {
                        log("CH9347OpenDevice 重试次数用完，退出");
                    }
                }
            }
            log("CH9347OpenDevice 重试结束, success=" + success[0] + ", retryCount=" + retryCount);

            if (success[0]) {
                isDeviceOpen = true;
                log("设备打开成功，设置回调...");

                // 获取当前芯片类型，失败时忽略后继续
                currentChipType = -1;
                try {
                    currentChipType = CH9347DeviceManager.getInstance().CH9347GetCurrChipType();
                    log("当前芯片类型: 0x" + Integer.toHexString(currentChipType) + 
                        (currentChipType == CHIP_TYPE_USBPB ? " (USBPB/035)" : " (CH9347)"));
                } catch (CH9347Exception e) {
                    // 忽略，currentChipType 保持 -1
                    log("获取芯片类型失败(USB 通道不支持): " + e.getMessage());
                }

                // True only when the query returned 0x10; a failed query (-1) is treated as not
                // 035, so the baud rate is still set.
                boolean is035 = (currentChipType == CHIP_TYPE_USBPB);

                // 设备断开事件监听
                try {
                    // Runs when the library reports the device closed; it clears the same state as
                    // disconnect and emits the same device_close event.
                    CH9347DeviceManager.getInstance().CH9347RegisterDeviceEventListener((reason) -> {
                        log("★★ 设备断开事件: " + reason + " ★★");
                        isDeviceOpen = false;
                        currentChipType = -1;
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("event", "device_close");
                        sendData(data);
                    });
                } catch (CH9347Exception e) {
                    log("注册设备事件监听失败，忽略: " + e.getMessage());
                }

                // 注册数据回调
                CH9347DeviceManager.getInstance().CH9347RegisterReadDataCallback(
                        this::handleReadData
                );
                // Registering the read callback is not wrapped in its own try, so if it throws,
                // the outer catch reports connected false and clears the state.
                log("★★ 注册数据回调成功 ★★");

                // 035 设备：跳过波特率设置
                if (!is035) {
                    try {
                        CH9347DeviceManager.getInstance().CH9347SetBaudRate(115200);
                        log("设置波特率 115200");
                    } catch (CH9347Exception e) {
                        // 设置失败时忽略后继续
                        log("设置波特率失败，忽略: " + e.getMessage());
                    }
                } else {
                    log("035 设备，跳过波特率设置");
                }

                result.put("connected", true);
                result.put("device_name", deviceName[0]);
                result.put("chip_type", currentChipType);
                result.put("is_035", is035);
                log("★★ 设备已打开: " + deviceName[0] + " ★★");
            } else {
                result.put("connected", false);
                result.put("error", "打开设备失败");
                log("★★ 打开设备失败 ★★");
                isDeviceOpen = false;
                currentChipType = -1;
            }
        } catch (Exception e) {
            // Also catches an InterruptedException from the per-attempt latch wait and any
            // exception from registering the read callback.
            result.put("connected", false);
            result.put("error", e.getMessage());
            isDeviceOpen = false;
            currentChipType = -1;
            log("★★ 连接异常: " + e.getMessage() + " ★★");
        }

        log("★★ connect() END, connected=" + result.get("connected") + " ★★");
        return result;
    }

    /**
     * Flags are cleared before closing, so they stay reset even if CH9347CloseDevice throws;
     * device_close is sent only when close returns normally.
     */
    private Object disconnect() {
        try {
            isDeviceOpen = false;
            currentChipType = -1;
            CH9347DeviceManager.getInstance().CH9347CloseDevice();
            log("设备已关闭");

            // 发送 device_close 事件到 Flutter
            HashMap<String, Object> data = new HashMap<>();
            data.put("event", "device_close");
            sendData(data);

            return true;
        } catch (Exception e) {
            log("关闭异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies the first len bytes as unsigned values, so a received 0xA5 (signed −91) becomes 165;
     * the list is sent undecoded under raw_data.
     */
    private void handleReadData(byte[] data, int len) {
        log("★★ handleReadData 被调用: length=" + len + " ★★");
        if (data != null && len > 0) {
            ArrayList<Integer> rawData = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                rawData.add(data[i] & 0xFF);
            }
            log("★★ 接收原始数据: " + rawData.size() + " 字节 ★★");
            log("数据内容: " + rawData.toString());

            // 只抛出原始数据，不进行任何解析和转码
            HashMap<String, Object> packetData = new HashMap<>();
            packetData.put("raw_data", rawData);
            sendData(packetData);
        } else {
            log("handleReadData: 数据为空或长度<=0");
        }
    }

    /**
     * Reconnects when needed and returns a status string; received data arrives only through
     * handleReadData, never from this call.
     */
    private synchronized Object pollOnce() {
        if (!isDeviceOpen) {
            // Safe to unbox because every return path of connect puts a Boolean under connected.
            if (!(Boolean) connect().get("connected")) {
                return "设备未连接";
            }
        }
        // 数据通过读回调推送，此处不主动读取
        return " polling";
    }

    private Object sendTimestamp() {
        log("[PowerAndroid] sendTimestamp() 被调用");
        if (!isDeviceOpen) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", "设备未连接");
            log("[PowerAndroid] sendTimestamp: 设备未连接");
            return result;
        }

        // The open check above is made before taking the lock.
        usbLock.lock();
        try {
            // 生成 Unix 时间戳（秒级）
            long timestamp = System.currentTimeMillis() / 1000;
            
            // 构造协议包: A5 5A 10 04 [4字节时间戳小端序]
            byte[] packet = new byte[8];
            packet[0] = (byte) 0xA5;  // 帧头
            packet[1] = (byte) 0x5A;  // 帧头
            packet[2] = (byte) 0x10;  // 命令
            packet[3] = (byte) 0x04;  // 长度
            // Keeps only the low 32 bits of the seconds value in little-endian order: a timestamp
            // of 0x12345678 gives bytes 78 56 34 12 at positions 4 to 7.
            packet[4] = (byte) (timestamp & 0xFF);          // 小端序低字节
            packet[5] = (byte) ((timestamp >> 8) & 0xFF);
            packet[6] = (byte) ((timestamp >> 16) & 0xFF);
            packet[7] = (byte) ((timestamp >> 24) & 0xFF);  // 小端序高字节

            log("[PowerAndroid] 发送时间戳: " + timestamp + ", 协议包: " + bytesToHex(packet));
            // Any exception from the write is turned into success false with the exception
            // message, and the lock is released in finally.
            CH9347DeviceManager.getInstance().CH9347WriteDataToDevice(packet, packet.length);
            log("[PowerAndroid] CH9347WriteDataToDevice 调用完成");

            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("timestamp", timestamp);
            log("[PowerAndroid] 时间戳发送成功: " + timestamp);
            return result;
        } catch (Exception e) {
            log("[PowerAndroid] 时间戳发送失败: " + e.getMessage());
            HashMap<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", e.getMessage());
            return result;
        } finally {
            usbLock.unlock();
        }
    }

    /**
     * 字节数组转十六进制字符串（调试用）
     */
    private String bytesToHex(byte[] bytes) {
        // Each byte becomes two upper-case hex digits plus a space, and trim removes the last one:
        // {0xA5, 0x5A} gives "A5 5A", and an empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    /**
     * Returns a string when not connected, true on success or on a 035 chip, a failure string when
     * the library throws, and false when args is not a HashMap.
     */
    private Object setBaudRate(Object args) {
        if (!isDeviceOpen) return "设备未连接";

        if (args != null && args instanceof HashMap) {
            HashMap<?, ?> map = (HashMap<?, ?>) args;
            // A missing or non-numeric baud_rate falls back to 115200.
            int baudRate = getIntValue(map, "baud_rate", 115200);
            
            // 035 设备不支持设置波特率
            if (currentChipType == CHIP_TYPE_USBPB) {
                log("035 设备不支持设置波特率，已忽略: " + baudRate);
                return true;
            }
            
            usbLock.lock();
            try {
                CH9347DeviceManager.getInstance().CH9347SetBaudRate(baudRate);
                log("波特率已设置: " + baudRate);
                return true;
            } catch (Exception e) {
                log("设置波特率失败: " + e.getMessage());
                return "失败: " + e.getMessage();
            } finally {
                usbLock.unlock();
            }
        }
        return false;
    }

    private Object sendUsbProductionCycleCount(Object args) {
        log("[PowerAndroid] sendUsbProductionCycleCount() 被调用");
        if (!isDeviceOpen) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", "设备未连接");
            log("[PowerAndroid] sendUsbProductionCycleCount: 设备未连接");
            return result;
        }

        if (args == null || !(args instanceof HashMap)) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", "参数错误");
            return result;
        }

        HashMap<?, ?> map = (HashMap<?, ?>) args;
        // A missing or non-numeric cycle_count becomes 0, so a six-byte packet ending in 00 00 is
        // still sent.
        int cycleCount = getIntValue(map, "cycle_count", 0);

        usbLock.lock();
        try {
            // 16位循环次数，小端序：低字节在前，高字节在后
            // cycleCount = 100 → low=0x64, high=0x00 → 包: A5 5A 11 02 64 00
            byte lowByte = (byte) (cycleCount & 0xFF);
            // Only the low 16 bits are sent: 300 gives low 0x2C and high 0x01, and 65536 wraps to
            // 00 00.
            byte highByte = (byte) ((cycleCount >> 8) & 0xFF);

            // 命令: A5 5A 11 02 <低字节> <高字节>
            byte[] packet = new byte[]{(byte) 0xA5, (byte) 0x5A, (byte) 0x11, (byte) 0x02, lowByte, highByte};

            log("[PowerAndroid] 发送USB生产模式循环次数: " + cycleCount + ", 协议包: " + bytesToHex(packet));
            CH9347DeviceManager.getInstance().CH9347WriteDataToDevice(packet, packet.length);
            log("[PowerAndroid] CH9347WriteDataToDevice 调用完成");
            
            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            log("[PowerAndroid] USB生产模式循环次数发送成功: " + cycleCount);
            return result;
        } catch (Exception e) {
            log("[PowerAndroid] USB生产模式循环次数发送失败: " + e.getMessage());
            HashMap<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", e.getMessage());
            return result;
        } finally {
            usbLock.unlock();
        }
    }

    /**
     * Accepts any Number and truncates it through intValue, so 9600.7 becomes 9600; a missing key
     * or a value of another type yields the default.
     */
    private int getIntValue(HashMap<?, ?> map, String key, int defaultValue) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return defaultValue;
    }

    /**
     * Closes the device only when it is marked open, then de-initializes the library;
     * isDeviceOpen, currentChipType and the static init flag keep their values.
     */
    public void dispose() {
        try {
            if (isDeviceOpen) {
                CH9347DeviceManager.getInstance().CH9347CloseDevice();
            }
            CH9347DeviceManager.getInstance().CH9347LibDeInit();
            log("Plugin disposed");
        } catch (Exception e) {
            log("Dispose error: " + e.getMessage());
        }
    }
}
