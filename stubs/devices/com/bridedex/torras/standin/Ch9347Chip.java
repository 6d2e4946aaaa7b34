/*
 * Stand-in for a device: the CH9347 USB-to-UART chip, on UsbLink. It reads the SDK's command
 * frames [code][length][payload] from the bulk OUT endpoint and answers each with a 64-byte frame
 * [code|0x80][status, 0 = ok][length][payload], computed from its own state: baud rate, the 64-byte
 * device configuration, eight GPIO pins, the I2C slave address, the USB configuration and string
 * descriptors. UART bytes it is sent are kept (received()); pushUart sends UART bytes to the host
 * as [0x00][length][bytes]. Behind its UART stands the power bank (PowerBank): the UART bytes go
 * to it, and its status packet comes back over the UART through pushUart.
 */
package com.bridedex.torras.standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Ch9347Chip implements UsbLink.Device {
    private static final int VID = 0x1A86;
    private static final int PINS = 8;
    private static final int IN = 0, OUT = 1, LOW = 0, HIGH = 1, UNCHANGED = 0xFF;

    private final UsbDevice usbDevice;
    private final int chipType;
    private volatile UsbDeviceConnection connection;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final PowerBank bank = new PowerBank();

    public int baudRate = 9600;
    public final byte[] config = new byte[64];
    final int[] dir = new int[PINS], level = new int[PINS];
    final boolean[] pull = new boolean[PINS];
    int i2cAddress = 0x50;
    int[] usbConfig;
    final String[] strings = {"WCH", "CH9347", "0001"};

    /** pid 0xE207 is a CH9347 (chip type 0x00), 0xE209 the power bank variant (0x10). */
    public Ch9347Chip(String name, int pid) {
        usbDevice = UsbLink.usbDevice(name, VID, pid, 0xFF, UsbLink.endpoint(0x81, 2), UsbLink.endpoint(0x01, 2));
        chipType = pid == 0xE209 ? 0x10 : 0x00;
        resetUsbConfig();
    }

    @Override
    public UsbDevice usbDevice() {
        return usbDevice;
    }

    @Override
    public void claimed(UsbDeviceConnection c) {
        if (c == null) {
            connection = null;
        }
    }

    @Override
    public void requestReady(UsbDeviceConnection c) {
        connection = c;
        Thread serve = new Thread(() -> serve(c), "CH9347-chip");
        serve.setDaemon(true);
        serve.start();
    }

    /** The UART bytes the host has written so far. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /** Sends UART bytes to the host, up to 62 of them. */
    public void pushUart(byte... data) {
        byte[] frame = new byte[64];
        frame[1] = (byte) data.length;
        System.arraycopy(data, 0, frame, 2, data.length);
        send(connection, frame);
    }

    private void serve(UsbDeviceConnection c) {
        byte[] header = new byte[2];
        while (UsbLink.readSent(c, header, () -> connection == c)) {
            byte[] payload = new byte[header[1] & 0xFF];
            if (!UsbLink.readSent(c, payload, () -> connection == c)) {
                return;
            }
            byte[] answer = answer(header[0] & 0xFF, payload);
            byte[] frame = new byte[64];
            frame[0] = (byte) (header[0] | 0x80);
            frame[1] = (byte) (answer == null ? 1 : 0);
            if (answer != null) {
                frame[2] = (byte) answer.length;
                System.arraycopy(answer, 0, frame, 3, answer.length);
            }
            send(c, frame);
        }
    }

    private void send(UsbDeviceConnection c, byte[] frame) {
        if (c != null) {
            UsbLink.deliver(c, frame);
        }
    }

    /** The answer's payload, or null when the command fails. */
    synchronized byte[] answer(int code, byte[] p) {
        switch (code) {
            case 0x10:
                received.write(p, 0, p.length);
                for (byte b : p) {
                    byte[] status = bank.take(b & 0xFF);
                    if (status != null) {
                        pushUart(status);
                    }
                }
                return new byte[0];
            case 0x11:
                baudRate = le(p, 0, 4);
                return new byte[0];
            case 0x12:
                return Arrays.copyOf(config, 61);
            case 0x13:
                System.arraycopy(p, 0, config, 0, Math.min(p.length, 64));
                return new byte[0];
            case 0x14:
                return pin(p) ? configure(p[0], p[1]) : null;
            case 0x15:
                if (!pin(p) || dir[p[0]] != OUT) {
                    return null;
                }
                level[p[0]] = p[1];
                return new byte[0];
            case 0x16:
                return pin(p) ? new byte[] {(byte) level[p[0]]} : null;
            case 0x17:
                return new byte[] {PINS};
            case 0x18:
                return pin(p) ? status(p[0]) : null;
            case 0x19: {
                byte[] all = new byte[1 + 3 * PINS];
                all[0] = PINS;
                for (int i = 0; i < PINS; i++) {
                    System.arraycopy(status(i), 0, all, 1 + 3 * i, 3);
                }
                return all;
            }
            case 0x1A:
                return pin(p) ? jgpio(p[0], p[1] & 0xFF, p[2] & 0xFF) : null;
            case 0x1B:
                return new byte[] {(byte) i2cAddress};
            case 0x1C:
                i2cAddress = p[0] & 0xFF;
                return new byte[0];
            case 0x1D:
                usbConfig = new int[] {le(p, 0, 2), le(p, 2, 2), le(p, 4, 2), le(p, 6, 2)};
                return new byte[0];
            case 0x1E: {
                byte[] out = new byte[8];
                for (int i = 0; i < 4; i++) {
                    out[2 * i] = (byte) usbConfig[i];
                    out[2 * i + 1] = (byte) (usbConfig[i] >> 8);
                }
                return out;
            }
            case 0x1F:
                resetUsbConfig();
                return new byte[0];
            case 0x20:
                strings[p[0]] = new String(p, 1, p.length - 1, StandardCharsets.UTF_8);
                return new byte[0];
            case 0x21:
                return strings[p[0]].getBytes(StandardCharsets.UTF_8);
            case 0x22: {
                byte[] version = "V1.1".getBytes(StandardCharsets.US_ASCII);
                byte[] info = new byte[1 + version.length];
                info[0] = config[0];
                System.arraycopy(version, 0, info, 1, version.length);
                return info;
            }
            case 0x23:
                return new byte[] {(byte) chipType};
            default:
                return null;
        }
    }

    private void resetUsbConfig() {
        usbConfig = new int[] {VID, usbDevice.getProductId(), 0x0100, 100};
    }

    private static boolean pin(byte[] p) {
        return p.length > 0 && p[0] >= 0 && p[0] < PINS;
    }

    /** Modes OUT, PULL_NONE, PULL_DOWN, PULL_UP: an input pin with a pull reads its pull's level. */
    private byte[] configure(int i, int mode) {
        if (mode < 0 || mode > 3) {
            return null;
        }
        dir[i] = mode == 0 ? OUT : IN;
        pull[i] = mode >= 2;
        if (mode >= 1) {
            level[i] = mode == 3 ? HIGH : LOW;
        }
        return new byte[0];
    }

    private byte[] status(int i) {
        return new byte[] {(byte) dir[i], (byte) level[i], (byte) (pull[i] ? 1 : 0)};
    }

    private byte[] jgpio(int i, int direction, int value) {
        if (direction != UNCHANGED) {
            dir[i] = direction;
        }
        if (value != UNCHANGED) {
            if (dir[i] != OUT) {
                return null;
            }
            level[i] = value;
        }
        byte[] all = new byte[1 + 2 * PINS];
        all[0] = PINS;
        for (int k = 0; k < PINS; k++) {
            all[1 + 2 * k] = (byte) dir[k];
            all[2 + 2 * k] = (byte) level[k];
        }
        return all;
    }

    private static int le(byte[] p, int offset, int size) {
        int v = 0;
        for (int i = size - 1; i >= 0; i--) {
            v = (v << 8) | (p[offset + i] & 0xFF);
        }
        return v;
    }
}
