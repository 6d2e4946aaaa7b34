package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.util.Copyright;

/**
 * 设备事件监听器
 */
@Copyright
public interface DeviceEventListener {
    /**
     * 设备错误回调
     * @param error 错误信息
     */
    void onDeviceError(String error);
}
