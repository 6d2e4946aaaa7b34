/*
 * Callback reporting whether opening a device succeeded, plus a device name string.
 */
package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.util.Copyright;

/**
 * 打开USB设备回调接口
 */
@Copyright
public interface OpenDeviceCallback {
    void onResult(boolean success, String deviceName);
}
