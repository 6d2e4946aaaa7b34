/*
 * The device driver behind CH9347DeviceManager, over android.hardware.usb. It finds the chip,
 * asks for permission, opens and claims its bulk interface and keeps one read loop running.
 *
 * Frames: a command goes out on the bulk OUT endpoint as [code][payload length][payload]. The
 * chip sends 64-byte frames on the bulk IN endpoint: [code | 0x80][status, 0 = ok][length]
 * [payload] answers a command, and [0x00][length][bytes] carries received UART data.
 */
package cn.zenmerel.ch9347lib;

import android.app.Application;
import android.app.PendingIntent;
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

import cn.zenmerel.ch9347lib.base.DeviceInfo;
import cn.zenmerel.ch9347lib.base.GPIO_DIR;
import cn.zenmerel.ch9347lib.base.GPIO_MODE;
import cn.zenmerel.ch9347lib.base.GPIO_Status;
import cn.zenmerel.ch9347lib.base.GPIO_StatusBase;
import cn.zenmerel.ch9347lib.base.GPIO_VALUE;
import cn.zenmerel.ch9347lib.base.USBConfig;
import cn.zenmerel.ch9347lib.base.USBStrDescConfigType;
import cn.zenmerel.ch9347lib.callback.CH9347JGPIOCallback;
import cn.zenmerel.ch9347lib.callback.DeviceEventListener;
import cn.zenmerel.ch9347lib.callback.GetGPIOInputCallback;
import cn.zenmerel.ch9347lib.callback.OpenDeviceCallback;
import cn.zenmerel.ch9347lib.callback.QueryAllGPIOStausCallback;
import cn.zenmerel.ch9347lib.callback.QueryDeviceInfoCallback;
import cn.zenmerel.ch9347lib.callback.QueryGPIOStatusCallback;
import cn.zenmerel.ch9347lib.callback.QueryI2CSlaveAddrCallback;
import cn.zenmerel.ch9347lib.callback.QueryUSBConfigCallback;
import cn.zenmerel.ch9347lib.callback.QueryUSBStrDescConfigCallback;
import cn.zenmerel.ch9347lib.callback.QueryVendorCallback;
import cn.zenmerel.ch9347lib.callback.ReadDataCallback;
import cn.zenmerel.ch9347lib.callback.SetGPIOConfigCallback;
import cn.zenmerel.ch9347lib.callback.SetGPIOOutputCallback;
import cn.zenmerel.ch9347lib.core.UsbBroadcastReceiver;
import cn.zenmerel.ch9347lib.exception.CH9347Exception;
import cn.zenmerel.ch9347lib.util.Copyright;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Copyright
public class CH9347Device implements UsbBroadcastReceiver.UsbEventListener {
    /**
     * Only devices with this vendor ID and one of the two product IDs below are considered by
     * openDevice, and DeviceFilter then narrows that set further.
     */
    private static final int VID = 6790;
    private static final int PID_CH9347 = 57863;
    private static final int PID_USBPB = 57865;
    /**
     * init registers the receiver for this action, and openDevice sends it back through a
     * PendingIntent limited to this app's package, so the permission answer reaches this object.
     */
    private static final String ACTION_PERMISSION = "cn.zenmerel.ch9347lib.usb.permission";

    /**
     * Every read on the bulk IN endpoint asks for exactly this many bytes, and both the reply path
     * and the UART data path index into a frame of this size.
     */
    private static final int FRAME_LENGTH = 64;
    /**
     * The payload length goes out in a single byte, so one command carries at most 255 payload
     * bytes; writeData splits longer data at this size, e.g. 600 bytes go out as 255, 255 and 90.
     */
    private static final int MAX_PAYLOAD = 255;
    /**
     * A reply spends three bytes on code, status and length, which leaves 61 payload bytes;
     * command and setUSBStrDesc clamp or check against this so a copy never runs past the 64-byte
     * frame.
     */
    private static final int MAX_REPLY_PAYLOAD = FRAME_LENGTH - 3;
    /**
     * Used both as the bulk OUT timeout and as the wait for the matching reply, so one command can
     * block its caller for up to about two seconds.
     */
    private static final int REPLY_TIMEOUT_MS = 1000;

