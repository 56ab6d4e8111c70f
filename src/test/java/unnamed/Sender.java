package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

/**
 * Stand-in for an AirTunes sender such as iTunes, for the tests: plays to the receiver on
 * 127.0.0.1 over real sockets. It sends RTSP requests and AES-encrypted uncompressed ALAC frames
 * of a tone, and answers the receiver's timing and resend requests.
 */
final class Sender implements Closeable {
    static final int FRAME = 352;
    private static final byte[] AES_KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] AES_IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    private final Socket rtsp = new Socket("127.0.0.1", RaopServer.RTSP_PORT);
    private final BufferedReader replies = new BufferedReader(
            new InputStreamReader(rtsp.getInputStream(), StandardCharsets.UTF_8));
    /** The sender's control and timing port in one. */
    private final DatagramSocket udp = new DatagramSocket();
    private final Map<Integer, byte[]> sent = new ConcurrentHashMap<Integer, byte[]>();
    /** Sequence numbers not sent at first: resent when asked, unless resend is off. */
    final Set<Integer> heldBack = ConcurrentHashMap.newKeySet();
    volatile boolean resend = true;
    /** Whether the ANNOUNCE carries an AES key and the audio is encrypted. */
    boolean encrypted = true;
    int seqNo = 1000;
    private int cseq = 0;
    private int serverPort = 0;

    Sender() throws IOException {
        new Thread(this::answer).start();
    }

    /** Answers timing requests and resend requests until the socket closes. */
    private void answer() {
        byte[] buffer = new byte[64];
        try {
            for (;;) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                udp.receive(request);
                if (buffer[1] == (byte) 0xd2) {
                    buffer[1] = (byte) 0xd3;
                    udp.send(request);
                } else if (buffer[1] == (byte) 0xd5 && resend) {
                    ByteBuffer fields = ByteBuffer.wrap(buffer, 4, 4);
                    int first = fields.getShort() & 0xffff;
                    for (int i = fields.getShort(); i > 0; i--) {
                        byte[] packet = sent.get(first++ & 0xffff);
                        byte[] resent = ByteBuffer.allocate(packet.length + 4).putShort((short) 0x80d6)
                                .putShort((short) 0).put(packet).array();
                        udp.send(new DatagramPacket(resent, resent.length, request.getSocketAddress()));
                    }
                }
            }
        } catch (IOException closed) {
        }
    }

    Map<String, String> request(String method, String contentType, byte[] body, String... headers)
            throws IOException {
        StringBuilder request = new StringBuilder(method + " rtsp://127.0.0.1/1 RTSP/1.0\r\nCSeq: " + ++cseq + "\r\n");
        for (String header : headers) {
            request.append(header).append("\r\n");
        }
        if (contentType != null) {
            request.append("Content-Type: " + contentType + "\r\nContent-Length: " + body.length + "\r\n");
        }
        OutputStream out = rtsp.getOutputStream();
        out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        assertEquals(method, "RTSP/1.0 200 OK", replies.readLine());
        Map<String, String> reply = new HashMap<String, String>();
        for (String line; !(line = replies.readLine()).isEmpty();) {
            reply.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
        }
        assertEquals(String.valueOf(cseq), reply.get("CSeq"));
        return reply;
    }

    /** ANNOUNCE of encrypted ALAC, SETUP and RECORD. */
    void start() throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, airportKey());
        Base64.Encoder base64 = Base64.getEncoder().withoutPadding();
        String sdp = "v=0\r\no=iTunes 1 0 IN IP4 127.0.0.1\r\ns=iTunes\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 0 RTP/AVP 96\r\na=rtpmap:96 AppleLossless\r\n"
                + "a=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n";
        if (encrypted) {
            sdp += "a=rsaaeskey:" + base64.encodeToString(rsa.doFinal(AES_KEY)) + "\r\na=aesiv:"
                    + base64.encodeToString(AES_IV) + "\r\n";
        }
        request("ANNOUNCE", "application/sdp", sdp.getBytes(StandardCharsets.UTF_8));
        String transport = request("SETUP", null, new byte[0], "Transport: RTP/AVP/UDP;unicast;interleaved=0-1;mode=record;control_port="
                + udp.getLocalPort() + ";timing_port=" + udp.getLocalPort()).get("Transport");
        serverPort = Integer.parseInt(transport.replaceAll(".*server_port=(\\d+).*", "$1"));
        request("RECORD", null, new byte[0], "RTP-Info: seq=" + seqNo + ";rtptime=0");
    }

    /** DMAP metadata: pairs of item code and value. */
    void metadata(long rtpTime, String... items) throws IOException {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(list);
        for (int i = 0; i < items.length; i += 2) {
            byte[] value = items[i + 1].getBytes(StandardCharsets.UTF_8);
            out.writeBytes(items[i]);
            out.writeInt(value.length);
            out.write(value);
        }
        byte[] body = ByteBuffer.allocate(8 + list.size()).put("mlit".getBytes(StandardCharsets.US_ASCII))
                .putInt(list.size()).put(list.toByteArray()).array();
        request("SET_PARAMETER", "application/x-dmap-tagged", body, "RTP-Info: rtptime=" + rtpTime);
    }

    void progress(long start, long current, long end) throws IOException {
        request("SET_PARAMETER", "text/parameters", ("progress: " + start + "/" + current + "/" + end + "\r\n")
                .getBytes(StandardCharsets.US_ASCII), "RTP-Info: rtptime=" + current);
    }

    /** Sends frames packets of the tone from rtpTime, pausing between packets. */
    void audio(long rtpTime, int frames, int pauseMillis) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        for (int i = 0; i < frames; i++, rtpTime += FRAME) {
            int seq = seqNo++ & 0xffff;
            byte[] frame = frame(rtpTime);
            if (encrypted) {
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
                aes.doFinal(frame, 0, frame.length & ~15, frame, 0);
            }
            byte[] packet = ByteBuffer.allocate(12 + frame.length).put((byte) 0x80)
                    .put((byte) (sent.isEmpty() ? 0xe0 : 0x60)).putShort((short) seq).putInt((int) rtpTime)
                    .putInt(0x5eed).put(frame).array();
            sent.put(seq, packet);
            if (!heldBack.contains(seq)) {
                send(seq);
            }
            Thread.sleep(pauseMillis);
        }
    }

    /** Sends the packet made for seq on the audio port; a held-back one comes late this way. */
    void send(int seq) throws IOException {
        byte[] packet = sent.get(seq);
        udp.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), serverPort));
    }

    @Override
    public void close() throws IOException {
        rtsp.close();
        udp.close();
    }

    static PublicKey airportKey() throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("../shared/airport-key.pem")), StandardCharsets.US_ASCII);
        RSAPrivateKey key = RSAPrivateKey.getInstance(Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", "")));
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    static short tone(long rtpTime) {
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * rtpTime / 44100));
    }

    /** An uncompressed stereo ALAC frame of the tone from rtpTime: left the tone, right half of it. */
    static byte[] frame(long rtpTime) {
        BitWriter bits = new BitWriter(new byte[1412]);
        bits.writeBits(1, 3);   // a channel pair
        bits.writeBits(0, 19);  // instance, unused, no size, no shift
        bits.writeBits(1, 1);   // not compressed
        for (int i = 0; i < FRAME; i++) {
            bits.writeBits(tone(rtpTime + i) & 0xffff, 16);
            bits.writeBits((tone(rtpTime + i) / 2) & 0xffff, 16);
        }
        bits.writeBits(7, 3);   // end
        return bits.data;
    }

    /** The tone as 16-bit little-endian stereo PCM, count samples from rtpTime. */
    static byte[] pcm(long rtpTime, int count) {
        ByteBuffer pcm = ByteBuffer.allocate(count * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            pcm.putShort(tone(rtpTime + i)).putShort((short) (tone(rtpTime + i) / 2));
        }
        return pcm.array();
    }

    /** Starts the program as main does, at home in a fresh folder, and waits for its server. */
    static RecorderApp startProgram() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        RecorderApp[] app = new RecorderApp[1];
        EventQueue.invokeAndWait(() -> app[0] = new RecorderApp());
        await("the server listens", () -> listening());
        return app[0];
    }

    static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", RaopServer.RTSP_PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("waited for: " + what, System.currentTimeMillis() < end);
        }
    }
}
