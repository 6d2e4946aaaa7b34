/*
 * Lets Flutter code talk to a USB HID board through a method channel, with a log event channel
 * alongside it. init registers both channels. Every call runs on a new thread and replies
 * through its result. connect and autoConnect find the device, get permission, claim
 * its HID interface, and store the connection and endpoints in shared fields that every later
 * command reads. Commands build zero-padded 64-byte reports with a command code in byte 0, send
 * them over interrupt OUT or a SET_REPORT control transfer, and read or discard replies from the
 * IN endpoint; usbLock keeps device commands from overlapping. The parse helpers turn
 * little-endian report bytes into maps.
 */
package com.bridedex.torras;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

// ═══════════════════════════════════════════════════════════════════════════════
// UsbHidPlugin.java — Android USB HID 方案
//
// 通信协议：全部使用 64 字节 USB HID Report
//   - 主机 → 板：控制指令（命令码 + 寄存器地址 + 数据，不足补 0x00）
//   - 板 → 主机：标准遥测 或 异常日志
//
// MethodChannel 接口：
//   connect()             → { connected, device_info } 或 { connected, error }
//   disconnect()          → bool
//   pollOnceHid()         → List<int>（读到的原始字节）或错误字符串
//   writeEngineeringData(params: {cur_year,cur_month,cur_day,
//                         prod_year,prod_month,prod_day,cycle_count}) → {success}
//   fastChargeActivate()  → bool
//   sendTimestamp()       → { success, bytes, timestamp }
// ═══════════════════════════════════════════════════════════════════════════════

public class UsbHidPlugin {

    /**
     * The Dart side must use exactly these channel names; the log channel name is the method
     * channel name plus "/logs".
     */
    private static final String CHANNEL_NAME = "com.example.cdcacm";
    private static final String LOG_CHANNEL_NAME = CHANNEL_NAME + "/logs";

    // 目标设备 VID/PID
    private static final int TARGET_VID = 0xFFFF;
    /**
     * pickHidDevice requires both the vendor and product id to match exactly; a device that
     * matches only one of them is skipped.
     */
    private static final int TARGET_PID = 0xFFFF;

    // HID Report 长度
    private static final int    REPORT_LENGTH = 64;

    // ── HID 命令码 ────────────────────────────────────────────────────────────────
    private static final byte   CMD_READ_STATUS          = (byte) 0x01;
    /**
     * Report layout for this command is [code][register][length][data...], built by writeRegister
     * and sendTimestamp.
     */
    private static final byte   CMD_WRITE_REGISTER        = (byte) 0x0C;
    /**
     * Sent alone: byte 0 is this code and the other 63 bytes stay zero.
     */
    private static final byte   CMD_FAST_CHARGE_ACTIVATE  = (byte) 0x10;


    // ── 工程模式 ──────────────────────────────────────────────────────────────────
    private static final byte   ENGINEERING_MODE_KEY      = (byte) 0xA5;

    // ── 寄存器 ────────────────────────────────────────────────────────────────────
    private static final byte   REG_WORK_MODE             = (byte) 0x50;
    private static final byte   REG_ENG_CURRENT_DATE      = (byte) 0x60;
    private static final byte   REG_ENG_PRODUCTION_DATE   = (byte) 0x70;
    private static final byte   REG_ENG_CYCLE_CHG_COUNT   = (byte) 0x80;
    // 时间同步
    private static final byte   REG_SET_TIMESTAMP         = (byte) 0x90;

    // ── 实例变量 ──────────────────────────────────────────────────────────────────
    private  UsbDeviceConnection usbConn = null;
    /**
     * These four fields are set together by connect or autoConnect, and only after the interface
     * is claimed. disconnect clears all four together. A null usbConn is how every command detects
     * that no device is connected.
     */
    private  UsbInterface        hidIntf = null;
    /**
     * The interrupt IN endpoint. pollOnceHid reads replies from it, and drainInEndpoint discards
     * replies from it.
     */
    private  UsbEndpoint         inEp    = null;
    /**
     * When this is null, sendHidReport skips the UsbRequest path and goes straight to the control
     * transfer.
     */
    private  UsbEndpoint         outEp   = null;  // OUT端点（为空时改用 SET_REPORT 控制传输）
    /**
     * Set by the log channel's onListen and cleared by its onCancel; while it is null, log drops
     * messages.
     */
    private  EventChannel.EventSink logSink;

    // ── Log 管理 ──────────────────────────────────────────────────────────────────
    private void log(String message) {
        // Posts to the UI thread because a Flutter event sink is used from the main thread. The
        // cast means context must be an Activity whenever a listener is attached.
        if (logSink != null) {
            ((Activity) context).runOnUiThread(() -> {
                // The sink is read again inside the runnable because onCancel may clear it between
                // the outer check and the moment the runnable runs.
                EventChannel.EventSink sink = logSink;
                if (sink != null) {
                    // Each entry gets a prefix with the epoch time in milliseconds, e.g.
                    // "[1700000000000] 已断开".
                    sink.success("[" + System.currentTimeMillis() + "] " + message);
                }
            });
        }
    }

