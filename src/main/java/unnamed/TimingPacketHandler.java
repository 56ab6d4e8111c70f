package unnamed;

import java.io.IOException;

final class TimingPacketHandler implements NetworkAction {
    private RaopServer mains;
    
    TimingPacketHandler(RaopServer s) {
        mains = s;
    }
    
    @Override
    public final void perform() throws IOException {
        mains.timingSocket.receive(mains.syncPacket);
        mains.syncReader.bitOffset = 0;
        
        int reserved = (int)mains.syncReader.readBits(8) & 0xff;
        int payload_type = (int)mains.syncReader.readBits(8) & 0x7f;
        
        // Only version byte 0x80 with payload type 0x53 is accepted here.
        if (reserved != 0x80 || payload_type != 0x53) {
            AppLog.info("RAOPServer", "UNKNOWN TIMING rx " + Integer.toHexString(reserved) + " | " + Integer.toHexString(payload_type));
            return;
        }
        
        int sequencenbr = (int) mains.syncReader.readShort() & 0xffff;
        
        // ignore the next 4 bytes for now
        long now2 = mains.syncReader.readInt(32);
        
        // These three 64-bit fields are read only to advance the reader; none is used.
        long rptime = mains.syncReader.readLong(64);          // 64 bits !
        long ntptime = mains.syncReader.readLong(64);    // 64 bits !
        long sendtime = mains.syncReader.readLong(64);       // 64 bits !
        
        synchronized (mains.sentLock) {
            // Wakes one thread waiting on sentLock once a timing reply has arrived.
            mains.sentLock.notify();
        }
    }
}
