/*
 * Callback delivering a success flag and the USBConfig read back.
 */
package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.base.USBConfig;
import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public interface QueryUSBConfigCallback {
    void onResult(boolean success, USBConfig config);
}
