/*
 * Tells whether a message went out, hands on bytes the device sends, and reports errors.
 */
package com.valsadex.ubdtsdk;

public interface UBDTSendMsgCallback {
    void onMessageSent(boolean state);

    void onMessageReceived(byte[] data);

    void onError(String error);
}
