/*
 * Callback delivering a success flag and an I2C slave address as an int.
 */
package cn.zenmerel.ch9347lib.callback;

import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public interface QueryI2CSlaveAddrCallback {
    void onResult(boolean success, int addr);
}
