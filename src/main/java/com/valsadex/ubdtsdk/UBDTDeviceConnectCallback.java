/*
 * Answers a connect request and reports a later disconnect.
 */
package com.valsadex.ubdtsdk;

import com.valsadex.ubdtsdk.device.UBDTDeviceInfo;

public interface UBDTDeviceConnectCallback {
    void onDeviceConnected(UBDTDeviceInfo deviceInfo);

    void onConnectError(String error);

    void onDeviceDisconnected();
}
