/*
 * Callback for a string descriptor query: success flag, which descriptor type, and its string
 * value.
 */
package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.base.USBStrDescConfigType;
import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public interface QueryUSBStrDescConfigCallback {
    void onResult(boolean success, USBStrDescConfigType type, String value);
}
