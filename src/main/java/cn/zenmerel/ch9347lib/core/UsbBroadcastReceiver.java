/*
 * Relays two USB broadcasts to a listener: a device being detached, and the answer to a permission
 * request sent under this library's own action string. Only one vendor ID with two product IDs get
 * through; any other action or device is dropped silently.
 */
package cn.zenmerel.ch9347lib.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.ch9347lib.util.Copyright;

/**
 * USB广播接收器
 */
@Copyright
public class UsbBroadcastReceiver extends BroadcastReceiver {
    
    /**
     * May be null; both callbacks check it before use.
     */
    private UsbEventListener listener;
    
    public interface UsbEventListener {
        void onPermissionResult(UsbDevice device, boolean granted);
        void onDeviceDetached(UsbDevice device);
    }
    
    public UsbBroadcastReceiver(UsbEventListener listener) {
        this.listener = listener;
    }
    
    /**
     * 检查是否为支持的设备
     */
    private boolean isSupportedDevice(UsbDevice device) {
        // Both IDs must match exactly; a device with the right vendor but another product ID is
        // rejected.
        return device.getVendorId() == 6790 && 
              (device.getProductId() == 57863 || 
               device.getProductId() == 57865);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        
        // Both handled actions need a device, so intents without the extra end here and the
        // listener never gets null.
        if (device == null) {
            return;
        }
        
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            if (isSupportedDevice(device) && listener != null) {
                listener.onDeviceDetached(device);
            }
        } else if ("cn.zenmerel.ch9347lib.usb.permission".equals(action)) {
            // A missing grant extra counts as denied.
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (isSupportedDevice(device) && listener != null) {
                listener.onPermissionResult(device, granted);
            }
        }
    }
}
