/*
 * An immutable holder for the four values that CH9347SetUSBCfg takes as separate ints: vid, pid,
 * bcdDevice and maxPower. No range checks are made here.
 */
package cn.zenmerel.ch9347lib.base;

import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public class USBConfig {
    private final int vid;
    private final int pid;
    private final int bcdDevice;
    private final int maxPower;

    public int getBcdDevice() {
        return bcdDevice;
    }

    public int getMaxPower() {
        return maxPower;
    }

    public int getPid() {
        return pid;
    }

    public int getVid() {
        return vid;
    }


    public USBConfig(int vid, int pid, int bcdDevice, int maxPower) {
        this.vid = vid;
        this.pid = pid;
        this.bcdDevice = bcdDevice;
        this.maxPower = maxPower;
    }
}
