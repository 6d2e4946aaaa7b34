/*
 * The device filter: once set, device search accepts only devices whose IDs match a condition.
 */
package cn.zenmerel.ch9347lib;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch9347lib.base.DeviceFilterCondition;

import java.util.ArrayList;
import java.util.List;

public class DeviceFilter {
    private static volatile List<DeviceFilterCondition> conditions = new ArrayList<>();

    /** Takes a non-empty list without null entries; anything else is refused and changes nothing. */
    public static boolean set(List<DeviceFilterCondition> list) {
        if (list == null || list.isEmpty() || list.contains(null)) {
            DebugLog.log("SetDeviceFilter refused");
            return false;
        }
        conditions = new ArrayList<>(list);
        return true;
    }

    /** With no filter set every device passes. */
    static boolean accepts(UsbDevice device) {
        List<DeviceFilterCondition> list = conditions;
        if (list.isEmpty()) {
            return true;
        }
        for (DeviceFilterCondition condition : list) {
            if (condition.getVid() == device.getVendorId() && condition.getPid() == device.getProductId()) {
                return true;
            }
        }
        return false;
    }
}
