/*
 * Stand-in for a device: the HID power bank (VID/PID 0xFFFF), on UsbLink. It has one HID
 * interface with an interrupt IN endpoint only, so the host's 64-byte reports come as SET_REPORT
 * control transfers. Each report leaves one reply pending, read through a UsbRequest or a transfer
 * on the IN endpoint: 0x01 gives the telemetry report [05 A5 5A][seq][01][timestamp LE32] and its
 * fields from byte 9; 0x0C [register][length][data] writes a register (0x50 = A5 enters
 * engineering mode, which 0x60/0x70/0x80 need; 0x90 sets the clock) and is acknowledged as
 * [0C][register][status]; 0x10 turns fast charge on and is acknowledged as [10][00].
 */
package com.bridedex.torras.standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class HidPowerBank implements UsbLink.Device {
    private final UsbDevice usbDevice = UsbLink.usbDevice("/dev/bus/usb/001/003", 0xFFFF, 0xFFFF, 3,
            UsbLink.endpoint(0x81, 3));
    private byte[] pending;
    private int sequence;

    public boolean engineeringMode, fastCharge;
    public long timestamp;
    public int cycleCount = 12, socPct = 80, voltage = 1240;
    public final int[] currentDate = new int[3], productionDate = new int[3];

    @Override
    public UsbDevice usbDevice() {
        return usbDevice;
    }

    @Override
    public synchronized void claimed(UsbDeviceConnection connection) {
        pending = null;
    }

    @Override
    public synchronized int control(int requestType, int request, int value, byte[] buffer, int length) {
        if (requestType != 0x21 || request != 0x09 || length < 3) {
            return -1;
        }
        switch (buffer[0]) {
            case 0x01:
                pending = telemetry();
                break;
            case 0x0C:
                pending = new byte[] {0x0C, buffer[1], (byte) (write(buffer[1] & 0xFF, buffer) ? 0 : 1)};
                break;
            case 0x10:
                fastCharge = true;
                pending = new byte[] {0x10, 0};
                break;
            default:
                return -1;
        }
        return length;
    }

    @Override
    public synchronized int readIn(byte[] buffer, int length, int timeout) {
        if (pending == null) {
            return -1;
        }
        int n = Math.min(length, 64);
        System.arraycopy(report(), 0, buffer, 0, n);
        return n;
    }

    @Override
    public synchronized void requestReady(UsbDeviceConnection connection) {
        if (pending != null) {
            UsbLink.deliver(connection, report());
        }
    }

    /** Takes the pending reply as a zero-padded 64-byte report. */
    private byte[] report() {
        byte[] report = new byte[64];
        System.arraycopy(pending, 0, report, 0, pending.length);
        pending = null;
        return report;
    }

    private boolean write(int register, byte[] b) {
        if (register == 0x50) {
            engineeringMode = b[3] == (byte) 0xA5;
            return engineeringMode;
        }
        if (register == 0x90) {
            timestamp = u(b, 3) | u(b, 4) << 8 | u(b, 5) << 16 | (long) u(b, 6) << 24;
            return true;
        }
        if (!engineeringMode) {
            return false;
        }
        switch (register) {
            case 0x60:
            case 0x70: {
                int[] date = register == 0x60 ? currentDate : productionDate;
                date[0] = u(b, 3) | u(b, 4) << 8;
                date[1] = u(b, 5);
                date[2] = u(b, 6);
                return true;
            }
            case 0x80:
                cycleCount = u(b, 3) | u(b, 4) << 8;
                return true;
            default:
                return false;
        }
    }

    /** Telemetry: charge state 2 with fast charge on (current 3 A), else 1 (1 A). */
    private byte[] telemetry() {
        int current = fastCharge ? 300 : 100;
        int[] fields = {
            socPct, 10000 & 0xFF, 10000 >> 8, 0, 0, voltage & 0xFF, voltage >> 8, current & 0xFF, current >> 8,
            voltage * current / 1000 & 0xFF, voltage * current / 1000 >> 8, fastCharge ? 2 : 1,
            cycleCount & 0xFF, cycleCount >> 8, 25, 0, 28, 0, 2, 620 & 0xFF, 620 >> 8, 620 & 0xFF, 620 >> 8,
            45, 0, 9800 & 0xFF, 9800 >> 8, 0, 0, 0, 0, 0, 0, 0
        };
        byte[] r = new byte[9 + fields.length];
        r[0] = 0x05;
        r[1] = (byte) 0xA5;
        r[2] = 0x5A;
        r[3] = (byte) sequence++;
        r[4] = 0x01;
        for (int i = 0; i < 4; i++) {
            r[5 + i] = (byte) (timestamp >> (8 * i));
        }
        for (int i = 0; i < fields.length; i++) {
            r[9 + i] = (byte) fields[i];
        }
        return r;
    }

    private static int u(byte[] b, int i) {
        return b[i] & 0xFF;
    }
}
