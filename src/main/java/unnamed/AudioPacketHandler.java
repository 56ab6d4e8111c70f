package unnamed;

import java.io.IOException;

final class AudioPacketHandler implements NetworkAction {
    private RaopServer server;

    AudioPacketHandler(RaopServer server) {
        this.server = server;
    }

    @Override
    public final void perform() throws IOException {
        server.audioSocket.receive(server.rtpPacket);
        // 12 bytes is the RTP header; anything shorter has no payload to decode.
        if (server.rtpPacket.getLength() < 12) {
            AppLog.info("RAOPServer", "SHORT AUDIO rx length=" + server.rtpPacket.getLength());
            return;
        }
        server.rtpReader.bitOffset = 0;
        
        int version = (int)server.rtpReader.readBits(8) & 0xff;
        int payloadType = (int)server.rtpReader.readBits(8) & 0x7f;
        // Only version byte 0x80 with payload type 0x60 is treated as audio.
        if (version != 0x80 || payloadType != 0x60) {
            AppLog.info("RAOPServer", "UNKNOWN AUDIO rx " + Integer.toHexString(version) + " | " + Integer.toHexString(payloadType));                        
            return;
        }
        
        int seqno = server.rtpReader.readShort() & 0xffff;
        long rtptime = server.rtpReader.readLong(32);
        final int numAlacBytes = server.rtpPacket.getLength() - 12;
        
        // check the missing packets
        synchronized (server.missingPackets) {
            if (server.missingPackets.size() > 0) {
                // Keys are copied so entries can be removed while walking them.
                Integer[] keys = server.missingPackets.keySet().toArray(new Integer[0]);
                if (keys.length > 0) {
                    int i = 0;
                    while (i < keys.length) {
                        int skipped = 1;
                        int firstMissedSeq = keys[i];
                        
                        // figure out the consecutive run of lost packets
                        int j = i + 1;
                        
                        // Groups consecutive sequence numbers so one resend covers the run, e.g.
                        // keys 10,11,12,20 give runs (10,3) and (20,1).
                        while(j < keys.length && keys[j] == firstMissedSeq + (j - i))
                        {
                            skipped++;
                            j++;
                        }
                        
                        SampleTiming sampletime = server.missingPackets.get(firstMissedSeq);
                        long timediff = System.currentTimeMillis() - sampletime.timestamp;
                        // A run is retried after 100 ms, at most until count reaches 3; after 5 s
                        // it is dropped and queued as pending.
                        if (timediff >= 100) {
                            if (sampletime.count >= 3) {
                                if (timediff > 5000) {
                                    for (int k = firstMissedSeq; k < firstMissedSeq + skipped; k++) {
                                        AppLog.info("RAOPServer", "missing seqNo=" + k + " LOST FOR GOOD");
                                        server.missingPackets.remove(k);
                                        synchronized (server.pendingResends) {
                                            server.pendingResends.add(k);
                                        }
                                    }
                                }
                            } else
                                server.resendPackets(firstMissedSeq, skipped);
                        }
                        
                        i += skipped;
                    }
                }
            }
        }
        
        // a late packet, older than the last one, leaves the last sequence number and time as they are
        boolean late = false;
        if (server.lastSeqNo != -1) {
            // Sequence numbers are 16-bit, so 65535 is followed by 0.
            int expectedSeqNo = (server.lastSeqNo == 65535) ? 0 : (server.lastSeqNo + 1);
            if (seqno != expectedSeqNo) {
                AppLog.info("RAOPServer", "seqNo " + seqno + " " + (seqno > expectedSeqNo ? ">" : "<") + " expectedSeqNo " + expectedSeqNo);
                
                // a packet from just before the wrap past 65535 that comes after it is an old one
                if (seqno > expectedSeqNo && !(expectedSeqNo < 100 && seqno > 65400))
                    server.resendPackets(expectedSeqNo, seqno - expectedSeqNo);
                else {
                    // we got an old packet, check it against the lost packets list
                    boolean gotpkt = false;
                    synchronized (server.missingPackets) {
                        if (server.missingPackets.containsKey(seqno)) {
                            gotpkt = true;
                            server.missingPackets.remove(seqno);
                        }
                    }
                    
                    if (!gotpkt) {
                        // sequence number wrapped around past 65535
                        if (seqno < 100 && expectedSeqNo > 65400)
                            server.resendPackets(expectedSeqNo, (65535 - expectedSeqNo + 1) + seqno);
                        else
                            late = true;
                    } else
                        late = true;
                }
            }
        }
        
        // The payload starts after the 12-byte header.
        server.processSample(seqno, rtptime, server.rtpBuffer, 12, numAlacBytes);
        
        if (!late) {
            server.lastTimestamp = rtptime;
            server.lastSeqNo = seqno;
        }
    }
}