    /**
     * readLoop delivers frames whose first byte is this value to the data callback and queues
     * every other frame for command to inspect.
     */
    private static final int UART_DATA = 0x00;
    /**
     * Each command's reply carries its code with the top bit set, e.g. CMD_BAUD_RATE 0x11 is
     * answered by 0x91; command checks for exactly that.
     */
    private static final int CMD_WRITE = 0x10;
    private static final int CMD_BAUD_RATE = 0x11;
    private static final int CMD_VENDOR = 0x12;
    private static final int CMD_DEV_CFG = 0x13;
    private static final int CMD_GPIO_CFG = 0x14;
    private static final int CMD_GPIO_OUTPUT = 0x15;
    private static final int CMD_GPIO_INPUT = 0x16;
    private static final int CMD_GPIO_COUNT = 0x17;
    private static final int CMD_GPIO_STATUS = 0x18;
    private static final int CMD_GPIO_ALL_STATUS = 0x19;
    private static final int CMD_JGPIO = 0x1A;
    private static final int CMD_I2C_ADDR_GET = 0x1B;
    private static final int CMD_I2C_ADDR_SET = 0x1C;
    private static final int CMD_USB_CFG_SET = 0x1D;
    private static final int CMD_USB_CFG_GET = 0x1E;
    private static final int CMD_USB_CFG_RESET = 0x1F;
    private static final int CMD_STR_DESC_SET = 0x20;
    private static final int CMD_STR_DESC_GET = 0x21;
    private static final int CMD_DEVICE_INFO = 0x22;
    private static final int CMD_CHIP_TYPE = 0x23;
    /** Sent in place of a direction or level that JGPIO control leaves unchanged. */
    private static final int UNCHANGED = 0xFF;

    /**
     * These three are set by init and cleared by release; openDevice reads usbManager, so init has
     * to run first.
     */
    private Application application;
    private UsbManager usbManager;
    private UsbBroadcastReceiver receiver;

    /**
     * Holding this for a whole command keeps one command's write and reply wait from interleaving
     * with another's, which the shared replies queue depends on.
     */
    private final Object commandLock = new Object();
    /**
     * Filled by the read thread and drained by command; command empties it just before writing so
     * frames queued earlier are not taken as the new answer.
     */
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    /**
     * Non-null means a device is open; the read loop runs only while this still equals the
     * connection it was started with, so close or a new open ends it.
     */
    private volatile UsbDeviceConnection connection;
    /**
     * device, usbInterface, outEndpoint and readRequest are set together in open and used by close
     * and command.
     */
    private UsbDevice device;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private UsbRequest readRequest;
    /**
     * Both callbacks are volatile because the read thread and the detach path read them while
     * other threads may replace them.
     */
    private volatile ReadDataCallback readDataCallback;
    private volatile DeviceEventListener eventListener;

    /**
     * The permission request still waiting for an answer, guarded by this object; finishOpen
     * clears both so the callback is answered once.
     */
    private UsbDevice pendingDevice;
    private OpenDeviceCallback pendingCallback;

