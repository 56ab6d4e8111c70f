package unnamed;

import java.io.IOException;

final class TimingPacketHandler implements NetworkAction {
    private RaopServer server;
    
    TimingPacketHandler(RaopServer server) {
        this.server = server;
    }
    
    @Override
    public final void perform() throws IOException {
        server.timingSocket.receive(server.timingPacket);
        server.timingReader.bitOffset = 0;
        
        int version = (int)server.timingReader.readBits(8) & 0xff;
        int payloadType = (int)server.timingReader.readBits(8) & 0x7f;
        
        // Only version byte 0x80 with payload type 0x53 is accepted here.
        if (version != 0x80 || payloadType != 0x53) {
            AppLog.info("RAOPServer", "UNKNOWN TIMING rx " + Integer.toHexString(version) + " | " + Integer.toHexString(payloadType));
            return;
        }
        
        int sequencenbr = server.timingReader.readShort() & 0xffff;
        
        // ignore the next 4 bytes for now
        long padding = server.timingReader.readInt(32);
        
        // These three 64-bit fields are read only to advance the reader; none is used.
        long rptime = server.timingReader.readLong(64);          // 64 bits !
        long ntptime = server.timingReader.readLong(64);    // 64 bits !
        long sendtime = server.timingReader.readLong(64);       // 64 bits !
        
        synchronized (server.sentLock) {
            // Wakes one thread waiting on sentLock once a timing reply has arrived.
            server.sentLock.notify();
        }
    }
}
