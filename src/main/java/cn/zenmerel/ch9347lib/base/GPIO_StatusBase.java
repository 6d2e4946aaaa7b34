/*
 * A plain mutable holder for a GPIO pin's index, direction and value. The index is fixed at
 * construction, while direction and value can be changed later and may be null.
 */
package cn.zenmerel.ch9347lib.base;

public class GPIO_StatusBase {
    private int index;

    public GPIO_StatusBase(int index, GPIO_DIR dir, GPIO_VALUE value) {
        this.index = index;
        this.dir = dir;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public void setDir(GPIO_DIR dir) {
        this.dir = dir;
    }

    public GPIO_DIR getDir() {
        return dir;
    }

    private GPIO_DIR dir;

    public void setValue(GPIO_VALUE value) {
        this.value = value;
    }

    public GPIO_VALUE getValue() {
        return value;
    }

    private GPIO_VALUE value;
}
