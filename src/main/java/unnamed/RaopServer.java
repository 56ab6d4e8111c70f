package unnamed;

import com.valreVel.media.AACEncoder;
import com.valreVel.media.ALACDecoder;
import com.valreVel.util.Salut;
import com.valreVel.util.ServiceInfo;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AirTunes (RAOP) receiver.
 * Accepts the senders' RTSP connections, receives the stream's audio, control and timing packets
 * and queues the tracks for the recording worker.
 */
final class RaopServer {
    /** RTSP port. */
    static final int RTSP_PORT = 5000;
    /** Speaker name shown in the senders' AirPlay menus. */
    static final String SPEAKER_NAME = "Acme Recorder";
    /** Bonjour TXT records: 16-bit stereo at 44100 Hz over UDP; text, artwork and progress. */
    private static final String[] TXT_RECORDS = { "txtvers=1", "ch=2", "cn=0,1", "et=0,1",
            "md=0,1,2", "pw=false", "sr=44100", "ss=16", "tp=UDP", "vn=3", "da=true", "sv=false" };

    /** Full recording; false in demo mode. */
    volatile boolean running = false;
    /** UI callbacks; null after a quit. */
    volatile RecordingListener listener = null;
    /** Tracks to record, in order. */
    final BlockingQueue<TrackInfo> pendingQueue = new LinkedBlockingQueue<TrackInfo>();

    /** RTP time and sequence number of the newest audio packet. */
    volatile long lastTimestamp = 0;
    volatile int lastSeqNo = -1;
    /** Guards bufferBySeq; notified whenever a packet arrives or a track ends. */
    final Object bufferLock = new Object();
    final AudioPacket[] bufferBySeq = new AudioPacket[65536];

    // stream format from the ANNOUNCE
    int frameLength = 0;
    SampleDesc sampleDesc = null;
    /** The 24-byte ALAC decoder config. */
    byte[] alacConfig = null;
    /** AES key and IV of the audio; no key means the audio is not encrypted. */
    byte[] aesKey = null;
    byte[] aesIv = null;

    // RecordingWorker's MP4A branch, which never runs: declared, never created
    AACEncoder aacEncoder = null;
    AACEncoder.Info aacInfo = null;
    AACEncoder.Config aacConfig = null;
    ALACDecoder alacDecoder = null;

    /** Missing sequence numbers and their resend requests. */
    final SortedMap<Integer, SampleTiming> missingPackets = new TreeMap<Integer, SampleTiming>();
    /** Missing sequence numbers given up on, for the recording worker to skip. */
    final List<Integer> pendingResends = new ArrayList<Integer>();
    /** Notified when a timing reply arrives. */
    final Object sentLock = new Object();

    ServerSocket serverSocket = null;
    final List<Socket> clientSockets = new ArrayList<Socket>();
    DatagramSocket audioSocket = null;
    DatagramSocket controlSocket = null;
    DatagramSocket timingSocket = null;

    // receive packets: audio on audioSocket, resends and sync on controlSocket, timing on timingSocket
    final byte[] rtpBuffer = new byte[2048];
    final DatagramPacket rtpPacket = new DatagramPacket(rtpBuffer, rtpBuffer.length);
    final BitReader rtpReader = new BitReader(rtpBuffer);
    final byte[] controlBuffer = new byte[2048];
    final DatagramPacket controlPacket = new DatagramPacket(controlBuffer, controlBuffer.length);
    final BitReader controlReader = new BitReader(controlBuffer);
    private final byte[] timingBuffer = new byte[128];
    final DatagramPacket timingPacket = new DatagramPacket(timingBuffer, timingBuffer.length);
    final BitReader timingReader = new BitReader(timingBuffer);

    /** Hardware address of the advertised name, which the Apple-Response signs. */
    final byte[] hardwareAddress = findHardwareAddress();
    /** Sender's address and control port, for resend requests. */
    private InetAddress senderAddress = null;
    private int senderControlPort = 0;
    private int resendSeqNo = 0;
    private ServiceInfo service = null;
    private Thread acceptThread = null;
    private Thread recordingThread = null;

