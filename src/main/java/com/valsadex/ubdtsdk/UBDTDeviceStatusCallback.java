/*
 * Told when the USB environment fails to start and when a device comes or goes.
 */
package com.valsadex.ubdtsdk;

import com.valsadex.ubdtsdk.device.UBDTDeviceInfo;

public interface UBDTDeviceStatusCallback {
    void onInitError(String error);

    void onDeviceInput(UBDTDeviceInfo deviceInfo);

    void onDeviceOutput(UBDTDeviceInfo deviceInfo);
}