    public void init(Application application) {
        this.application = application;
        usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        receiver = new UsbBroadcastReceiver(this);
        // One receiver, given this object as its listener, covers both detach and permission
        // broadcasts.
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_PERMISSION);
        // From API 33 a receiver can be registered as not exported, so other apps cannot send it
        // these actions; system broadcasts such as the detach still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(receiver, filter);
        }
    }

    /** Releases what init registered. */
    public void release() {
        // The null checks make release before init, or a second release, skip unregisterReceiver.
        if (application != null && receiver != null) {
            application.unregisterReceiver(receiver);
        }
        // Clearing both fields turns a repeated release into a no-op.
        receiver = null;
        application = null;
    }

    /**
     * Throws when no chip passes the device filter. Otherwise the callback is answered once: at
     * once when permission is held, else on the permission result or after timeout ms.
     */
    public void openDevice(Context context, int timeout, OpenDeviceCallback callback) throws CH9347Exception {
        UsbDevice found = null;
        // The first device that is a chip and passes the filter wins; getDeviceList is a map, so
        // with several chips attached which one is taken is not fixed.
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            boolean chip = candidate.getVendorId() == VID
                    && (candidate.getProductId() == PID_CH9347 || candidate.getProductId() == PID_USBPB);
            if (chip && DeviceFilter.accepts(candidate)) {
                found = candidate;
                break;
            }
        }
        if (found == null) {
            DebugLog.log("No CH9347 device found");
            throw new CH9347Exception("No device found");
        }
        // With permission already held, open runs on the calling thread and the callback fires
        // before openDevice returns.
        if (usbManager.hasPermission(found)) {
            callback.onResult(open(found), found.getDeviceName());
            return;
        }
        // A second call made before the first answer overwrites these, so only the latest callback
        // will be answered.
        synchronized (this) {
            pendingDevice = found;
            pendingCallback = callback;
        }
        DebugLog.log("Requesting permission for " + found.getDeviceName());
        Intent intent = new Intent(ACTION_PERMISSION).setPackage(context.getPackageName());
        // The permission broadcast has the device and the granted flag added by the system, which
        // needs a mutable PendingIntent; UPDATE_CURRENT reuses the one for request code 0.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        usbManager.requestPermission(found, pendingIntent);
        // found is reassigned in the search loop, so the lambda captures this copy instead.
        UsbDevice requested = found;
        // After timeout ms this thread reports a refusal; if the real answer came first,
        // finishOpen finds nothing pending and returns. E.g. timeout 5000 and a grant after 2 s:
        // answered true at 2 s, the call at 5 s does nothing.
        new Thread(() -> {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException ignored) {
            }
            // An interrupt only shortens the sleep; the timeout answer is still given.
            finishOpen(requested, false);
        }).start();
    }

    @Override
    public void onPermissionResult(UsbDevice usbDevice, boolean granted) {
        // finishOpen, and with it open, runs on whatever thread delivers the broadcast.
        finishOpen(usbDevice, granted);
    }

    @Override
    public void onDeviceDetached(UsbDevice usbDevice) {
        // The field is read once; names are compared because the detach broadcast carries its own
        // UsbDevice object.
        UsbDevice current = device;
        if (current == null || !current.getDeviceName().equals(usbDevice.getDeviceName())) {
            return;
        }
        // A failed release is ignored here so the listener is still told of the detach.
        try {
            close();
        } catch (CH9347Exception ignored) {
        }
        DeviceEventListener listener = eventListener;
        if (listener != null) {
            listener.onDeviceError("Device detached");
        }
    }

    private void finishOpen(UsbDevice usbDevice, boolean granted) {
        OpenDeviceCallback callback;
        synchronized (this) {
            // A result for some other device, or one arriving after the callback was taken, leaves
            // everything untouched.
            if (pendingCallback == null || !pendingDevice.getDeviceName().equals(usbDevice.getDeviceName())) {
                return;
            }
            callback = pendingCallback;
            pendingCallback = null;
            pendingDevice = null;
        }
        DebugLog.log("Permission " + (granted ? "granted" : "not granted") + " for " + usbDevice.getDeviceName());
        // The && skips open when permission was refused or timed out, so the callback then gets
        // false without any USB access.
        callback.onResult(granted && open(usbDevice), usbDevice.getDeviceName());
    }

    private boolean open(UsbDevice usbDevice) {
        // Any device already open is closed first, so at most one connection is held; its release
        // failure is ignored.
        try {
            close();
        } catch (CH9347Exception ignored) {
        }
        UsbDeviceConnection conn = usbManager.openDevice(usbDevice);
        if (conn == null) {
            return false;
        }
        // The first interface having both a bulk IN and a bulk OUT endpoint and that can be
        // claimed is used; with several bulk endpoints in one direction the last one found is
        // taken.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = ep;
                    } else {
                        out = ep;
                    }
                }
            }
            // force=true lets the claim detach a kernel driver bound to the interface.
            if (in != null && out != null && conn.claimInterface(intf, true)) {
                UsbRequest request = new UsbRequest();
                // If the read request cannot be set up the interface is released and the search
                // stops; the connection is then closed below and open returns false.
                if (!request.initialize(conn, in)) {
                    conn.releaseInterface(intf);
                    break;
                }
                // Frames left from an earlier connection must not answer this connection's first
                // command.
                replies.clear();
                device = usbDevice;
                usbInterface = intf;
                outEndpoint = out;
                readRequest = request;
                // connection is written last: it is volatile, so a thread that sees it non-null
                // also sees the endpoint, interface and request set above.
                connection = conn;
                // The thread gets conn and request directly, so it keeps using its own connection
                // even after the fields change.
                new Thread(() -> readLoop(conn, request), "CH9347-read").start();
                DebugLog.log("Opened " + usbDevice.getDeviceName());
                return true;
            }
        }
        conn.close();
        return false;
    }

    private void readLoop(UsbDeviceConnection conn, UsbRequest request) {
        try {
            while (connection == conn) {
                // A fresh buffer each pass is needed because reply frames are queued as the
                // buffer's own array; reusing it would overwrite replies not yet read.
                ByteBuffer buffer = ByteBuffer.allocate(FRAME_LENGTH);
                // A failed queue, or requestWait handing back some other request, just starts the
                // next pass.
                if (!request.queue(buffer, FRAME_LENGTH) || conn.requestWait() != request) {
                    continue;
                }
                byte[] frame = buffer.array();
                if ((frame[0] & 0xFF) != UART_DATA) {
                    replies.offer(frame);
                    continue;
                }
                // The length is clamped to the 62 bytes after the header, e.g. a length byte of
                // 100 delivers 62 bytes.
                int length = Math.min(frame[1] & 0xFF, FRAME_LENGTH - 2);
                ReadDataCallback callback = readDataCallback;
                // Frames with no data are dropped, and so is everything while no callback is set.
                if (callback != null && length > 0) {
                    callback.onReadData(Arrays.copyOfRange(frame, 2, 2 + length), length);
                }
            }
        } catch (RuntimeException e) {
            // Errors are reported only while this is still the current connection, so failures
            // caused by close ending the request stay silent.
            if (connection == conn) {
                DebugLog.log("Read failed: " + e.getMessage());
                DeviceEventListener listener = eventListener;
                if (listener != null) {
                    listener.onDeviceError("Read failed: " + e.getMessage());
                }
            }
        }
    }

    /** Closes the open device, if any. */
    public void close() throws CH9347Exception {
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            return;
        }
        // Setting this to null first stops the read loop and silences errors it hits while the
        // request is closed.
        connection = null;
        readRequest.close();
        // The release result is checked only after the connection is closed, so a failed release
        // still closes it and then throws.
        boolean released = conn.releaseInterface(usbInterface);
        conn.close();
        DebugLog.log("Closed " + device.getDeviceName());
        device = null;
        if (!released) {
            throw new CH9347Exception("Failed to release the interface");
        }
    }

    /** Sends one command and returns the payload of its answer. */
    private byte[] command(int code, byte... payload) throws CH9347Exception {
        synchronized (commandLock) {
            UsbDeviceConnection conn = connection;
            if (conn == null) {
                throw new CH9347Exception("Device not open");
            }
            // The length is cast to one byte, so callers keep payloads within MAX_PAYLOAD, as
            // writeData does.
            byte[] frame = new byte[2 + payload.length];
            frame[0] = (byte) code;
            frame[1] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 2, payload.length);
            replies.clear();
            // bulkTransfer returns the count sent, or a negative value on error; anything short of
            // the whole frame is a failure.
            if (conn.bulkTransfer(outEndpoint, frame, frame.length, REPLY_TIMEOUT_MS) != frame.length) {
                throw new CH9347Exception("Write failed");
            }
            byte[] reply;
            try {
                // The read thread supplies the reply; nothing arriving within the timeout leaves
                // reply null.
                reply = replies.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CH9347Exception("Interrupted");
            }
            // A timeout and a reply to some other code are both reported as no answer.
            if (reply == null || (reply[0] & 0xFF) != (code | 0x80)) {
                throw new CH9347Exception("No answer to command 0x" + Integer.toHexString(code));
            }
            // The status byte must be 0; any other value fails the command even though a reply
            // came.
            if (reply[1] != 0) {
                throw new CH9347Exception("Command 0x" + Integer.toHexString(code) + " failed");
            }
            // E.g. a reply 0x91 00 04 a b c d yields a b c d; a length byte above 61 is cut to 61.
            return Arrays.copyOfRange(reply, 3, 3 + Math.min(reply[2] & 0xFF, MAX_REPLY_PAYLOAD));
        }
    }

    /** Runs a query whose failure is reported through its callback; null when it failed. */
    private byte[] query(int code, byte... payload) {
        // Callback-style methods use this so a failure reaches their callback as success false
        // with null or empty data instead of an exception.
        try {
            return command(code, payload);
        } catch (CH9347Exception e) {
            DebugLog.log(e.getMessage());
            return null;
        }
    }

    /**
     * Each value becomes two bytes, low byte first, and bits above 16 are dropped, e.g. 0x1234
     * becomes 0x34 0x12.
     */
    private static byte[] le16(int... values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[2 * i] = (byte) values[i];
            bytes[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return bytes;
    }

    /**
     * The & 0xFF stops sign extension, e.g. 0x34 0x12 reads back as 0x1234 and 0xFF 0xFF as 65535.
     */
    private static int le16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }

    /** The device mode from the device info, or -1 when it cannot be read. */
    public int getDeviceMode() {
        byte[] info = query(CMD_DEVICE_INFO);
        // The mode is the first payload byte, read unsigned.
        return info == null ? -1 : info[0] & 0xFF;
    }

    public int getChipType() throws CH9347Exception {
        // Unlike getDeviceMode, a failure here throws instead of returning -1.
        return command(CMD_CHIP_TYPE)[0] & 0xFF;
    }

    public void setReadDataCallback(ReadDataCallback callback) {
        // The read thread reads this for every data frame, so a new callback applies from the next
        // frame.
        readDataCallback = callback;
    }

    public void setDeviceEventListener(DeviceEventListener listener) {
        eventListener = listener;
    }

    /** Sends UART data in as many frames as it takes. */
    public void writeData(byte[] data, int length) throws CH9347Exception {
        // Each slice is a separate command waiting for its own reply; a failure stops the loop,
        // with earlier slices already sent.
        for (int offset = 0; offset < length; offset += MAX_PAYLOAD) {
            command(CMD_WRITE, Arrays.copyOfRange(data, offset, Math.min(length, offset + MAX_PAYLOAD)));
        }
    }

    public void setBaudRate(int baudRate) throws CH9347Exception {
        // Four bytes, low byte first, e.g. 115200 (0x0001C200) goes out as 00 C2 01 00.
        command(CMD_BAUD_RATE, (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24));
    }

    public void getVendorData(QueryVendorCallback callback) {
        byte[] data = query(CMD_VENDOR);
        // The callback gets true with the payload, or false with null.
        callback.onResult(data != null, data);
    }

    public void setDevCfg(byte[] config) throws CH9347Exception {
        // The configuration bytes go out unchanged as the payload.
        command(CMD_DEV_CFG, config);
    }

    public void setGPIOConfig(int index, GPIO_MODE mode, SetGPIOConfigCallback callback) {
        // The mode goes out as its enum ordinal (OUT 0, PULL_NONE 1, PULL_DOWN 2, PULL_UP 3), so
        // reordering GPIO_MODE changes what is sent.
        callback.onResult(query(CMD_GPIO_CFG, (byte) index, (byte) mode.ordinal()) != null);
    }

    public void setGPIOOutput(int index, GPIO_VALUE value, SetGPIOOutputCallback callback) {
        // The level goes out as its ordinal, LOW 0 and HIGH 1.
        callback.onResult(query(CMD_GPIO_OUTPUT, (byte) index, (byte) value.ordinal()) != null);
    }

    public void getGPIOInput(int index, GetGPIOInputCallback callback) {
        byte[] data = query(CMD_GPIO_INPUT, (byte) index);
        // The first payload byte is read back as a GPIO_VALUE ordinal.
        callback.onQueryResult(data != null, data == null ? null : GPIO_VALUE.values()[data[0]]);
    }

    public int getGPIOCount() throws CH9347Exception {
        return command(CMD_GPIO_COUNT)[0] & 0xFF;
    }

    /** Pin status comes as [direction][level][pull enable]; the mode is derived by setValue. */
    private static GPIO_Status status(int index, byte[] data, int offset) {
        GPIO_Status status = new GPIO_Status(index);
        // Direction is at offset, level at offset + 1, pull enable at offset + 2.
        status.setDir(GPIO_DIR.values()[data[offset]]);
        status.setEnable(data[offset + 2] != 0);
        status.setValue(GPIO_VALUE.values()[data[offset + 1]]);
        return status;
    }

    public void queryGPIOStatus(int index, QueryGPIOStatusCallback callback) {
        byte[] data = query(CMD_GPIO_STATUS, (byte) index);
        callback.onQueryResult(data != null, data == null ? null : status(index, data, 0));
    }

    public void queryAllGPIOStatus(QueryAllGPIOStausCallback callback) {
        byte[] data = query(CMD_GPIO_ALL_STATUS);
        List<GPIO_Status> list = new ArrayList<>();
        // The payload is a pin count followed by three bytes per pin, e.g. count 2 puts pin 0 at
        // bytes 1 to 3 and pin 1 at 4 to 6; a failed query gives false with an empty list.
        for (int i = 0; data != null && i < data[0]; i++) {
            list.add(status(i, data, 1 + 3 * i));
        }
        callback.onQueryResult(data != null, list);
    }

    /** Sets one pin's direction and level, and answers every pin's state afterwards. */
    public void controlJGPIO(GPIO_StatusBase status, CH9347JGPIOCallback callback) {
        // A null direction or level goes out as UNCHANGED; otherwise the ordinal is sent.
        byte[] data = query(CMD_JGPIO, (byte) status.getIndex(),
                (byte) (status.getDir() == null ? UNCHANGED : status.getDir().ordinal()),
                (byte) (status.getValue() == null ? UNCHANGED : status.getValue().ordinal()));
        List<GPIO_StatusBase> list = new ArrayList<>();
        // The answer is a pin count followed by direction and level per pin, e.g. pin 1 at bytes 3
        // and 4.
        for (int i = 0; data != null && i < data[0]; i++) {
            list.add(new GPIO_StatusBase(i, GPIO_DIR.values()[data[1 + 2 * i]], GPIO_VALUE.values()[data[2 + 2 * i]]));
        }
        callback.onResult(data != null, list);
    }

    public void getI2CSlaveAddr(QueryI2CSlaveAddrCallback callback) {
        byte[] data = query(CMD_I2C_ADDR_GET);
        // A failed query reports 0 with false.
        callback.onResult(data != null, data == null ? 0 : data[0] & 0xFF);
    }

    public void setI2CSlaveAddr(int slaveAddr) throws CH9347Exception {
        command(CMD_I2C_ADDR_SET, (byte) slaveAddr);
    }

    public void setUSBConfig(int vid, int pid, int bcdDevice, int maxPower) throws CH9347Exception {
        // vid, pid, bcdDevice and maxPower become eight bytes in that order.
        command(CMD_USB_CFG_SET, le16(vid, pid, bcdDevice, maxPower));
    }

    public void getUSBConfig(QueryUSBConfigCallback callback) {
        byte[] data = query(CMD_USB_CFG_GET);
        // The four values are read back from offsets 0, 2, 4 and 6, the order setUSBConfig writes
        // them.
        callback.onResult(data != null, data == null ? null
                : new USBConfig(le16(data, 0), le16(data, 2), le16(data, 4), le16(data, 6)));
    }

    public void resetUSBConfig() throws CH9347Exception {
        command(CMD_USB_CFG_RESET);
    }

    /** The string travels as UTF-8 and must fit in one answer frame to be read back. */
    public void setUSBStrDesc(USBStrDescConfigType type, String value) throws CH9347Exception {
        // A null value sends only the type byte.
        byte[] text = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters, e.g. 30 two-byte characters (60 bytes)
        // pass and 31 (62 bytes) are refused.
        if (type == null || text.length > MAX_REPLY_PAYLOAD) {
            throw new CH9347Exception("Invalid parameters");
        }
        byte[] payload = new byte[1 + text.length];
        // The type goes out as its ordinal, ahead of the text.
        payload[0] = (byte) type.ordinal();
        System.arraycopy(text, 0, payload, 1, text.length);
        command(CMD_STR_DESC_SET, payload);
    }

    public void getUSBStrDesc(USBStrDescConfigType type, QueryUSBStrDescConfigCallback callback) {
        byte[] data = query(CMD_STR_DESC_GET, (byte) type.ordinal());
        // The whole payload is decoded as UTF-8.
        callback.onResult(data != null, type, data == null ? null : new String(data, StandardCharsets.UTF_8));
    }

    /** Device info comes as [device mode][version text]. */
    public void getDeviceInfo(QueryDeviceInfoCallback callback) {
        byte[] data = query(CMD_DEVICE_INFO);
        // The version text is every byte after the mode.
        callback.onResult(data != null, data == null ? null
                : new DeviceInfo(new String(data, 1, data.length - 1, StandardCharsets.US_ASCII), (short) (data[0] & 0xFF)));
    }
}