    private static byte[] findHardwareAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = nif.getHardwareAddress();
                if (address != null && address.length == 6) {
                    return address;
                }
            }
        } catch (SocketException e) {
            AppLog.logException("RaopServer", "no hardware address", e);
        }
        return new byte[6];
    }

    /**
     * Listens for senders and advertises the speaker over Bonjour.
     */
    void start() throws IOException {
        serverSocket = new ServerSocket(RTSP_PORT);
        // ConnectionAcceptor checks for an interrupt between accept timeouts
        serverSocket.setSoTimeout(1000);
        acceptThread = new Thread(new ConnectionAcceptor(this));
        acceptThread.start();

        service = new ServiceInfo(readableBuffer(hardwareAddress, 6) + "@" + SPEAKER_NAME,
                "_raop._tcp", RTSP_PORT, TXT_RECORDS);
        if (!Salut.getInstance().registerService(service)) {
            AppLog.error("RaopServer", "Bonjour registration failed");
        }
    }

    /**
     * Closes all sockets, ends the threads and withdraws the Bonjour service.
     */
    void stop() {
        if (serverSocket == null) {
            return;
        }
        close(serverSocket);
        synchronized (clientSockets) {
            for (Socket client : clientSockets) {
                close(client);
            }
        }
        closeStream();
        acceptThread.interrupt();
        Salut.getInstance().unregisterService(service);
    }

    /**
     * Opens the stream's UDP sockets and starts their handler threads and its recording worker,
     * dropping the packet state and the queued tracks of an earlier stream.
     */
    void openStream(InetAddress sender, int controlPort) throws SocketException {
        closeStream();
        synchronized (bufferLock) {
            Arrays.fill(bufferBySeq, null);
            lastSeqNo = -1;
            lastTimestamp = 0;
        }
        pendingQueue.clear();
        synchronized (missingPackets) {
            missingPackets.clear();
        }
        synchronized (pendingResends) {
            pendingResends.clear();
        }
        senderAddress = sender;
        senderControlPort = controlPort;
        audioSocket = new DatagramSocket();
        controlSocket = new DatagramSocket();
        timingSocket = new DatagramSocket();
        new Thread(new LoopRunner(new AudioPacketHandler(this), "audio")).start();
        new Thread(new LoopRunner(new ControlPacketHandler(this), "control")).start();
        new Thread(new LoopRunner(new TimingPacketHandler(this), "timing")).start();
        recordingThread = new Thread(new RecordingWorker(this));
        recordingThread.start();
    }

    /**
     * Closes the stream's UDP sockets, which ends their handler threads, and interrupts its
     * recording worker, which ends the track it records by its own rule.
     */
    void closeStream() {
        close(audioSocket);
        close(controlSocket);
        close(timingSocket);
        if (recordingThread != null) {
            recordingThread.interrupt();
        }
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            AppLog.logException("RaopServer", "close error", e);
        }
    }

    /**
     * Stores one audio frame in the slot of its sequence number and wakes the waiting threads.
     */
    void processSample(int seqNo, long rtpTime, byte[] buffer, int offset, int length) {
        synchronized (bufferLock) {
            AudioPacket packet = bufferBySeq[seqNo];
            if (packet == null) {
                packet = new AudioPacket();
                bufferBySeq[seqNo] = packet;
            }
            synchronized (packet) {
                System.arraycopy(buffer, offset, packet.data, 0, length);
                packet.offset = length;
                packet.rtpTime = rtpTime;
                packet.seqNo = seqNo;
                packet.sent = false;
            }
            bufferLock.notifyAll();
        }
    }

    /**
     * Asks the sender again for count packets from sequence number first, and notes the request
     * for each of them.
     */
    void resendPackets(int first, int count) throws IOException {
        synchronized (missingPackets) {
            for (int i = 0; i < count; i++) {
                int seqNo = (first + i) & 0xffff;
                SampleTiming timing = missingPackets.get(seqNo);
                if (timing == null) {
                    timing = new SampleTiming();
                    missingPackets.put(seqNo, timing);
                }
                timing.count++;
                timing.timestamp = System.currentTimeMillis();
            }
        }
        resendSeqNo = (resendSeqNo + 1) & 0xffff;
        byte[] request = { (byte) 0x80, (byte) 0xd5, (byte) (resendSeqNo >> 8), (byte) resendSeqNo,
                (byte) (first >> 8), (byte) first, (byte) (count >> 8), (byte) count };
        controlSocket.send(new DatagramPacket(request, request.length, senderAddress, senderControlPort));
    }

    /**
     * Decrypts the whole 16-byte blocks of the frame in place; the trailing bytes are plain.
     */
    void decryptPacket(AudioPacket packet) throws GeneralSecurityException {
        if (aesKey == null) {
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesIv));
        cipher.doFinal(packet.data, 0, packet.offset & ~15, packet.data, 0);
    }

    /** a - b as 32-bit RTP times. */
    long rtpTimeDiff(long a, long b) {
        return (int) (a - b);
    }

    /** Reports a recording status to the listener. */
    void notifyStatus(int status) {
        RecordingListener current = listener;
        if (current != null) {
            current.onStatus(status);
        }
    }

    /** The text without the characters a file name can't hold. */
    static String stripChars(String text) {
        return text.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
    }

    /** The first length bytes in hex, for the log. */
    static String readableBuffer(byte[] buffer, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) {
            hex.append(String.format("%02X", buffer[i]));
        }
        return hex.toString();
    }
}
