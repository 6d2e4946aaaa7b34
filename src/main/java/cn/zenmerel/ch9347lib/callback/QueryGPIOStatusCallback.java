/*
 * Callback for a single GPIO query, delivering a success flag and one GPIO_Status.
 */
package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.base.GPIO_Status;
import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public interface QueryGPIOStatusCallback {
    void onQueryResult(boolean success, GPIO_Status status);
}
