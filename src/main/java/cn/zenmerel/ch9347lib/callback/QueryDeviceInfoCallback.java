/*
 * Callback for a chip information query, delivering a success flag and a DeviceInfo result.
 */
package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.base.DeviceInfo;
import cn.zenmerel.ch9347lib.util.Copyright;

/**
 * 查询芯片信息回调接口
 */
@Copyright
public interface QueryDeviceInfoCallback {
    void onResult(boolean success, DeviceInfo deviceInfo);
}
