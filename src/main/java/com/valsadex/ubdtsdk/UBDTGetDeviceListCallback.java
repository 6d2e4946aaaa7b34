/*
 * Receives the devices that the package may use.
 */
package com.valsadex.ubdtsdk;

import com.valsadex.ubdtsdk.device.UBDTDeviceInfo;

import java.util.List;

public interface UBDTGetDeviceListCallback {
    void onDeviceList(List<UBDTDeviceInfo> devices);
}
