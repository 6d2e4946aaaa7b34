/*
 * Checked exception for device errors, carrying only a message string.
 */
package cn.zenmerel.ch9347lib.exception;

import cn.zenmerel.ch9347lib.util.Copyright;

/**
 * CH9347设备异常
 */
@Copyright
public class CH9347Exception extends Exception {
    public CH9347Exception(String message) {
        super(message);
    }
}
