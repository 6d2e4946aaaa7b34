/*
 * Stand-in for a device: the USB MIDI power bank (VID 0x36B7), on MidiLink and UsbLink. Each byte
 * travels in a MIDI 1.0 frame 09 99 [low seven bits][01 when bit 7 is set, else 00]. The bytes go
 * to the power bank (PowerBank), and its status packet goes back framed the same way and sent three
 * bytes at a time, as USB-MIDI event packets carry them. push sends bytes to the host as they are,
 * unframed.
 */
package com.bridedex.torras.standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiReceiver;

import java.util.Arrays;

public class MidiPowerBank extends PowerBank implements MidiLink.Peer, UsbLink.Device {
    private final UsbDevice usbDevice = UsbLink.usbDevice("/dev/bus/usb/001/004", 0x36B7, 0x0001, 1);
    private final MidiDeviceInfo info = MidiLink.info("USB", "MIDI Power Bank");
    private final int[] frame = new int[4];
    private int framed;
    private volatile MidiReceiver host;

    @Override
    public MidiDeviceInfo info() {
        return info;
    }

    @Override
    public UsbDevice usbDevice() {
        return usbDevice;
    }

    @Override
    public void claimed(UsbDeviceConnection connection) {
    }

    @Override
    public void connected(MidiReceiver receiver) {
        host = receiver;
    }

    /** The host is connected to the output port. */
    public boolean hostConnected() {
        return host != null;
    }

    @Override
    public synchronized void received(byte[] data, int offset, int count) {
        for (int i = offset; i < offset + count; i++) {
            int b = data[i] & 0xFF;
            if ((framed == 0 && b != 0x09) || (framed == 1 && b != 0x99)) {
                framed = 0;
                continue;
            }
            frame[framed++] = b;
            if (framed == 4) {
                framed = 0;
                byte[] status = take((frame[2] & 0x7F) | (frame[3] == 1 ? 0x80 : 0));
                if (status != null) {
                    answer(status);
                }
            }
        }
    }

    /** Sends a packet framed, three bytes at a time. */
    private void answer(byte[] status) {
        byte[] out = new byte[status.length * 4];
        for (int i = 0; i < status.length; i++) {
            out[4 * i] = 0x09;
            out[4 * i + 1] = (byte) 0x99;
            out[4 * i + 2] = (byte) (status[i] & 0x7F);
            out[4 * i + 3] = (byte) (status[i] < 0 ? 1 : 0);
        }
        for (int i = 0; i < out.length; i += 3) {
            push(Arrays.copyOfRange(out, i, Math.min(out.length, i + 3)));
        }
    }

    /** Sends bytes to the host's receiver as they are. */
    public void push(byte... data) {
        MidiLink.send(host, data);
    }
}
