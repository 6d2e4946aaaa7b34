/*
 * Lets an app drive an attached USB device through one shared manager: writing data, setting the
 * baud rate, GPIO pins, the I2C slave address and USB descriptor settings. Callers get the manager
 * from getInstance and call CH9347LibInit once with the Application. They then open the device,
 * register callbacks and issue settings or queries, and finally close it and call CH9347LibDeInit.
 * Nearly every public method first checks that init has run, then validates its arguments and
 * hands the work to the single device object. Most of them throw CH9347Exception when
 * uninitialized, but a few signal it through a return value or by doing nothing.
 */
package cn.zenmerel.ch9347lib;

import android.app.Application;
import android.content.Context;

import cn.zenmerel.ch9347lib.base.DeviceFilterCondition;
import cn.zenmerel.ch9347lib.base.GPIO_MODE;
import cn.zenmerel.ch9347lib.base.GPIO_StatusBase;
import cn.zenmerel.ch9347lib.base.GPIO_VALUE;
import cn.zenmerel.ch9347lib.base.USBStrDescConfigType;
import cn.zenmerel.ch9347lib.callback.CH9347JGPIOCallback;
import cn.zenmerel.ch9347lib.callback.DebugInfoCallback;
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
import cn.zenmerel.ch9347lib.exception.CH9347Exception;
import cn.zenmerel.ch9347lib.util.Copyright;

import java.util.List;

@Copyright
public class CH9347DeviceManager {
    /**
     * Serves as the initialized flag: CH9347LibInit sets it, CH9347LibDeInit clears it, and most
     * methods test it before touching device.
     */
    private Context context;
    /**
     * This field is volatile so that the double-checked locking in getInstance hands other threads
     * a fully constructed instance.
     */
    private static volatile CH9347DeviceManager instance;
    /**
     * CH9347LibInit creates this object and CH9347LibDeInit nulls it; every device operation below
     * goes through it.
     */
    private CH9347Device device;

    /**
     * The instance is created lazily. The second null check inside the lock stops two threads that
     * both passed the first check from each building a manager.
     */
    public static CH9347DeviceManager getInstance() {
        if (instance == null) {
            synchronized (CH9347DeviceManager.class) {
                if (instance == null) {
                    instance = new CH9347DeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * This must run before any other call except setDebug and CH9347GetSdkVersion. Calling it
     * again replaces device with a new object that is handed the same application.
     */
    public void CH9347LibInit(Application application) {
        context = application;
        device = new CH9347Device();
        device.init(application);
    }

    /**
     * Calls device.close() and then device.release() before clearing the fields. They are
     * released and cleared even if closing throws CH9347Exception, which then reaches the caller.
     * If this is called before CH9347LibInit, device is null and the NullPointerException is not
     * caught.
     */
    public void CH9347LibDeInit() throws CH9347Exception {
        try {
            device.close();
        } finally {
            device.release();
            context = null;
            device = null;
        }
    }

    public void CH9347OpenDevice(int timeout, OpenDeviceCallback callback) throws CH9347Exception {
        if (context == null) {
            DebugLog.log("CH9347OpenDevice mContext null");
            throw new CH9347Exception("Please initialize the library first");
        }
        // Negative values are rejected before the floor below is applied, so -1 throws while 0 is
        // sent as 500 and 1500 passes unchanged.
        if (timeout < 0) {
            DebugLog.log("CH9347OpenDevice timeout less than 0");
            throw new CH9347Exception("Invalid parameters");

        }
        // timeouts below 500 are raised to 500
        int tm = timeout;
        if (tm < 500) {
            tm = 500;
        }
        device.openDevice(context, tm, callback);
    }

    /**
     * Makes the same device.close() call that CH9347LibDeInit starts with, but leaves context and
     * device in place, so the manager stays initialized.
     */
    public void CH9347CloseDevice() throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        device.close();
    }

    /**
     * Unlike most methods, this one reports the uninitialized state by returning -1 instead of
     * throwing.
     */
    public int CH9347GetDeviceMode() {
        if (context == null) {
            return -1;
        }
        return device.getDeviceMode();
    }


    public int CH9347GetCurrChipType() throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        return device.getChipType();
    }

    /**
     * When uninitialized, the registration is silently dropped, so a callback passed in before
     * CH9347LibInit has to be registered again afterwards.
     */
    public void CH9347RegisterReadDataCallback(ReadDataCallback callback) {
        if (context == null) {
            return;
        }
        device.setReadDataCallback(callback);
    }

    public void CH9347RegisterDeviceEventListener(DeviceEventListener listener) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        device.setDeviceEventListener(listener);
    }

    /**
     * The checks run in order: empty array, non-positive length, length beyond the array, then a
     * length over 512. The 512 limit applies to the bytes written, so a 600-byte array with length
     * 10 is accepted. A null array fails at the first check with a NullPointerException.
     */
    public void CH9347WriteDataToDevice(byte[] data, int length) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        if (data.length == 0) {
            throw new CH9347Exception("Invalid parameters");
        }
        if (length <= 0) {
            throw new CH9347Exception("Invalid parameters");

        }
        if (data.length < length) {
            throw new CH9347Exception("Invalid parameters");
        }
        if (length > 512) {
            throw new CH9347Exception("Data to be written cannot exceed 512 bytes");
        }
        device.writeData(data,length);
    }


