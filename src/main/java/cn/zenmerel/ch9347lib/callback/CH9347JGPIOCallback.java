/*
 * Callback receiving a success flag and a list of GPIO status entries.
 */
package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.base.GPIO_StatusBase;

import java.util.List;

public interface CH9347JGPIOCallback {
    void onResult(boolean success, List<GPIO_StatusBase> statusList);
}