    /**
     * The same action string is used for the permission PendingIntent and for the receiver's
     * IntentFilter, so both must stay identical.
     */
    private static final String PERMISSION_ACTION =
            "com.bridedex.torras.USB_PERMISSION";
    /**
     * pollOnceHid uses tryLock and returns "设备忙" at once if the lock is held. The write,
     * fast-charge and timestamp commands call lock() and wait for it.
     */
    private final ReentrantLock usbLock = new ReentrantLock();

    // ── 构造与初始化 ──────────────────────────────────────────────────────────────
    private final Context context;
    /**
     * Stored for system services, broadcast registration and, in log, as an Activity for
     * runOnUiThread.
     */
    public UsbHidPlugin(Context context) {
        this.context = context;
    }

    /**
     * Must run before Dart makes any call. The closing log line is usually dropped, because no
     * listener can be attached yet.
     */
    public void init(BinaryMessenger messenger) {
        new EventChannel(messenger, LOG_CHANNEL_NAME).setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink sink) {
                        logSink = sink;
                    }
                    @Override
                    public void onCancel(Object arguments) {
                        logSink = null;
                    }
                });
        new MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler(
                (call, result) -> {
                    switch (call.method) {
                        case "connect":
                            // connect may block up to five seconds waiting for the permission
                            // dialog, so it runs on its own thread instead of the channel's
                            // calling thread.
                            new Thread(() -> result.success(connect())).start();
                            break;
                        case "disconnect":
                            // disconnect waits for a running command to release usbLock, so it
                            // runs on its own thread too; it always answers true, even if
                            // releasing or closing the device threw.
                            new Thread(() -> {
                                disconnect();
                                result.success(true);
                            }).start();
                            break;
                        case "pollOnceHid":
                            // pollOnceHid can block in requestWait until the device answers, so it
                            // must not run on the calling thread.
                            new Thread(() -> result.success(pollOnceHid())).start();
                            break;
                        case "writeEngineeringData":
                            new Thread(() -> {
                                // The argument object is passed through unchecked;
                                // writeEngineeringData itself rejects anything that is not a
                                // HashMap.
                                result.success(writeEngineeringData(call.arguments()));
                            }).start();
                            break;
                        case "fastChargeActivate":
                            new Thread(() -> result.success(fastChargeActivate())).start();
                            break;
                        case "sendTimestamp":
                            new Thread(() -> result.success(sendTimestamp())).start();
                            break;
                        default:
                            // Unknown method names are reported to Dart as not implemented rather
                            // than as an error value.
                            result.notImplemented();
                    }
                });
        log("UsbHidPlugin initialized");
    }


    private UsbManager getUsbManager() {
        // Fetched again on each call; no manager reference is cached.
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // connect()  →  { connected: bool, device_info: string, error: string }
    // ══════════════════════════════════════════════════════════════════════════════
    private HashMap<String, Object> connect() {
        // Every return path puts a "connected" flag in this map. Failures add "error" and success
        // adds "device_info".
        HashMap<String, Object> resp = new HashMap<>();
        try {
            log("开始连接");

            UsbManager mgr = getUsbManager();
            // Returns null when no attached device has the target ids together with an HID
            // interface that has an interrupt IN endpoint.
            UsbDevice device = pickHidDevice(mgr);
            if (device == null) {
                resp.put("connected", false);
                resp.put("error", "未找到HID设备");
                return resp;
            }

            log("找到设备: VID=" + device.getVendorId() + " PID=" + device.getProductId());

            // 检查权限（静默路径：已有权限直接打开）
            if (!mgr.hasPermission(device)) {
                // 未有权限 → 请求权限（阻塞等待回调，最多5秒）
                if (!requestPermission(mgr, device)) {
                    // The permission request blocks this worker thread until the user grants
                    // access or five seconds pass.
                    resp.put("connected", false);
                    resp.put("error", "USB权限未授予");
                    return resp;
                }
            }

            // A connection already held is released first, so it is not left open and claimed.
            if (usbConn != null) disconnect();
            // 打开设备连接
            UsbDeviceConnection conn = mgr.openDevice(device);
            // openDevice returns null when the device cannot be opened. Nothing else is held yet,
            // so there is nothing to close.
            if (conn == null) {
                resp.put("connected", false);
                resp.put("error", "打开设备失败");
                return resp;
            }

            // 查找 HID 接口与端点
            UsbInterface foundIntf = null;
            UsbEndpoint  foundEp   = null;
            UsbEndpoint  foundOutEp = null;
            // Checks interfaces in order and stops after the first HID interface that yields an
            // interrupt IN endpoint. OUT endpoints are recorded along the way.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                    // 找 Interrupt IN/OUT 端点
                    for (int j = 0; j < intf.getEndpointCount(); j++) {
                        UsbEndpoint ep = intf.getEndpoint(j);
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            // If an interface has several interrupt IN endpoints, the last one
                            // found is kept.
                            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                foundIntf = intf;
                                foundEp   = ep;
                            }
                            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                foundOutEp = ep;
                            }
                        }
                    }
                    if (foundEp != null) break;
                }
            }

            // The connection is closed on this failure path and the next one, so a failed attempt
            // leaves no open handle behind.
            if (foundIntf == null || foundEp == null) {
                conn.close();
                resp.put("connected", false);
                resp.put("error", "未找到HID端点");
                return resp;
            }

            // The force flag set to true lets Android detach a kernel driver that already holds
            // the interface.
            boolean claimed = conn.claimInterface(foundIntf, true);
            if (!claimed) {
                conn.close();
                resp.put("connected", false);
                resp.put("error", "声明接口失败");
                return resp;
            }

            // Because the fields are assigned only after a successful claim, a non-null usbConn
            // always comes with a claimed interface.
            usbConn = conn;
            hidIntf = foundIntf;
            inEp    = foundEp;
            outEp   = foundOutEp;  // 可能为 null（某些设备没有 OUT 端点）

            resp.put("connected", true);
            // The vendor id is shown as four uppercase hex digits, e.g. vendor 6699 gives
            // "VID=0x1A2B".
            resp.put("device_info", device.getDeviceName() + " VID=0x"
                    + String.format("%04X", device.getVendorId()));
            log("连接成功");

        } catch (Throwable e) {
            // Throwable is caught as well, so runtime errors also come back as a map. The error
            // text may be null if the exception has no message.
            resp.put("connected", false);
            resp.put("error", e.getMessage());
            log("连接异常: " + e.getMessage());
        }
        return resp;
    }

    // ── disconnect() ─────────────────────────────────────────────────────────────
    private void disconnect() {
        // The interface is released before the connection is closed. Exceptions are swallowed so
        // the fields below are always reset. usbLock keeps a running command off the connection
        // while it is closed.
        usbLock.lock();
        try {
            if (hidIntf != null && usbConn != null) {
                usbConn.releaseInterface(hidIntf);
            }
            if (usbConn != null) usbConn.close();
        } catch (Exception ignored) {}
        // Clearing usbConn makes the next pollOnceHid go through autoConnect, and makes the other
        // commands report that no device is connected.
        usbConn = null;
        hidIntf = null;
        inEp    = null;
        outEp   = null;
        usbLock.unlock();
        log("已断开");
    }

    // ── 设备选择 ──────────────────────────────────────────────────────────────────
    private UsbDevice pickHidDevice(UsbManager mgr) {
        // Returns the first match in the device map's iteration order. When several identical
        // boards are attached, which one is picked is not fixed by this code.
        for (UsbDevice d : mgr.getDeviceList().values()) {
            if (d.getVendorId() == TARGET_VID && d.getProductId() == TARGET_PID) {
            // 检查是否有 HID 接口
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                    // 确认有 IN 端点
                    UsbInterface intf = d.getInterface(i);
                    for (int j = 0; j < intf.getEndpointCount(); j++) {
                        UsbEndpoint ep = intf.getEndpoint(j);
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                                && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            return d;
                        }
                    }
                }
            }
            }
        }
        return null;
    }

    // ── 权限请求（阻塞等待回调）──────────────────────────────────────────────────
    private boolean requestPermission(UsbManager mgr, UsbDevice device) {
        // A count of one: a single grant broadcast ends the wait.
        CountDownLatch latch = new CountDownLatch(1);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                // 仅在授权时提前结束等待，拒绝时等到超时
                if (intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    latch.countDown();
                }
            }
        };
        // The receiver is registered before the request is made, so a fast reply cannot arrive
        // before anything is listening.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver,
                    new IntentFilter(PERMISSION_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver,
                    new IntentFilter(PERMISSION_ACTION));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        // FLAG_MUTABLE lets the system add the grant extra; a mutable PendingIntent needs an
        // explicit intent, hence the package.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(PERMISSION_ACTION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mgr.requestPermission(device, pi);
        // Interruption and timeout are both ignored; the outcome is decided by the hasPermission
        // check below.
        try { latch.await(5, TimeUnit.SECONDS); }
        catch (Exception ignored) {}
        // Unregistering is wrapped in a try, so a failure here cannot hide the permission result.
        try { context.unregisterReceiver(receiver); } catch (Exception ignored) {}
        // The real permission state is returned, so a grant that arrives just after the timeout
        // still counts if the system has already recorded it.
        return mgr.hasPermission(device);
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // pollOnceHid()
    // 发送 CMD_READ_STATUS 触发，再读 HID IN 端点
    // ══════════════════════════════════════════════════════════════════════════════
    private Object pollOnceHid() {
        // When disconnected, autoConnect reconnects and then calls this method again, so one poll
        // both reconnects and reads. Success returns List<Integer>; every other outcome is a
        // String.
        if (usbConn == null) {
            // Reconnecting holds usbLock, so overlapping polls open and claim the device once.
            if (!usbLock.tryLock()) return "设备忙";
            try { return usbConn == null ? autoConnect() : pollOnceHid(); } finally { usbLock.unlock(); }
        }
        if (inEp == null) return "无IN端点";
        // The lock is taken only after the early returns, so the finally unlock below always runs
        // with the lock held.
        if (!usbLock.tryLock()) return "设备忙";

        try {
            byte[] buf = new byte[REPORT_LENGTH];
            // The status request is byte 0 followed by 63 zero bytes.
            buf[0] = CMD_READ_STATUS;
            if (!sendHidReport(usbConn, buf)) {
                // A failed send drops the connection, so the next poll rebuilds it through
                // autoConnect.
                disconnect();
                return "发送失败";
            }

            byte[] raw = readHidReport(usbConn, inEp);
            if (raw == null || raw.length == 0) return "无数据";

            // 返回原始字节串
            List<Integer> result = new ArrayList<>();
            // Each byte is masked to 0..255 for Dart, e.g. byte -1 becomes 255 and byte 0x7F stays
            // 127.
            for (byte b : raw) result.add(b & 0xFF);
            return result;

        } catch (Throwable e) {
            log("轮询异常: " + e.getMessage());
            disconnect();
            return "错误: " + e.getMessage();
        } finally {
            usbLock.unlock();
        }
    }

    // ── 自动重连（断开后重新打开并轮询）────────────────────────────────────────────
    private Object autoConnect() {
        // Uses the same discovery and claim steps as connect, but failures come back as plain
        // strings, which pollOnceHid returns to Dart unchanged.
        try {
            UsbManager mgr = getUsbManager();
            UsbDevice device = pickHidDevice(mgr);
            if (device == null) return "未找到HID设备";
            if (!mgr.hasPermission(device)) {
                if (!requestPermission(mgr, device)) return "权限未授予";
            }
            UsbDeviceConnection conn = mgr.openDevice(device);
            if (conn == null) return "打开设备失败";
            UsbInterface foundIntf = null;
            UsbEndpoint  foundEp   = null;
            UsbEndpoint  foundOutEp = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                    for (int j = 0; j < intf.getEndpointCount(); j++) {
                        UsbEndpoint ep = intf.getEndpoint(j);
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            if (ep.getDirection() == UsbConstants.USB_DIR_IN)  foundEp = ep;
                            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) foundOutEp = ep;
                        }
                    }
                    // Here the interface is recorded only together with its IN endpoint, once one
                    // is found.
                    if (foundEp != null) { foundIntf = intf; break; }
                }
            }
            if (foundIntf == null || foundEp == null) {
                conn.close(); return "未找到HID端点";
            }
            if (!conn.claimInterface(foundIntf, true)) {
                conn.close(); return "声明接口失败";
            }
            usbConn = conn; hidIntf = foundIntf; inEp = foundEp; outEp = foundOutEp;
            // The fields are set now, so this call takes the normal polling path instead of
            // reconnecting again.
            return pollOnceHid();  // 连接成功后重新轮询
        } catch (Exception e) {
            // Only Exception is caught here, unlike connect, which catches Throwable.
            return "自动连接失败: " + e.getMessage();
        }
    }

    // ── USB HID 低层通信 ──────────────────────────────────────────────────────────

    private boolean sendHidReport(UsbDeviceConnection conn, byte[] data) {
        // rc stays -1 unless a transfer succeeds. The method returns true only when a transfer
        // succeeded.
        int rc = -1;

        // 优先使用 OUT 端点（UsbRequest — 真正的 interrupt OUT 传输）
        if (outEp != null) {
            try {
                // This is an interrupt OUT transfer through UsbRequest. If initialize returns
                // false, the code falls through to the control transfer.
                UsbRequest req = new UsbRequest();
                if (req.initialize(conn, outEp)) {
                    int epMaxPkt = outEp.getMaxPacketSize();
                    byte[] padded = new byte[epMaxPkt];
                    // The report is fitted to the endpoint's packet size. With 64 the whole report
                    // is sent; with 32 only bytes 0..31 go out; with a larger size the rest is
                    // zero-filled.
                    System.arraycopy(data, 0, padded, 0, Math.min(data.length, epMaxPkt));
                    ByteBuffer buf = ByteBuffer.allocate(epMaxPkt);
                    buf.put(padded);
                    // flip sets the limit to the bytes written, so queue sends the full packet.
                    buf.flip();
                    req.queue(buf, buf.capacity());
                    // requestWait returns whichever request on this connection completes next. The
                    // send counts as done only if that request is this one.
                    UsbRequest done = conn.requestWait();
                    rc = (done == req) ? 0 : -1;
                    try { req.close(); } catch (Exception ignored) {}
                    // Once a request has been queued, the result is final and the control-transfer
                    // fallback is not tried.
                    return rc >= 0;
                }
            } catch (Exception e) {
                // An exception on the interrupt path falls through to the SET_REPORT attempt
                // below.
                log("UsbRequest failed: " + e.getMessage());
            }
        }

        // Fallback: SET_REPORT 控制传输（无 OUT 端点或 UsbRequest 不可用时）
        if (hidIntf == null) return false;
        // bmRequestType 0x21 means host-to-device, class request, interface recipient. SET_REPORT
        // is the HID class request 0x09.
        final int HID_REQUEST_TYPE_OUT = 0x21;
        final int SET_REPORT           = 0x09;
        // wValue carries the report type Output (2) in the high byte and report ID 0 in the low
        // byte.
        final int REPORT_TYPE_OUTPUT   = 0x0200;
        // wIndex is the claimed interface number, so the report goes to the HID interface itself.
        int ifaceIdx = hidIntf.getId();
        // Times out after 300 ms. controlTransfer returns the number of bytes sent, or a negative
        // value on failure.
        rc = conn.controlTransfer(HID_REQUEST_TYPE_OUT, SET_REPORT,
                REPORT_TYPE_OUTPUT, ifaceIdx, data, data.length, 300);
        return rc > 0;
    }

    /**
     * Returns the received bytes, or null when both read methods get nothing.
     */
    private byte[] readHidReport(UsbDeviceConnection conn, UsbEndpoint ep) {
        // 方法1：UsbRequest（Android 原生首选）
        UsbRequest req = new UsbRequest();
        // If the request cannot be initialized, the method returns null without trying the
        // bulkTransfer fallback.
        if (!req.initialize(conn, ep)) return null;
        try {
            ByteBuffer buf = ByteBuffer.allocate(ep.getMaxPacketSize());
            req.queue(buf, buf.capacity());
            // Waits up to 500 ms for some request on the connection to complete (Android 8+; older
            // releases have no timed wait); a timeout throws and goes to the fallback below.
            UsbRequest returned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? conn.requestWait(500) : conn.requestWait(); // 阻塞等待
            if (returned == req) {
                // The data length comes from the buffer position after completion; flip turns it
                // into the number of remaining bytes.
                buf.flip();
                byte[] data = new byte[buf.remaining()];
                buf.get(data);
                return data;
            }
        } catch (Exception e) {
            log("HID读取异常: " + e.getMessage());
        } finally {
            // The request is cancelled and closed before any fallback read, so the next read does
            // not compete with it.
            try { req.cancel(); } catch (Exception ignored) {}
            try { req.close();  } catch (Exception ignored) {}
        }
        // 方法2：bulkTransfer 回退
        int epMax = ep.getMaxPacketSize();
        byte[] trial = new byte[epMax];
        // Reached when requestWait returned another request or threw. Reads once with a 500 ms
        // timeout and keeps only the rc bytes actually received.
        int rc = conn.bulkTransfer(ep, trial, trial.length, 500);
        if (rc > 0) {
            byte[] r = new byte[rc];
            System.arraycopy(trial, 0, r, 0, rc);
            return r;
        }
        return null;
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // 协议解析
    // ══════════════════════════════════════════════════════════════════════════════

    @SuppressWarnings("unused")
    private Object parseResponse(byte[] data) {
        // Only full 64-byte reports are decoded; a shorter one returns a message, e.g. "数据不完整:
        // 32字节".
        if (data.length < REPORT_LENGTH) {
            return "数据不完整: " + data.length + "字节";
        }

        // ── 判断是新协议遥测/日志还是旧协议遥测 ──────────────────────────────────
        // 新协议包头：[0x05][0xA5][0x5A (MAGIC)]，消息类型位于偏移4
        // 旧协议：无 MAGIC
        boolean isNewProtocol = (data[0] == (byte)0x05)
                && (data[1] == (byte)0xA5)
                && (data[2] == (byte)0x5A);

        if (isNewProtocol) {
            // Byte 4 selects the message type; 0x01 and 0x02 are decoded and any other value comes
            // back as a hex message.
            int msgType = data[4] & 0xFF;
            int off = 9;   // 头 9 字节后是数据
            switch (msgType) {
                case 0x01: return parseNewTelemetry(data, off);
                case 0x02: return parseExceptionLogs(data, off);
                default:   return "未知消息类型: 0x" + String.format("%02X", msgType);
            }
        } else {
            return parseOldTelemetry(data);
        }
    }

    // ── 新协议遥测解析
    private HashMap<String, Object> parseNewTelemetry(byte[] d, int off) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("type",            1);
        // Offsets are relative to off, which is 9, so SOC is byte 9 and capacity is bytes 10..13.
        m.put("soc_pct",         d[off]      & 0xFF);
        m.put("capacity_mAh",    getU32LE(d, off + 1));
        // Voltage is stored in hundredths of a volt, e.g. raw 1234 gives 12.34. Current is stored
        // in units of 10 mA, e.g. raw -150 gives -1500.
        m.put("voltage_V",       getU16LE(d, off + 5)  / 100.0);
        m.put("current_mA",      getI16LE(d, off + 7)  * 10);
        // Power is signed tenths of a watt, e.g. raw -25 gives -2.5.
        m.put("power_W",         getI16LE(d, off + 9)  / 10.0);
        m.put("charge_state",    d[off + 11] & 0xFF);
        m.put("cycle_count",     getU16LE(d, off + 12));
        // 温度自适应：0 < 值 < 100 视作整数摄氏度，否则按 0.1℃ 单位换算
        int batMilli = getI16LE(d, off + 14);
        // Raw 25 gives Integer 25, raw 253 gives Double 25.3, raw 0 gives 0.0 and raw -50 gives
        // -5.0. The map value may therefore be an Integer or a Double.
        m.put("bat_temp_C",      (batMilli > 0 && batMilli < 100) ? batMilli : batMilli / 10.0);
        int brdMilli = getI16LE(d, off + 16);
        m.put("board_temp_C",    (brdMilli > 0 && brdMilli < 100) ? brdMilli : brdMilli / 10.0);
        m.put("cell_count",      d[off + 18] & 0xFF);
        m.put("cell1_V",         getU16LE(d, off + 19) / 100.0);
        m.put("cell2_V",         getU16LE(d, off + 21) / 100.0);
        // This layout carries only two cell voltages, so cells 3 and 4 are fixed at 0.0 to keep
        // the same keys as the old layout.
        m.put("cell3_V",         0.0);
        m.put("cell4_V",         0.0);
        m.put("r_internal_mOhm", getU16LE(d, off + 23));
        // Integer division drops the fraction, e.g. raw 9876 gives 98.
        m.put("soh_pct",         getU16LE(d, off + 25) / 100);  // 实际 soh*100 存储，需除100
        m.put("err_over_temp_cnt",  getU16LE(d, off + 27));
        m.put("err_over_volt_cnt",  getU16LE(d, off + 29));
        m.put("err_over_curr_cnt",  getU16LE(d, off + 31));
        // The last field read is byte 42, well inside the 64-byte report.
        m.put("exception_log_cnt",  d[off + 33] & 0xFF);
        m.put("brand",           "");  // 新协议无 brand 字段
        log("遥测: SOC=" + m.get("soc_pct") + "% V=" + m.get("voltage_V") + "V");
        return m;
    }

    // ── 旧协议遥测解析
    private HashMap<String, Object> parseOldTelemetry(byte[] d) {
        // Offsets are absolute and byte 0 is not read. Power, capacity and current are read as
        // unsigned values, and current is not scaled.
        HashMap<String, Object> m = new HashMap<>();
        m.put("type",            1);
        m.put("power_W",         getU16LE(d, 1) / 10.0);
        m.put("charge_state",    d[3] & 0xFF);
        m.put("soc_pct",         d[4] & 0xFF);
        m.put("capacity_mAh",    getU16LE(d, 5));
        m.put("voltage_V",       getU16LE(d, 7) / 100.0);
        m.put("current_mA",      getU16LE(d, 9));
        m.put("soh_pct",         d[11] & 0xFF);
        m.put("cycle_count",     getU16LE(d, 12));
        // Temperatures are always tenths of a degree here, e.g. raw 253 gives 25.3.
        m.put("bat_temp_C",      getI16LE(d, 14) / 10.0);
        m.put("board_temp_C",    getI16LE(d, 16) / 10.0);
        m.put("cell_count",      d[18] & 0xFF);
        m.put("cell1_V",         getU16LE(d, 19) / 100.0);
        m.put("cell2_V",         getU16LE(d, 21) / 100.0);
        m.put("cell3_V",         getU16LE(d, 23) / 100.0);
        m.put("cell4_V",         getU16LE(d, 25) / 100.0);
        // Fields this layout lacks are filled with 0, so both telemetry maps share one key set.
        m.put("r_internal_mOhm",   0);
        m.put("err_over_temp_cnt",  0);
        m.put("err_over_volt_cnt",  0);
        m.put("err_over_curr_cnt",  0);
        m.put("exception_log_cnt",  0);
        m.put("brand", "");  // 旧协议无 brand 字段
        log("旧协议遥测: SOC=" + m.get("soc_pct") + "% V=" + m.get("voltage_V") + "V");
        return m;
    }

    // ── 异常日志解析（每条记录 12 字节）
    private HashMap<String, Object> parseExceptionLogs(byte[] d, int off) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("type", 2);
        // The flag byte is read, but it is not put into the map.
        int flag  = d[off] & 0xFF;
        int count = d[off + 1] & 0xFF;
        List<Map<String, Object>> faults = new ArrayList<>();
        int offLog = off + 2;
        // Records begin at off+2, 12 bytes each. With off = 9 the first record starts at byte 11,
        // so a 64-byte report fits four records (the fourth ends at 59); a fifth would end at 71
        // and stops the loop.
        for (int i = 0; i < count; i++) {
            int b = offLog + i * 12;
            if (b + 12 > d.length) break;
            Map<String, Object> fault = new HashMap<>();
            // Record layout: year (2 bytes LE), month, day, hour, minute, second, error type, then
            // a 4-byte LE value.
            fault.put("year",     getU16LE(d, b));
            fault.put("month",    d[b + 2] & 0xFF);
            fault.put("day",      d[b + 3] & 0xFF);
            fault.put("hour",     d[b + 4] & 0xFF);
            fault.put("minute",   d[b + 5] & 0xFF);
            fault.put("second",   d[b + 6] & 0xFF);
            fault.put("err_type", d[b + 7] & 0xFF);
            // The value goes through getI32LE, which returns a signed Java int.
            fault.put("value_x100", getI32LE(d, b + 8));
            faults.add(fault);
        }
        m.put("fault_records", faults);
        log("异常日志: " + faults.size() + "条");
        return m;
    }

    // ── 工程数据写入（工作模式、当前日期、生产日期、循环次数 4 个寄存器）─
    @SuppressWarnings("unchecked")
    private Object writeEngineeringData(Object argsObj) {
        // A non-map argument returns Boolean false, while a missing connection returns a String,
        // so Dart must handle both result types.
        if (argsObj == null || !(argsObj instanceof HashMap)) {
            return false;
        }
        HashMap<String, Object> args = (HashMap<String, Object>) argsObj;
        if (usbConn == null) return "未连接设备";

        // Waits for any command already running instead of refusing, so it always runs in full
        // after the lock is free.
        usbLock.lock();
        try {
            // A missing key becomes 0. The Number cast accepts both Integer and Long, whichever
            // the channel decoded.
            int curYear    = args.get("cur_year")    != null ? ((Number)args.get("cur_year")).intValue()    : 0;
            int curMonth   = args.get("cur_month")   != null ? ((Number)args.get("cur_month")).intValue()   : 0;
            int curDay     = args.get("cur_day")     != null ? ((Number)args.get("cur_day")).intValue()     : 0;
            int prodYear   = args.get("prod_year")   != null ? ((Number)args.get("prod_year")).intValue()   : 0;
            int prodMonth  = args.get("prod_month")  != null ? ((Number)args.get("prod_month")).intValue()  : 0;
            int prodDay    = args.get("prod_day")    != null ? ((Number)args.get("prod_day")).intValue()    : 0;
            int cycleInit  = args.get("cycle_count") != null ? ((Number)args.get("cycle_count")).intValue() : 0;

            // ① 切换到工程模式
            boolean ok = writeRegister(REG_WORK_MODE, new byte[]{ENGINEERING_MODE_KEY});
            drainInEndpoint(usbConn, inEp);
            Thread.sleep(50);

            // ②–④ 逐寄存器写入（日期: 年2字节LE+月+日, 循环次数: 2字节LE）
            ok &= writeRegister(REG_ENG_CURRENT_DATE, new byte[]{
                    (byte)(curYear & 0xFF), (byte)((curYear >> 8) & 0xFF),
                    (byte)curMonth,   (byte)curDay
            });
            drainInEndpoint(usbConn, inEp);
            Thread.sleep(50);

            ok &= writeRegister(REG_ENG_PRODUCTION_DATE, new byte[]{
                    (byte)(prodYear & 0xFF), (byte)((prodYear >> 8) & 0xFF),
                    (byte)prodMonth,  (byte)prodDay
            });
            drainInEndpoint(usbConn, inEp);
            Thread.sleep(50);

            // Only the low 16 bits are sent, e.g. 300 goes as 0x2C 0x01, and 70000 becomes 4464.
            ok &= writeRegister(REG_ENG_CYCLE_CHG_COUNT, new byte[]{
                    (byte)(cycleInit & 0xFF), (byte)((cycleInit >> 8) & 0xFF)
            });
            // No pause follows the last write; the method returns right after draining its reply.
            drainInEndpoint(usbConn, inEp);

            log("工程数据写入完成");
            HashMap<String, Object> result = new HashMap<>();
            // All four are attempted; the map reports true only when every send went out.
            result.put("success", ok);
            return result;

        } catch (Throwable e) {
            log("工程写入异常: " + e.getMessage());
            return "写入失败: " + e.getMessage();
        } finally {
            // The lock is released on every exit, including an interrupted sleep.
            usbLock.unlock();
        }
    }

    // ── 写单个寄存器（应答由调用方 drainInEndpoint 丢弃）─
    // [CMD_WRITE_REGISTER][reg][len][data...]，不足64字节补0x00
    private boolean writeRegister(byte reg, byte[] data) {
        // The data must fit in bytes 3..63, so at most 61 bytes; longer data makes arraycopy
        // throw.
        byte[] buf = new byte[REPORT_LENGTH];
        buf[0] = CMD_WRITE_REGISTER;
        buf[1] = reg;
        // The length byte tells the board how many of the following bytes are data, e.g. 4 for a
        // date.
        buf[2] = (byte) data.length;
        System.arraycopy(data, 0, buf, 3, data.length);
        // Sends on the current usbConn field, so callers must hold usbLock and check for a
        // connection first.
        boolean ok = sendHidReport(usbConn, buf);
        log("写入寄存器 REG=0x" + String.format("%02X", reg)
                + " 结果=" + (ok ? "成功" : "失败"));
        return ok;
    }

    // ── 消费/丢弃端点积压数据 ─────────────────────────────────────────────────────
    private void drainInEndpoint(UsbDeviceConnection conn, UsbEndpoint ep) {
        // Reads one packet with a 200 ms timeout and throws it away. If nothing is waiting, the
        // call only costs the timeout.
        if (ep == null) return;
        try {
            int eps = ep.getMaxPacketSize();
            byte[] discard = new byte[eps];
            conn.bulkTransfer(ep, discard, eps, 200);
        } catch (Exception ignored) {}
    }

    // ── 快充激活 ──────────────────────────────────────────────────────────────────
    private Object fastChargeActivate() {
        // Returns Boolean on a completed attempt and a String when not connected or when an
        // exception occurs.
        if (usbConn == null) return "未连接设备";
        usbLock.lock();
        try {
            byte[] buf = new byte[REPORT_LENGTH];
            buf[0] = CMD_FAST_CHARGE_ACTIVATE;
            boolean ok = sendHidReport(usbConn, buf);
            drainInEndpoint(usbConn, inEp);  // 丢弃 ACK
            log("快充激活: " + (ok ? "成功" : "失败"));
            return ok;
        } catch (Exception e) {
            return "快充激活失败: " + e.getMessage();
        } finally {
            usbLock.unlock();
        }
    }

    // ── 小端字节序工具 ────────────────────────────────────────────────────────────
    private int getU16LE(byte[] b, int off) {
        // Bytes 0x34, 0x12 give 0x1234 = 4660.
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }
    private int getI16LE(byte[] b, int off) {
        int v = getU16LE(b, off);
        // Values with the top bit set are moved into the negative range, e.g. 0xFFFE = 65534
        // becomes 65534 - 65536 = -2.
        return (v >= 0x8000) ? v - 0x10000 : v;
    }
    private int getU32LE(byte[] b, int off) {
        // The result is a Java int, so values from 0x80000000 up come out negative, e.g. bytes 00
        // 00 00 80 give -2147483648.
        return (b[off]     & 0xFF)
             | ((b[off + 1] & 0xFF) << 8)
             | ((b[off + 2] & 0xFF) << 16)
             | ((b[off + 3] & 0xFF) << 24);
    }
    private int getI32LE(byte[] b, int off) {
        // Returns the same bits as getU32LE, which a Java int already reads as signed 32-bit.
        return getU32LE(b, off);
    }

    // ── 发送时间戳（REG=0x90, Unix秒级 LE32）─
    // HID Report 格式：[CMD_WRITE_REGISTER][REG=0x90][LEN=4][ts_b0][ts_b1][ts_b2][ts_b3][0x00 * pad...]
    private Object sendTimestamp() {
        // The response map always has "success". Once connected, it also carries the sent bytes as
        // hex and the timestamp.
        HashMap<String, Object> resp = new HashMap<>();
        if (usbConn == null) {
            resp.put("success", false);
            resp.put("error", "未连接设备");
            return resp;
        }
        usbLock.lock();
        try {
            // Unix time in whole seconds; only its low 32 bits go into the report.
            long ts = System.currentTimeMillis() / 1000;
            // 小端 4 字节
            byte[] tsBytes = new byte[] {
                (byte)(ts & 0xFF),
                (byte)((ts >> 8) & 0xFF),
                (byte)((ts >> 16) & 0xFF),
                (byte)((ts >> 24) & 0xFF)
            };
            // 构造 REPORT（64 字节，其余补零）
            byte[] buf = new byte[REPORT_LENGTH];
            buf[0] = CMD_WRITE_REGISTER;
            buf[1] = REG_SET_TIMESTAMP;
            buf[2] = 4;   // LEN
            System.arraycopy(tsBytes, 0, buf, 3, 4);
            // 打印前 8 字节（CMD+REG+LEN+TS）
            StringBuilder hexLog = new StringBuilder();
            // Logs the first 8 bytes as spaced hex: "0C 90 04", the four timestamp bytes, then
            // "00".
            for (int i = 0; i < 8; i++) {
                hexLog.append(String.format("%02X", buf[i] & 0xFF));
                if (i < 7) hexLog.append(" ");
            }
            resp.put("bytes", hexLog.toString());
            resp.put("timestamp", ts);
            // The device's reply is not drained here, unlike writeEngineeringData and
            // fastChargeActivate.
            boolean ok = sendHidReport(usbConn, buf);
            resp.put("success", ok);
            log("发送时间戳: " + ts + (ok ? " 成功" : " 失败"));
        } catch (Exception e) {
            resp.put("success", false);
            resp.put("error", e.getMessage());
            log("发送时间戳异常: " + e.getMessage());
        } finally {
            usbLock.unlock();
        }
        return resp;
    }

}
