/*
 * Callback reporting only whether setting a GPIO output succeeded.
 */
package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public interface SetGPIOOutputCallback {
    void onResult(boolean success);
}
