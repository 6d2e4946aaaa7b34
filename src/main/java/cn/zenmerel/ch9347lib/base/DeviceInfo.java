/*
 * An immutable pair of a version string and a device mode, set once through the constructor and
 * read back through the getters.
 */
package cn.zenmerel.ch9347lib.base;

import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public class DeviceInfo {
    private final String version;

    public String getVersion() {
        return version;
    }

    public short getDevMode() {
        return devMode;
    }

    private final short devMode;

    public DeviceInfo(String version, short devMode) {
        this.version = version;
        this.devMode = devMode;
    }

}
