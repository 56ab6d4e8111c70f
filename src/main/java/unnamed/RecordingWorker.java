package unnamed;

import com.valreVel.media.M4AMuxer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Recording worker thread.
 * Responsible for reading audio packets in the correct sequence,
 * decrypting, decoding and writing remote speaker audio into an M4A file.
 */
final class RecordingWorker implements Runnable {
    /** Parent server instance. Access: private read */
    private RaopServer server;

    /**
     * Recording worker constructor.
     * @param server parent server instance
     */
    RecordingWorker(RaopServer server) {
        super();
        this.server = server;
    }

    /** Thread entry point */
    public final void run() {
        // initialize codec
        int codec = M4AMuxer.TYPE_ALAC;

        // codec buffers
        byte[] aacBuffer = null; // AAC output buffer
        byte[] alacBuffer = null; // ALAC decoder output buffer
        byte[] aacInput = null;
        RingBuffer pcmBuffer = null; // temporary PCM input buffer

        Thread thread = Thread.currentThread();

        // thread loop
        while (!thread.isInterrupted()) {
            // verify that the PCM buffer is empty
            if ((pcmBuffer != null) && (pcmBuffer.getSize() > 0)) {
                AppLog.error("RaopServer", "ERROR circularPcmBuffer not empty");
                pcmBuffer.reset();
            }

            // check track file status
            File trackFile = null;
            File tempTrackFile = null;
            M4AMuxer m4a = null;
            TrackInfo trackInfo = null;
            try {
                // remove first item from pending queue (blocking)
                trackInfo = server.pendingQueue.take();

                // ========================
                // Start of "Per Song Code"
                // ========================

                // generate filename from title and artist
                String title = (String)trackInfo.metadata.get("minm");
                String artist = (String)trackInfo.metadata.get("asar");
                String album = (String)trackInfo.metadata.get("asal");
                String genre = (String)trackInfo.metadata.get("asgn");
                if (ModelFilter.isEmpty(title)) {
                    title = "Recording "
                          + new SimpleDateFormat("yyyy-MM-dd HH:mm")
                          .format(new Date());
                }
                String fileName = "";
                if (!ModelFilter.isEmpty(artist)) {
                    fileName = RaopServer.stripChars(artist);
                    if (!ModelFilter.isEmpty(fileName)) {
                        fileName += " - ";
                    }
                }
                fileName += RaopServer.stripChars(title) + ".m4a";

                // mark file name in demo mode
                if (!server.running) {
                    fileName = "10s demo - " + fileName;
                }

                // prepare destination directory
                File dstDir = new File(System.getProperty("user.home")
                                     + File.separator + "Music");
                dstDir = new File(dstDir, "Recorder");
                if (!dstDir.exists()) {
                    dstDir.mkdirs();
                }

                // open destination file
                trackFile = new File(dstDir, fileName);

                // open temporary file with prefix "."
                tempTrackFile = new File(dstDir, "." + fileName + ".tmp");

                // clean up temporary file if any
                if (tempTrackFile.exists()) {
                    tempTrackFile.delete();
                }

                // detect existing final file
                if (trackFile.exists()) {
                    // notify listener (file already exists)
                    server.notifyStatus(3);
                    // get next pending track info
                    continue; // next in pendingQueue
                }

                // ======================
                // End of "Per Song Code"
                // ======================

                // sleep until we have packets past start frame (blocking)
                while (server.lastTimestamp <= trackInfo.startRtpTime) {
                    // The loop condition is checked again after every wake-up, so a notify for a
                    // packet still at or before the start frame sends the thread back to wait.
                    synchronized (server.bufferLock) { // lock sequentially before wait
                        server.bufferLock.wait(); // blocking for a packet to notify
                    }
                }

                // search seqNo for startRtpTime
                int seqNo = -1;
                synchronized (server.bufferLock) {
                    int prevSeqNo = -1;
                    long prevDiff = -1;
                    // start search from latest buffered packet
                    int startIndex = (server.lastSeqNo != -1) ? server.lastSeqNo : 0;
                    // search within packet buffer
                    for (int i = 0; i <= 65535; i++) {
                        // Walks backwards from the newest sequence number, wrapping below zero;
                        // for example startIndex 3 with i 5 gives index 65534.
                        int index = (startIndex - i);
                        if (index < 0) index += 65536;

                        AudioPacket candidate = server.bufferBySeq[index];
                        if (candidate == null) {
                            // A gap only ends the search once a later packet was seen, so a run of
                            // empty slots before any packet is skipped.
                            if (prevDiff != -1) {
                                // use the packet after the gap if it is close enough to the start
                                if (prevDiff < 110250) {
                                    seqNo = prevSeqNo;
                                    break;
                                }
                            }
                        }
                        else synchronized (candidate) {
                            // exact match (latest packet first)
                            if (candidate.rtpTime == trackInfo.startRtpTime) {
                                // still valid after acquiring lock?
                                AudioPacket indexed = server.bufferBySeq[candidate.seqNo];
                                if ((indexed != null)
                                        && (indexed.rtpTime == trackInfo.startRtpTime)) {
                                    // set found result
                                    seqNo = candidate.seqNo;
                                    break;
                                }
                            }
                            else if (candidate.rtpTime < trackInfo.startRtpTime) {
                                // let first packet overlap start time
                                if (prevDiff != -1) {
                                    // use the previous packet if within one frame of the start
                                    if (prevDiff < server.frameLength) {
                                        seqNo = prevSeqNo;
                                    }
                                }
                                break;
                            }

                            // update previous seqNo and diff
                            prevSeqNo = candidate.seqNo;
                            // prevDiff holds the distance of the packet just visited, which the
                            // gap and overlap checks above compare against.
                            prevDiff = server.rtpTimeDiff(candidate.rtpTime,
                                            trackInfo.startRtpTime);
                        }
                    }
                }

                // notify recording error if packet not found
                if (seqNo == -1) {
                    AppLog.info("RaopServer", "Could not find seqNo for startRtpTime="
                            + trackInfo.startRtpTime + " mLastRtpTime="
                            + server.lastTimestamp);
                    // notify listener (recording error)
                    server.notifyStatus(4);
                    // get next item
                    continue; // START of next pendingQueue item
                }

                // notify recording
                server.notifyStatus(2);

                // initialize codec config
                byte[] config = null;
                int frameLen = 0;
                // halves sample rate and frame values when SBR is signaled implicitly
                int sbrShift = 0;

                // initial opening and setup
                if (codec == M4AMuxer.TYPE_ALAC) {
                    // For ALAC, the 24-byte ALAC config from the ANNOUNCE is the muxer's decoder
                    // specific info, and each packet is written as one frame of frameLength
                    // samples.
                    config = server.alacConfig;
                    frameLen = server.frameLength;
                } else if (codec == M4AMuxer.TYPE_MP4A) {
                    config = server.aacInfo.getConf();
                    frameLen = server.aacInfo.getFrameLength();
                    // With implicit SBR signaling the muxer is given half the sample rate and half
                    // the frame duration; for example 44100 Hz becomes 22050.
                    if (server.aacConfig.isSbrActive() && server.aacConfig.getSbrSignaling() == 0) {
                        sbrShift = 1;
                    }

                    // create and allocate output buffer if needed
                    final int size = server.aacEncoder.nativeGetOutputBufferSize();
                    if((aacBuffer == null) || (aacBuffer.length != size)) {
                        aacBuffer = new byte[size];
                    }
                    // create output buffer if needed
                    final int bufferSize = server.frameLength
                            * server.sampleDesc.getBytesPerFrame();
                    // Decoder output holds one full ALAC packet, frameLength frames times bytes
                    // per frame.
                    if ((alacBuffer == null) || (alacBuffer.length != bufferSize)) {
                        alacBuffer = new byte[bufferSize];
                    }

                    // set encoder input frame size
                    final int partialFrameSize = frameLen
                            * server.sampleDesc.getBytesPerFrame();
                    if ((aacInput == null) || (aacInput.length != partialFrameSize)) {
                        aacInput = new byte[partialFrameSize];
                    }

                    // create temporary buffer if needed
                    final int pcmBufferSize = partialFrameSize + bufferSize;
                    if ((pcmBuffer == null) ||
                            (pcmBuffer.getCapacity() != pcmBufferSize)) {
                        pcmBuffer = new RingBuffer(pcmBufferSize);
                    }
                } else {
                    throw new IllegalStateException("unknown codec: " + Integer.toHexString(codec));
                }

                // initialize M4A muxer
                m4a = new M4AMuxer();
                // set sample rate based on track SBR status
                int sampleRate = server.sampleDesc.getSampleRate() >> sbrShift;
                // open M4A with constant sample rate
                boolean opened = m4a.nativeOpen(tempTrackFile.getPath(),
                                            codec, sampleRate);
                if (!opened) {
                    AppLog.error("RaopServer", "muxer open failed: " + tempTrackFile.getPath());
                    // The temporary file name is kept, so the cleanup after the try block decides
                    // whether it is renamed or deleted.
                    continue;
                }

                // set decoder specific information for track
                m4a.nativeSetDecoderSpecificInfo(config);
                // set frame size for SBR
                m4a.nativeSetFixedFrameDuration(frameLen >> sbrShift);
                // set priming mode
                if (codec == M4AMuxer.TYPE_MP4A) {
                    m4a.nativeSetPrimingMode(1);
                }
                // start muxing
                if (!m4a.nativeBeginWrite()) {
                    AppLog.error("RaopServer", "beginWrite error");
                    m4a.nativeClose(true);
                    tempTrackFile.delete();
                    continue;
                }

                // initialize encoder stats
                int encodingBytes = 0;
                int encodedFrames = 0;

                boolean sleepBeforeRead = false; // first read no-sleep
                // Each pass handles at most one sequence number and ends on a finished track, the
                // end RTP time being reached, or an interrupt once no packet is ready.
                while ((!thread.isInterrupted() || !sleepBeforeRead) && !trackInfo.finished) { // MAIN LOOP
                    // lock and sleep for packets (but not first time or if found)
                    synchronized (server.bufferLock) {
                        // sleep until packet received
                        if (sleepBeforeRead) {
                            sleepBeforeRead = false;

                            try {
                                server.bufferLock.wait();
                            } catch (InterruptedException e) {
                                // stop at the next wait
                                thread.interrupt();

                                // close output at end rtpTime if within ~60 frames from end
                                long delta = trackInfo.endRtpTime - server.lastTimestamp;
                                if (delta < 0L) delta = -delta; // abs
                                // 60 frames is the allowed distance; with 352-sample frames that
                                // is 21120 RTP units.
                                if (delta >= (server.frameLength * 60)) throw e; // rethrow

                                // set actual end rtpTime for all subsequent cycles
                                trackInfo.actualEndRtpTime = server.lastTimestamp;
                            }
                        }

                        // retrieve packet
                        AudioPacket packet = server.bufferBySeq[seqNo];

                        // wait for packet if null
                        if (packet == null) {
                            // check pending resend list
                            synchronized (server.pendingResends) {
                                // skip packet if resend was requested
                                if (server.pendingResends.contains(seqNo)) {
                                    // remove from pending
                                    server.pendingResends.remove(Integer.valueOf(seqNo));

                                    // increment seqNo
                                    seqNo = (seqNo == 65535) ? 0 : (seqNo + 1);

                                    // stop after skipping the missing packet
                                    trackInfo.stopStatus = 5;
                                    trackInfo.finished = true;
                                    continue;
                                }
                            }

                            // sleep thread at next opportunity
                            sleepBeforeRead = true;
                            continue;
                        }

                        // ===========================================
                        // PACKET DATA DECRYPTED, DECODED AND PROCESSED
                        // ===========================================

                        long packetStartRtpTime = 0;

                        // synchronized access to packet
                        synchronized (packet) { // LOCKED
                            // drop packet if before track start
                            if (packet.rtpTime < trackInfo.startRtpTime) {
                                // remove from buffer (owning lock)
                                server.bufferBySeq[seqNo] = null;
                                seqNo = (seqNo == 65535) ? 0 : (seqNo + 1);

                                sleepBeforeRead = true; // for next loop
                                continue;
                            }

                            // wait near the expected end until the actual end is known
                            if (trackInfo.actualEndRtpTime == 0 && trackInfo.endRtpTime != 0
                                    && packet.rtpTime > (trackInfo.endRtpTime - (server.frameLength * 20))) { // less 20 frames
                                sleepBeforeRead = true; // for next loop
                                continue;
                            } else if (trackInfo.actualEndRtpTime != 0 && (packet.rtpTime >= trackInfo.actualEndRtpTime)) {
                                if (packet.rtpTime > trackInfo.actualEndRtpTime) { // log out-of-range
                                    long delta = packet.rtpTime - trackInfo.actualEndRtpTime;
                                    if (delta > server.frameLength) {
                                        AppLog.error("RaopServer", "ERROR EOT after actualEndRtpTime, rtpTime=" + packet.rtpTime + ", delta=" + delta);
                                    }
                                }

                                // end of track reached
                                break;
                            }

                            server.decryptPacket(packet);

                            // write packet to M4A output
                            packetStartRtpTime = packet.rtpTime;
                            byte[] packetData = packet.data;
                            int packetOffset = packet.offset;
                            // encode packet or write directly
                            if (codec == M4AMuxer.TYPE_ALAC) {
                                m4a.nativeWriteSamples(packetData, packetOffset,
                                                frameLen);
                            } else if (codec == M4AMuxer.TYPE_MP4A) {
                                // decode ALAC samples to PCM
                                int decoded = server.alacDecoder.nativeDecode(packetData, packetOffset, alacBuffer);
                                // A failed decode skips this packet's audio but the packet is
                                // still marked sent and removed below.
                                if (decoded <= 0) {
                                    AppLog.error("RaopServer", "ALAC decode error: " + decoded);
                                } else {
                                    // read pcm buffer
                                    byte[] pcmInput = aacInput;
                                    int pcmCount = 0;
                                    // The encoder is fed only complete input blocks of frameLen
                                    // frames; smaller leftovers stay in the ring buffer until more
                                    // audio arrives or the track ends.
                                    if (pcmBuffer.getSize() >= pcmInput.length) {
                                        // read sample set from PCM temp buffer
                                        pcmCount = pcmBuffer.read(pcmInput, 0, pcmInput.length);

                                        // encode sample set and get encoded size
                                        int size = server.aacEncoder.nativeEncode(pcmInput, pcmCount, aacBuffer);
                                        if (size < 0) {
                                            AppLog.error("RaopServer", "AAC encode error: " + size);
                                        } else {
                                            // count encoder input
                                            encodingBytes += pcmCount;

                                            // write AAC sample to muxer and increment frame count
                                            if (size == 0) {
                                                AppLog.error("RaopServer", "AAC size 0 should not happen here");
                                            } else {
                                                m4a.nativeWriteSamples(aacBuffer, size, frameLen);
                                                // store frame count for gapless priming calc
                                                encodedFrames++;
                                            }
                                        }
                                    }

                                    // add PCM samples to temp buffer
                                    int pcmSize = (decoded * server.sampleDesc.getBytesPerFrame());
                                    // Overflowing audio is dropped with a log entry rather than
                                    // overwriting buffered samples.
                                    if (pcmBuffer.getSize() + pcmSize > pcmBuffer.getCapacity()) {
                                        AppLog.error("RaopServer", "ERROR circularPcmBuffer too small");
                                    } else {
                                        pcmBuffer.write(alacBuffer, 0, pcmSize);
                                    }
                                }
                            }

                            // set buffer flags
                            packet.sent = true;
                            // Resetting rtpTime to -1 keeps the start search and the end checks
                            // from matching this packet again.
                            packet.rtpTime = -1L;
                        }

                        // remove packet from buffer (owning lock)
                        server.bufferBySeq[seqNo] = null;

                        // increment seqNo
                        seqNo = (seqNo == 65535) ? 0 : (seqNo + 1);

                        // force sleep before next packet if no newer packet has arrived
                        if (server.lastTimestamp <= packetStartRtpTime) { // LOCKED
                            sleepBeforeRead = true;
                        }
                    }
                } // SESSION END -- END OF PACKET LOOP

                // end conditions found or thread interrupted at this point...

                if (trackInfo.finished) {
                    // notify UI about session end
                    server.notifyStatus(trackInfo.stopStatus);
                } else {
                    // flush encoder after PCM output complete
                    if (codec == M4AMuxer.TYPE_MP4A) {
                        // read buffered temp PCM data and flush encoder
                        int pcmCount = 0;
                        // The remaining audio is encoded in blocks of at most one input size, so
                        // the final block may be short.
                        while ((pcmCount = pcmBuffer.getSize()) > 0)
                        {
                            // read sample data from PCM input temp buffer
                            byte[] pcmInput = aacInput;
                            pcmCount = pcmBuffer.read(pcmInput, 0, Math.min(pcmInput.length, pcmCount));

                            // encode sample set
                            int size = server.aacEncoder.nativeEncode(pcmInput, pcmCount, aacBuffer);
                            if (size < 0) {
                                AppLog.error("RaopServer", "AAC encode error: " + size);

                                continue;
                            }

                            // increment encoder input counter
                            encodingBytes += pcmCount;

                            // write AAC sample to muxer
                            if (size != 0) {
                                m4a.nativeWriteSamples(aacBuffer, size, frameLen);
                                // store frame count for gapless priming calc
                                encodedFrames++;
                            } else if (pcmCount == aacInput.length) {
                                AppLog.info("RaopServer", "AAC size 0 should not happen here");
                            }
                        }

                        // EOT and drain encoder
                        for (;;) {
                            // drain encoder buffer with empty input buffer
                            int size = server.aacEncoder.nativeEncode(new byte[0], 0, aacBuffer);
                            if (size <= 0) {
                                break;
                            }
                            // store AAC sample and increment total frames
                            m4a.nativeWriteSamples(aacBuffer, size, frameLen);
                            // store frame count for gapless priming calc
                            encodedFrames++;
                        }

                        // get encoder delay
                        int encoderDelay = server.aacInfo.getEncoderDelay();

                        // calculate trailing padding samples of the encoder output
                        int encodedSamples = (encodedFrames * frameLen) - (encodingBytes / server.sampleDesc.getBytesPerFrame()) - encoderDelay;
                        // set priming values in SBR output sample rate
                        m4a.nativeSetPriming(encoderDelay >> sbrShift,
                                             encodedSamples >> sbrShift);
                    }

                    // set tags from metadata
                    if (!ModelFilter.isEmpty(title)) {
                        m4a.setStringTag(M4AMuxer.TAG_NAME, title);
                    }
                    if (!ModelFilter.isEmpty(artist)) {
                        m4a.setStringTag(M4AMuxer.TAG_ARTIST, artist);
                    }
                    if (!ModelFilter.isEmpty(album)) {
                        m4a.setStringTag(M4AMuxer.TAG_ALBUM, album);
                    }
                    if (!ModelFilter.isEmpty(genre)) {
                        GenreTable genreEntry = GenreTable.find(genre);
                        if (genreEntry != null) {
                            // known genre, stored as genre number
                            m4a.nativeSetGenreTag(genreEntry.index + 1);
                        } else {
                            // custom tag, must contain genre name
                            m4a.setStringTag(M4AMuxer.TAG_GENRE, genre);
                        }
                    }
                    // detect image format from magic bytes
                    if (trackInfo.artwork != null) {
                        // Cover art is stored only for GIF, JPEG or PNG headers, and only when at
                        // least four bytes are present.
                        byte[] image = trackInfo.artwork;
                        int format = -1;
                        if (image.length >= 4) {
                            if (image[0] == 'G' && image[1] == 'I' && image[2] == 'F') {
                                format = 12; // GIF format code
                            } else if ((image[0] & 0xff) == 0xff
                                    && (image[1] & 0xff) == 0xd8
                                    && (image[2] & 0xff) == 0xff) {
                                format = 13; // JPEG format code
                            } else if ((image[0] & 0xff) == 0x89
                                    && (image[1] & 0xff) == 0x50
                                    && (image[2] & 0xff) == 0x4e
                                    && (image[3] & 0xff) == 0x47) {
                                format = 14; // PNG format code
                            }
                        }
                        // unknown formats are not stored
                        if (format != -1) {
                            m4a.setTag(M4AMuxer.TAG_COVER, format, image);
                        }
                    }
                }

            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    thread.interrupt();
                    // notify UI about the track dropped on interrupt
                    if (trackInfo != null) server.notifyStatus(trackInfo.stopStatus);
                } else {
                    AppLog.logException("RaopServer", "encode error", e);
                }
                // set track finished but continue after m4a is finalized
                if (trackInfo != null) trackInfo.finished = true;
            }

            // close M4A if any error hits aac encoder or muxing beforehand
            if (trackInfo != null) try {
                if (m4a != null) m4a.nativeClose(true);
            } catch (Exception e) {
                AppLog.logException("RaopServer", "muxer error", e);
                // forward error status to outer scope
                trackInfo.finished = true;
            }

            // delete the temp file of a failed recording, else keep it
            if (tempTrackFile != null) {
                // Only an unfinished, normally ended track is renamed to the final name; finished
                // tracks count as failed or stopped early.
                if (trackInfo.finished) {
                    // discard remaining buffered PCM data
                    if (pcmBuffer != null) pcmBuffer.reset();
                    // delete existing temp file
                    tempTrackFile.delete();
                } else {
                    if (tempTrackFile.renameTo(trackFile)) {
                        // notify
                        if (server.listener != null) {
                            server.listener.onFinished();
                        }
                    } else {
                        AppLog.error("RaopServer", "failed to rename temp file");
                    }
                }
            }

            // reset aac encoder
            if (codec == M4AMuxer.TYPE_MP4A) {
                // The encoder is reset after every track so state from one track does not reach
                // the next.
                server.aacEncoder.nativeReset();
            }

            // loop back to monitor pending queue
        } // TOP OF THREAD LOOP
    }
}
