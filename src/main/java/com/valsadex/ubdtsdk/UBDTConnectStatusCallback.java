/*
 * Answers whether a device is connected.
 */
package com.valsadex.ubdtsdk;

public interface UBDTConnectStatusCallback {
    void onConnectStatus(boolean connected);
}
