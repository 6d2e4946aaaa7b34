/*
 * Callback for asynchronous reads, passing a byte array plus a separate int length.
 */
package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.util.Copyright;

/**
 *  异步读取数据回调接口
 */
@Copyright
public interface ReadDataCallback {
    void onReadData(byte[] data, int length);
}
