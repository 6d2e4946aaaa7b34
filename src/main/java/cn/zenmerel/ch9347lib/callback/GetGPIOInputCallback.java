/*
 * Callback for a GPIO input query, delivering whether it succeeded and the level read as a
 * GPIO_VALUE.
 */
package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.base.GPIO_VALUE;
import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public interface GetGPIOInputCallback {
    /**
     * 获取GPIO电平状态回调
     * @param success 是否成功
     * @param value GPIO电平状态
     */
    void onQueryResult(boolean success, GPIO_VALUE value);
}
