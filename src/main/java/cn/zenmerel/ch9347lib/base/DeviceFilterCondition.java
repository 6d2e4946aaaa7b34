/*
 * One vendor and product ID pair that CH9347SetDeviceFilter lets device search accept.
 */
package cn.zenmerel.ch9347lib.base;

import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public class DeviceFilterCondition {
    private final int vid;
    private final int pid;

    public DeviceFilterCondition(int vid, int pid) {
        this.vid = vid;
        this.pid = pid;
    }

    public int getVid() {
        return vid;
    }

    public int getPid() {
        return pid;
    }
}
