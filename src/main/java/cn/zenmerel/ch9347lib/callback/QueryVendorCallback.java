/*
 * Callback delivering a success flag and a raw byte array result.
 */
package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public interface QueryVendorCallback {
    void onResult(boolean success, byte[] data);
}
