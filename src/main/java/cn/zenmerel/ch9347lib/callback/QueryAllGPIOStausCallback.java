/*
 * Callback for an all-GPIO query, delivering a success flag and a list of GPIO_Status entries.
 */
package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.base.GPIO_Status;
import cn.zenmerel.ch9347lib.util.Copyright;

import java.util.List;

@Copyright
public interface QueryAllGPIOStausCallback {
    void onQueryResult(boolean success, List<GPIO_Status> statusList);
}
