/*
 * A pin's direction.
 */
package cn.zenmerel.ch9347lib.base;

import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public enum GPIO_DIR {
    IN,
    OUT,
}
