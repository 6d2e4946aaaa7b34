/*
 * Stand-in for a device: the power bank itself, as it stands behind MidiPowerBank's MIDI frames and
 * behind Ch9347Chip's UART. Out of the bytes it is sent it reads packets [A5 5A][command][length]
 * [payload]: command 0x10 sets its clock to the timestamp (LE32) and is answered with its status
 * packet [A5 5A][seq][01][timestamp LE32][state of charge].
 */
package com.bridedex.torras.standin;

import java.io.ByteArrayOutputStream;

public class PowerBank {
    private final ByteArrayOutputStream packet = new ByteArrayOutputStream();
    private int sequence;

    public volatile long timestamp;
    public volatile int timestampsReceived;
    public int socPct = 80;

    /**
     * Takes one byte the host sent; returns the status packet to answer with once the byte ends a
     * timestamp packet, else null. Bytes before a packet's start are dropped.
     */
    synchronized byte[] take(int b) {
        packet.write(b);
        byte[] p = packet.toByteArray();
        if ((p[0] & 0xFF) != 0xA5 || (p.length > 1 && (p[1] & 0xFF) != 0x5A)) {
            packet.reset();
            return null;
        }
        if (p.length < 4 || p.length < 4 + (p[3] & 0xFF)) {
            return null;
        }
        packet.reset();
        if (p[2] != 0x10 || p[3] != 4) {
            return null;
        }
        timestamp = (p[4] & 0xFF) | (p[5] & 0xFF) << 8 | (p[6] & 0xFF) << 16 | (long) (p[7] & 0xFF) << 24;
        timestampsReceived++;
        return new byte[] {(byte) 0xA5, 0x5A, (byte) sequence++, 0x01, p[4], p[5], p[6], p[7], (byte) socPct};
    }
}
