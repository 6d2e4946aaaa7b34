/*
 * Holds one GPIO pin's index, direction, value and pull-enable flag, and derives a GPIO_MODE from
 * them only when setValue runs. The constructor leaves direction and value null. Callers must
 * therefore set the direction and the enable flag before the value for the mode to match them.
 */
package cn.zenmerel.ch9347lib.base;

import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public class GPIO_Status extends GPIO_StatusBase {
    private boolean enable;
    private GPIO_MODE mode;

    public GPIO_Status(int index) {
        super(index, null, null);
    }

    public GPIO_MODE getMode() {
        return mode;
    }

    @Override
    public GPIO_VALUE getValue() {
        return super.getValue();
    }

    @Override
    public void setDir(GPIO_DIR dir) {
        super.setDir(dir);

    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * An OUT direction gives OUT whatever the enable flag is, and IN with enable off gives
     * PULL_NONE. IN with enable on gives PULL_DOWN for LOW and PULL_UP for any other value. If the
     * direction is still null, no branch matches and mode keeps its previous value.
     */
    @Override
    public void setValue(GPIO_VALUE value) {
        super.setValue(value);
        GPIO_DIR dir = super.getDir();
        if (dir == GPIO_DIR.OUT) {
            mode = GPIO_MODE.OUT;
        } else if (!enable && dir == GPIO_DIR.IN) {
            mode = GPIO_MODE.PULL_NONE;
        } else if (enable && dir == GPIO_DIR.IN) {
            if (value == GPIO_VALUE.LOW) {
                mode = GPIO_MODE.PULL_DOWN;
            } else {
                mode = GPIO_MODE.PULL_UP;
            }
        }

    }

    @Override
    public String toString() {
        // Prints ordinals, so it needs both mode and value to be non-null: setValue must have run
        // with a value after a direction was set.
        return "index:" + getIndex() + " enable:" + enable + " mode:" + mode.ordinal() + " value:" + super.getValue().ordinal();
    }
}