    /**
     * Only zero and negative rates are refused; any positive rate is passed on with no further
     * check here.
     */
    public void CH9347SetBaudRate(int baudRate) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        if (baudRate <= 0) {
            throw new CH9347Exception("Invalid parameters");
        }
        device.setBaudRate(baudRate);
    }

    /**
     * Needs no initialization. It assigns the static fields DebugConfig.enabled and
     * DebugLog.callback, so the setting applies process-wide and is not reset by CH9347LibDeInit.
     */
    public void setDebug(boolean debug, DebugInfoCallback callback) {
        DebugConfig.enabled = debug;
        DebugLog.callback = callback;
    }

    public void CH9347GetVendorData(QueryVendorCallback callback) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        device.getVendorData(callback);
    }

    /**
     * The configuration block must be exactly 64 bytes; null or any other length is refused.
     */
    public void CH9347SetDevCfg(byte[] config) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        if (config == null || config.length != 64) {
            throw new CH9347Exception("Invalid parameters");
        }
        device.setDevCfg(config);
    }

    /**
     * Valid indices run from 0 to CH9347QueryGPIOCount() minus 1, and the count is fetched anew on
     * each call; with a count of 4, indices 0 to 3 pass and 4 throws.
     */
    public void CH9347SetGPIOCfg(int index, GPIO_MODE mode, SetGPIOConfigCallback callback) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        int num = CH9347QueryGPIOCount();
        if (index < 0 || index >= num) {
            throw new CH9347Exception("The range of the index:[0,CH9347QueryGPIOCount]");
        }
        device.setGPIOConfig(index, mode, callback);
    }

    /**
     * Uses the same index bounds as CH9347SetGPIOCfg.
     */
    public void CH9347SetGPIOOutput(int index, GPIO_VALUE value, SetGPIOOutputCallback callback) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        int num = CH9347QueryGPIOCount();
        if (index < 0 || index >= num) {
            throw new CH9347Exception("The range of the index:[0,CH9347QueryGPIOCount]");
        }
        device.setGPIOOutput(index, value, callback);
    }

    /**
     * Uses the same index bounds as CH9347SetGPIOCfg.
     */
    public void CH9347GetGPIOInput(int index, GetGPIOInputCallback callback) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        int num = CH9347QueryGPIOCount();
        if (index < 0 || index >= num) {
            throw new CH9347Exception("The range of the index:[0,CH9347QueryGPIOCount]");
        }
        device.getGPIOInput(index, callback);
    }

    /**
     * The count comes from device.getGPIOCount() on every call, and the index checks in the
     * per-pin GPIO methods depend on it.
     */
    public int CH9347QueryGPIOCount() throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        return device.getGPIOCount();
    }

    public void CH9347GetI2CSlaveAddr(QueryI2CSlaveAddrCallback callback) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        device.getI2CSlaveAddr(callback);
    }

    /**
     * The address is cast to byte before masking, so only bit 7 of the low byte is tested: 0x50
     * passes and 0xA0 throws. Together with the positive check, this leaves 1 to 127 for values
     * below 256.
     */
    public void CH9347SetI2CSlaveAddr(int slaveAddr) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        if (slaveAddr <= 0) {
            throw new CH9347Exception("Invalid parameters");
        }
        if (((byte) slaveAddr & 0x80) != 0) {
            throw new CH9347Exception("I2C addr valid bit[0,6]");
        }

        device.setI2CSlaveAddr(slaveAddr);
    }

    /**
     * Returns false when uninitialized rather than throwing; otherwise it returns whatever
     * DeviceFilter.set gives for the conditions.
     */
    public boolean CH9347SetDeviceFilter(List<DeviceFilterCondition> conditions) {
        if (context == null) {
            return false;
        }

        return DeviceFilter.set(conditions);
    }

    /**
     * All four values must be positive; no upper bounds are checked here.
     */
    public void CH9347SetUSBCfg(int vid, int pid, int bcdDevice, int maxPower) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        if (vid <= 0 || pid <= 0 || bcdDevice <= 0 || maxPower <= 0) {
            throw new CH9347Exception("Invalid parameters");
        }
        device.setUSBConfig(vid, pid, bcdDevice, maxPower);
    }

    /**
     * Neither configType nor strDesc is checked here; both are passed to device as given.
     */
    public void CH9347SetUSBStrDescCfg(USBStrDescConfigType configType, String strDesc) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        device.setUSBStrDesc(configType, strDesc);
    }

    /**
     * Returns a fixed string and, unlike most methods, works without initialization.
     */
    public String CH9347GetSdkVersion() {
        return "1.7";
    }

    public void CH9347GetDeviceInfo(QueryDeviceInfoCallback callback) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        device.getDeviceInfo(callback);
    }

    public void CH9347GetUSBCfg(QueryUSBConfigCallback callback) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        device.getUSBConfig(callback);
    }


    public void CH9347GetUSBStrDescCfg(USBStrDescConfigType configType, QueryUSBStrDescConfigCallback callback) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        device.getUSBStrDesc(configType, callback);
    }

    public void CH9347ResetAllUSBCfg() throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        device.resetUSBConfig();
    }

    /**
     * Uses the same index bounds as CH9347SetGPIOCfg.
     */
    public void CH9347QueryGPIOStatus(int index, QueryGPIOStatusCallback callback) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        int num = CH9347QueryGPIOCount();
        if (index < 0 || index >= num) {
            throw new CH9347Exception("The range of the index:[0,CH9347QueryGPIOCount]");
        }
        device.queryGPIOStatus(index, callback);
    }

    public void CH9347QueryAllGPIOStatus(QueryAllGPIOStausCallback callback) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        device.queryAllGPIOStatus(callback);
    }

    /**
     * status is passed on without checks; unlike the per-pin GPIO methods, its index is not
     * compared with the GPIO count.
     */
    public void CH9347JGPIOControl(GPIO_StatusBase status, CH9347JGPIOCallback callback) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        device.controlJGPIO(status, callback);

    }


    private void writeChecked(byte[] data, int length) throws CH9347Exception {
        if (context == null) {
            throw new CH9347Exception("Please initialize the library first");
        }
        if (data == null || length <= 0 || length > 32) {
            throw new CH9347Exception("Invalid parameters");
        }
        if (data.length < length) {
            throw new CH9347Exception("Invalid parameters");
        }
        device.writeData(data, length);
    }
}
