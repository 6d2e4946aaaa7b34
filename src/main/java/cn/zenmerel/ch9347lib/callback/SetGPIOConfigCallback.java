/*
 * Callback reporting only whether a GPIO configuration write succeeded.
 */
package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public interface SetGPIOConfigCallback {
    void onResult(boolean success);
}
