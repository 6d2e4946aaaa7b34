/*
 * Stand-in for a device: a UBDT power bank on MidiLink, named by its manufacturer and product
 * ("superbattery" is one the app looks for). It takes firmware over YMODEM: once the host connects
 * it asks with 'C'; blocks come as [SOH 128 | STX 1024][n][255 - n][data][CRC-16 big-endian].
 * Block 0 names the file ("name\0size") and is answered ACK 'C'; the next data block in sequence
 * is ACKed, a repeated one ACKed again, any other or a bad CRC NAKed. EOT ends the file (ACK 'C'),
 * and an empty block 0 ends the session (ACK).
 */
package com.bridedex.torras.standin;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiReceiver;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class UbdtPowerBank implements MidiLink.Peer {
    private static final int SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, C = 'C';

    private final MidiDeviceInfo info;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private volatile MidiReceiver host;
    private int expected;

    public UbdtPowerBank(String manufacturer, String product) {
        info = MidiLink.info(manufacturer, product);
    }

    @Override
    public MidiDeviceInfo info() {
        return info;
    }

    @Override
    public void connected(MidiReceiver receiver) {
        host = receiver;
        if (receiver != null) {
            expected = 0;
            send(C);
        }
    }

    @Override
    public synchronized void received(byte[] data, int offset, int count) {
        in.write(data, offset, count);
        byte[] b = in.toByteArray();
        while (b.length > 0) {
            int type = b[0];
            int length = type == SOH ? 133 : type == STX ? 1029 : 1;
            if (b.length < length) {
                break;
            }
            if (type == EOT) {
                expected = 0;
                send(ACK, C);
            } else if (type == SOH || type == STX) {
                block(Arrays.copyOfRange(b, 1, length));
            }
            b = Arrays.copyOfRange(b, length, b.length);
        }
        in.reset();
        in.write(b, 0, b.length);
    }

    /** One block without its type byte: [n][255 - n][data][CRC]. */
    private void block(byte[] b) {
        int n = b[0] & 0xFF;
        int dataLength = b.length - 4;
        int crc = (b[b.length - 2] & 0xFF) << 8 | (b[b.length - 1] & 0xFF);
        if ((n ^ (b[1] & 0xFF)) != 0xFF || crc != crc16(b, 2, dataLength)) {
            send(NAK);
        } else if (n == 0 && expected == 0) {
            if (b[2] == 0) {
                send(ACK);
                return;
            }
            expected = 1;
            send(ACK, C);
        } else if (n == (expected & 0xFF)) {
            expected++;
            send(ACK);
        } else if (n == ((expected - 1) & 0xFF)) {
            send(ACK);
        } else {
            send(NAK);
        }
    }

    /** CRC-16/XMODEM: polynomial 0x1021, starting at 0. */
    private static int crc16(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private void send(int... bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) bytes[i];
        }
        MidiLink.send(host, out);
    }
}
