/*
 * Stand-in glue for USB devices under Robolectric: a UsbManager shadow that hands each opened
 * connection to the device stand-in registered under the device's name and answers permission
 * requests as the user would; a UsbDeviceConnection shadow that tells the device when its
 * interface is claimed or released and hands it control transfers and reads of IN endpoints; a
 * UsbRequest shadow that tells the device when a request on an IN endpoint is ready. Bulk OUT
 * data reaches the device through ShadowUsbDeviceConnection's outgoing stream. A detached device's
 * transfers fail, as an unplugged one's do.
 * Its shadows are listed in src/test/resources/robolectric.properties.
 */
package com.bridedex.torras.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class UsbLink {
    /** A device stand-in, told of what the host does on its connection. */
    public interface Device {
        UsbDevice usbDevice();

        /** The interface was claimed on this connection, or released when it is null. */
        void claimed(UsbDeviceConnection connection);

        /** A control transfer; answers its length, or -1. */
        default int control(int requestType, int request, int value, byte[] buffer, int length) {
            return -1;
        }

        /** A transfer reading an IN endpoint; answers the bytes read, or -1 when none came. */
        default int readIn(byte[] buffer, int length, int timeout) {
            return -1;
        }

        /** A UsbRequest now reads the IN endpoint on this connection. */
        default void requestReady(UsbDeviceConnection connection) {
        }
    }

    static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    /** What the user answers to a permission request. */
    public static volatile boolean grantOnRequest = true;

    private UsbLink() {
    }

    /** Attaches a device stand-in, without permission held yet. */
    public static void attach(Device device) {
        DEVICES.put(device.usbDevice().getDeviceName(), device);
        manager().addOrUpdateUsbDevice(device.usbDevice(), false);
    }

    /** Unplugs a device stand-in: transfers on its open connections fail from then on. */
    public static void detach(Device device) {
        DEVICES.remove(device.usbDevice().getDeviceName());
        manager().removeUsbDevice(device.usbDevice());
    }

    private static ShadowUsbManager manager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    /**
     * Reads exactly buffer.length bytes that the host sent on the connection; between two writer
     * threads the pipe reports itself broken, so that is waited out. False once open says no.
     */
    static boolean readSent(UsbDeviceConnection connection, byte[] buffer, BooleanSupplier open) {
        InputStream in = Shadows.shadowOf(connection).getOutgoingDataStream();
        int read = 0;
        while (read < buffer.length && open.getAsBoolean()) {
            try {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    return false;
                }
                read += n;
            } catch (IOException writerGone) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return read == buffer.length;
    }

    /**
     * Hands a packet to the UsbRequest reading the connection's IN endpoint and wakes its reader,
     * as a flush would; dropped once no request reads any more.
     */
    static void deliver(UsbDeviceConnection connection, byte[] packet) {
        ShadowUsbDeviceConnection shadow = Shadows.shadowOf(connection);
        try {
            shadow.writeIncomingData(packet);
            Object listener = ReflectionHelpers.getField(shadow, "dataListener");
            UsbRequest request = ReflectionHelpers.callInstanceMethod(listener, "getUsbRequest");
            wake(ReflectionHelpers.getField(Shadow.extract(request), "incomingDataPipedInputStream"));
        } catch (IllegalStateException | NullPointerException closed) {
        }
    }

    private static void wake(Object pipe) {
        synchronized (pipe) {
            pipe.notifyAll();
        }
    }

    static UsbEndpoint endpoint(int address, int attributes) {
        return ReflectionHelpers.callConstructor(UsbEndpoint.class,
                ClassParameter.from(int.class, address), ClassParameter.from(int.class, attributes),
                ClassParameter.from(int.class, 64), ClassParameter.from(int.class, 1));
    }

    static UsbDevice usbDevice(String name, int vid, int pid, int interfaceClass, UsbEndpoint... endpoints) {
        UsbInterface intf = ReflectionHelpers.callConstructor(UsbInterface.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, name), ClassParameter.from(int.class, interfaceClass),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        ReflectionHelpers.setField(intf, "mEndpoints", endpoints);
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", name);
        ReflectionHelpers.setField(device, "mVendorId", vid);
        ReflectionHelpers.setField(device, "mProductId", pid);
        ReflectionHelpers.setField(device, "mInterfaces", new UsbInterface[] {intf});
        return device;
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Override
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            Connection shadow = Shadow.extract(connection);
            shadow.device = DEVICES.get(device.getDeviceName());
            return connection;
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            boolean granted = grantOnRequest;
            addOrUpdateUsbDevice(device, granted);
            Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, answer);
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject private UsbDeviceConnection realConnection;
        volatile Device device;

        @Override
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            boolean claimed = super.claimInterface(intf, force);
            if (claimed && device != null) {
                device.claimed(realConnection);
            }
            return claimed;
        }

        @Override
        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            if (device != null) {
                device.claimed(null);
            }
            return super.releaseInterface(intf);
        }

        private boolean gone() {
            return device == null || !DEVICES.containsValue(device);
        }

        @Override
        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                int length, int timeout) {
            return gone() ? -1 : device.control(requestType, request, value, buffer, length);
        }

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                return gone() ? -1 : device.readIn(buffer, length, timeout);
            }
            int sent = super.bulkTransfer(endpoint, buffer, length, timeout);
            wake(ReflectionHelpers.getField(this, "outgoingDataPipedInputStream"));
            return sent;
        }
    }

    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        @Override
        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            boolean ready = super.initialize(connection, endpoint);
            Connection shadow = Shadow.extract(connection);
            if (ready && endpoint.getDirection() == UsbConstants.USB_DIR_IN && shadow.device != null) {
                shadow.device.requestReady(connection);
            }
            return ready;
        }
    }
}
