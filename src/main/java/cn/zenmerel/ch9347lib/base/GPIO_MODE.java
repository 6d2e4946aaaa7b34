/*
 * A pin's mode: push-pull output, or input without pull, with pull-down or with pull-up.
 */
package cn.zenmerel.ch9347lib.base;

import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public enum GPIO_MODE {
    OUT,
    PULL_NONE,
    PULL_DOWN,
    PULL_UP,
}
