package unnamed;

import java.io.IOException;

final class ControlPacketHandler implements NetworkAction {
    private RaopServer server;

    ControlPacketHandler(RaopServer server) {
        this.server = server;
    }

    @Override
    public final void perform() throws IOException {
        server.controlSocket.receive(server.controlPacket);
        server.controlReader.bitOffset = 0;
        
        int version = (int)server.controlReader.readBits(8) & 0xff;
        int payloadType = (int)server.controlReader.readBits(8) & 0x7f;
        
        // Payload type 0x54 packets are ignored.
        if (payloadType == 0x54) {
            return;
        }
        
        // this can be either RESEND or a BAD AUDIO packet
        else if (version == 0x80 && payloadType == 0x56) {
            int itt = server.controlReader.readShort() & 0xffff;
            // A value of 1 here is treated as an error report naming a sequence number.
            if (itt == 1) {
                int seqno = server.controlReader.readShort() & 0xffff;
                AppLog.info("RAOPServer", "RESEND rx ERROR seqNo=" + seqno + " " + RaopServer.readableBuffer(server.controlBuffer, server.controlPacket.getLength()));
            } else {
                // 4 outer bytes plus a 12-byte embedded RTP header; shorter packets carry no
                // audio.
                if (server.controlPacket.getLength() < 16) {
                    AppLog.info("RAOPServer", "RESEND rx BAD: " + RaopServer.readableBuffer(server.controlBuffer, server.controlPacket.getLength()));
                    return;
                }
                
                // read the header of the embedded audio packet
                int audioVersion = (int)server.controlReader.readBits(8) & 0xff;
                int audioPayloadType = (int)server.controlReader.readBits(8) & 0x7f;
                if (audioVersion != 0x80 || audioPayloadType != 0x60) {
                    AppLog.info("RAOPServer", "RESEND rx BAD: " + RaopServer.readableBuffer(server.controlBuffer, server.controlPacket.getLength()));
                    return;
                }
                
                int seqno = server.controlReader.readShort() & 0xffff;
                long rtptime = server.controlReader.readLong(32);
                final int numAlacBytes = server.controlPacket.getLength() - 16;
                
                AppLog.info("RAOPServer", "RESEND rx seqNo=" + seqno + ", numAlacBytes=" + numAlacBytes);
                
                // process it only if it is still listed as missing
                boolean gotpkt = false;
                synchronized (server.missingPackets) {
                    if (server.missingPackets.containsKey(seqno)) {
                        gotpkt = true;
                        server.missingPackets.remove(seqno);
                    }
                }
                
                if (gotpkt) {
                    // Audio starts after the 4-byte resend header and the 12-byte embedded header.
                    server.processSample(seqno, rtptime, server.controlBuffer, 16, numAlacBytes);
                }
            }
        } else {
            AppLog.info("RAOPServer", "UNKNOWN CONTROL rx " + Integer.toHexString(version) + " | " + Integer.toHexString(payloadType));                                                    
        }
    }
}
