/*
 * Process-wide facade that forwards each call to one shared Ubdt object, so every caller works
 * against the same underlying state. initialize hands that object the context and status callback
 * plus the object itself; later calls pass their callbacks straight through. The singleton comes
 * from a nested holder class whose static field is built the first time the holder is touched, and
 * class loading makes that creation happen once.
 */
package com.valsadex.ubdtsdk;

import android.content.Context;

import com.valsadex.ubdtsdk.device.UBDTDeviceInfo;
import com.jni.Ubdt;

public class UBDTManager {

    Ubdt ubdt = new Ubdt();

    /**初始化USB环境
     */
    public void initialize(Context context, UBDTDeviceStatusCallback callback) {
        ubdt.initUBDT(context, callback, ubdt);
    }

    /**
     * 获取设备列表
     */
    public void getDeviceList(UBDTGetDeviceListCallback callback) {
        ubdt.getDeviceList(callback);
    }

    /**
     * 通过设备信息，连接UBDT设备
     */
    public void connectDevice(UBDTDeviceInfo deviceInfo, UBDTDeviceConnectCallback callback) {
        ubdt.connectDevice(deviceInfo, callback);
    }

    /**
     *  查询设备是否连接
     */
    public void isConnected(UBDTConnectStatusCallback callback) {
        ubdt.isConnected(callback);
    }

    /**
     * 断开当前连接的设备
     */
    public void disconnect() {
        ubdt.disconnect();
    }


    /**
     * 发送消息到设备
     * @param message 待发送的消息
     */
    public void sendSysExHex(byte[] message) {
        ubdt.sendSysExHex(message);
    }

    /**
     * 设置接收数据监听器
     * @param listener 数据监听器
     */
    public void setReceiveListener(UBDTSendMsgCallback listener) {
        ubdt.setSendMsgCallback(listener);
    }

    /**
     * Private so instances come only from getInstance or the holder field.
     */
    private UBDTManager() {}
    public static UBDTManager getInstance() {
        return UBDTManager.UBDTManagerHolder.instance;
    }
    public static class UBDTManagerHolder {
        public static UBDTManager instance = new UBDTManager();
    }
}
