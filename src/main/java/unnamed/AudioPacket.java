package unnamed;

/**
 * Audio packet buffer.
 * Stores packet data and header values.
 */
final class AudioPacket {
    /** Packet contents (1416 bytes). */
    public byte[] data = new byte[1336 + 80];
    /** Number of valid payload bytes in data. */
    public int offset = 0;
    /** Packet timestamp. */
    public long rtpTime = -1;
    /** Sequence number in the current stream. */
    public int seqNo = -1; // unsigned short
    /** Packet has been processed and can be discarded. */
    public volatile boolean sent = false;
}
