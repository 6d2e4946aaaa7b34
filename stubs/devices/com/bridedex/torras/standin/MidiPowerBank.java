/*
 * Stand-in for a device: the USB MIDI power bank (VID 0x36B7), on MidiLink and UsbLink. Each byte
 * travels in a MIDI 1.0 frame 09 99 [low seven bits][01 when bit 7 is set, else 00]. Out of the
 * frames it reads packets [A5 5A][command][length][payload]: command 0x10 sets its clock to the
 * timestamp (LE32) and is answered with its status packet [A5 5A][seq][01][timestamp LE32]
 * [state of charge], framed the same way and sent three bytes at a time, as USB-MIDI event
 * packets carry them. push sends bytes to the host as they are, unframed.
 */
package com.bridedex.torras.standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiReceiver;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class MidiPowerBank implements MidiLink.Peer, UsbLink.Device {
    private final UsbDevice usbDevice = UsbLink.usbDevice("/dev/bus/usb/001/004", 0x36B7, 0x0001, 1);
    private final MidiDeviceInfo info = MidiLink.info("USB", "MIDI Power Bank");
    private final int[] frame = new int[4];
    private int framed;
    private final ByteArrayOutputStream packet = new ByteArrayOutputStream();
    private volatile MidiReceiver host;
    private int sequence;

    public volatile long timestamp;
    public volatile int timestampsReceived;
    public int socPct = 80;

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
                packet.write((frame[2] & 0x7F) | (frame[3] == 1 ? 0x80 : 0));
                takePacket();
            }
        }
    }

    /** Handles a whole packet once one is in; bytes before a packet's start are dropped. */
    private void takePacket() {
        byte[] p = packet.toByteArray();
        if ((p[0] & 0xFF) != 0xA5 || (p.length > 1 && (p[1] & 0xFF) != 0x5A)) {
            packet.reset();
            return;
        }
        if (p.length < 4 || p.length < 4 + (p[3] & 0xFF)) {
            return;
        }
        packet.reset();
        if (p[2] == 0x10 && p[3] == 4) {
            timestamp = (p[4] & 0xFF) | (p[5] & 0xFF) << 8 | (p[6] & 0xFF) << 16 | (long) (p[7] & 0xFF) << 24;
            timestampsReceived++;
            byte[] status = {(byte) 0xA5, 0x5A, (byte) sequence++, 0x01, p[4], p[5], p[6], p[7], (byte) socPct};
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
    }

    /** Sends bytes to the host's receiver as they are. */
    public void push(byte... data) {
        MidiLink.send(host, data);
    }
}
