package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

/**
 * One RTSP connection of an AirTunes sender.
 * Answers its requests until the connection closes and keeps the track that is playing.
 */
final class ClientSession implements Runnable {
    /** The AirPort Express RSA key that senders encrypt to and check against. */
    private static final String AIRPORT_MODULUS = "e7d744f2a2e2788b6c1f55a08eb70544a8fa7945aa8be6c62ce5f51cbdd4dc6842fe3d1083dd2edec1bfd4252dc02e6f398bdf0e6148ea84855e2e442da6d62664f674a1f304929ade4f6893ef2df6e711a8c77a0d91c9d980822e50d12922afea40ea9f0e14c0f76938c5f3882fc0323dd9fe55155f51bb5921c201629fd73352d5e2efaabf9ba048d7b813a2b6767f6c3ccf1eb4ce673d037b0d2ea30c5fffeb06f8d08adde409571a9c689fef10728855dd8cfb9a8bef5c8943ef3b5faa15dde698beddf3599603eb3e6f61372bb628f6559f599a78bf500687aa7f4976c0562d412956f8989e18a6355bd81597825e0fc875343ec782117625cdbf98447b";
    private static final String AIRPORT_PRIVATE_EXPONENT = "e5f00c72f577d604b9a4ce4122aa84b01743ec995acfcc7f4ab27c0b187f90665be359df1259818deeed79d3b1ef845e4ddddac9a155373b5e270d8e1315001a2e527d54cdf9000a5768bc98d4446b37bbbd00b29dd8b53062133b2a6e77f4ee32505622904da720fb1c12c03996da713a0506098edbedecf936d0fa9cbd5929abb0eda35799502f9894dcb8fc569a892d17780324a2b6c3166e346709134b854041b867706b58fef2a0db922b77628b68e69693c7af43bf2a73d0b732377a0ba17b44f051e9bf79849dcb3332571fd8a70933c2d60bdec479934a3daca40bb6f2f37c0a9d07106eadc8b369a03f2f41c880098e8add46240dac68cc5354f361";
    /** Widths in bits of the ALAC config fields, in fmtp order. */
    private static final int[] CONFIG_WIDTHS = { 32, 8, 8, 8, 8, 8, 8, 16, 32, 32, 32 };

    private RaopServer server;
    private Socket socket;
    /** The track that is playing; null before the first. */
    private TrackInfo track = null;

    ClientSession(RaopServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public final void run() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            for (String request; (request = readLine(in)) != null;) {
                Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                for (String line; (line = readLine(in)) != null && !line.isEmpty();) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
                String method = request.split(" ")[0];

                StringBuilder reply = new StringBuilder("RTSP/1.0 200 OK\r\nCSeq: " + headers.get("CSeq")
                        + "\r\nAudio-Jack-Status: connected; type=analog\r\n");
                String challenge = headers.get("Apple-Challenge");
                if (challenge != null) {
                    reply.append("Apple-Response: ").append(appleResponse(challenge)).append("\r\n");
                }
                reply.append(handle(method, headers, body));
                out.write(reply.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (method.equals("TEARDOWN")) {
                    break;
                }
            }
        } catch (Exception e) {
            AppLog.logException("RAOPServer", "session error", e);
        } finally {
            synchronized (server.clientSockets) {
                server.clientSockets.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Carries out one request; gives the reply's extra header lines.
     */
    private String handle(String method, Map<String, String> headers, byte[] body) throws Exception {
        RecordingListener listener = server.listener;
        switch (method) {
            case "OPTIONS":
                return "Public: ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER\r\n";
            case "ANNOUNCE":
                announce(new String(body, StandardCharsets.UTF_8));
                break;
            case "SETUP":
                return setup(headers.get("Transport"));
            case "RECORD":
                if (listener != null) {
                    listener.onStart();
                }
                break;
            case "SET_PARAMETER":
                setParameter(headers, body);
                break;
            case "FLUSH":
                endTrack(rtpTime(headers));
                break;
            case "TEARDOWN":
                server.closeStream();
                break;
        }
        return "";
    }

    /**
     * Takes the stream's format, ALAC config and AES key and IV from the SDP.
     */
    private void announce(String sdp) throws GeneralSecurityException {
        byte[] key = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=fmtp:")) {
                String[] fmtp = line.trim().split("\\s+");
                BitWriter config = new BitWriter(24);
                for (int i = 0; i < CONFIG_WIDTHS.length; i++) {
                    config.writeUnsigned(Integer.parseInt(fmtp[i + 1]), CONFIG_WIDTHS[i]);
                }
                server.alacConfig = config.data;
                server.frameLength = Integer.parseInt(fmtp[1]);
                server.sampleDesc = new SampleDesc(Integer.parseInt(fmtp[11]), Integer.parseInt(fmtp[7]),
                        Integer.parseInt(fmtp[3]));
            } else if (line.startsWith("a=rsaaeskey:")) {
                key = airportRsa(Cipher.DECRYPT_MODE, "RSA/ECB/OAEPWithSHA-1AndMGF1Padding",
                        Base64.getDecoder().decode(line.substring(12).trim()));
            } else if (line.startsWith("a=aesiv:")) {
                server.aesIv = Base64.getDecoder().decode(line.substring(8).trim());
            }
        }
        server.aesKey = key;
    }

    /**
     * Opens the stream and checks the sender's clock once; gives the reply's transport lines.
     */
    private String setup(String transport) throws IOException, InterruptedException {
        server.openStream(socket.getInetAddress(), Integer.parseInt(field(transport, "control_port")));
        long now = new NtpClock().ntpTime;
        byte[] request = ByteBuffer.allocate(32).putInt(0x80d20007).putInt(0).putLong(0).putLong(0)
                .putLong((now / 1000) << 32 | ((now % 1000) << 32) / 1000).array();
        synchronized (server.sentLock) {
            server.timingSocket.send(new DatagramPacket(request, request.length, socket.getInetAddress(),
                    Integer.parseInt(field(transport, "timing_port"))));
            // TimingPacketHandler notifies when the reply arrives
            server.sentLock.wait(1000);
        }
        return "Transport: RTP/AVP/UDP;unicast;mode=record;server_port=" + server.audioSocket.getLocalPort()
                + ";control_port=" + server.controlSocket.getLocalPort()
                + ";timing_port=" + server.timingSocket.getLocalPort() + "\r\nSession: 1\r\n";
    }

    /**
     * Volume, progress, metadata or artwork.
     */
    private void setParameter(Map<String, String> headers, byte[] body) {
        RecordingListener listener = server.listener;
        String type = headers.getOrDefault("Content-Type", "");
        if (type.equals("text/parameters")) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("progress:")) {
                String[] times = text.substring(9).trim().split("/");
                progress(Long.parseLong(times[0]), Long.parseLong(times[1]), Long.parseLong(times[2]));
            }
        } else if (type.equals("application/x-dmap-tagged")) {
            // one mlit container of items: a 4-character code, a 32-bit length, the value
            Map<String, String> metadata = new HashMap<String, String>();
            ByteBuffer dmap = ByteBuffer.wrap(body, 8, body.length - 8);
            while (dmap.remaining() >= 8) {
                byte[] code = new byte[4];
                dmap.get(code);
                byte[] value = new byte[dmap.getInt()];
                dmap.get(value);
                String name = new String(code, StandardCharsets.US_ASCII);
                if (name.matches("minm|asar|asal|asgn")) {
                    metadata.put(name, new String(value, StandardCharsets.UTF_8));
                }
            }
            if (track != null && track.matchesMetadata(metadata)) {
                track.metadata = metadata;
            } else {
                startTrack(metadata, rtpTime(headers));
            }
            if (listener != null) {
                listener.onMetadata(metadata);
            }
        } else if (type.startsWith("image/")) {
            byte[] artwork = (body.length == 0 || type.equals("image/none")) ? null : body;
            if (track != null) {
                track.artwork = artwork;
            }
            if (listener != null) {
                listener.onData(artwork);
            }
        }
    }

    /**
     * Starts a new track; the one before it, if still being recorded, ends there.
     */
    private void startTrack(Map metadata, long rtpTime) {
        if (track != null && track.endRtpTime != 0 && !track.finished && track.actualEndRtpTime == 0) {
            track.actualEndRtpTime = rtpTime;
            wakeRecorder();
        }
        track = new TrackInfo();
        track.metadata = metadata;
        track.startRtpTime = rtpTime;
    }

    /**
     * The track's first progress decides whether it is recorded.
     */
    private void progress(long start, long curr, long end) {
        if (track == null) {
            startTrack(new HashMap<String, String>(), start);
        }
        int rate = server.sampleDesc.getSampleRate();
        if (track.endRtpTime == 0 && !track.finished) {
            track.startRtpTime = start;
            track.endRtpTime = end;
            int status = 0;
            if (end <= start) {
                status = 6; // bad length
            } else if (curr - start > 2 * rate) {
                status = 8; // mid track
            } else if (end - start < 5 * rate) {
                status = 9; // too short
            }
            if (status != 0) {
                track.finished = true;
                server.notifyStatus(status);
            } else {
                if (!server.running) {
                    // demo mode records 10 seconds
                    track.actualEndRtpTime = start + 10 * rate;
                }
                server.pendingQueue.add(track);
            }
        }
        RecordingListener listener = server.listener;
        if (listener != null) {
            listener.onSync((curr - start) / rate, (end - start) / rate);
        }
    }

    /**
     * FLUSH: the track ends here within 60 frames of its end, else it is cancelled.
     */
    private void endTrack(long rtpTime) {
        if (track == null || track.finished) {
            return;
        }
        if (Math.abs(track.endRtpTime - rtpTime) < 60 * server.frameLength) {
            track.actualEndRtpTime = rtpTime;
        } else {
            track.stopStatus = 7;
            track.finished = true;
        }
        wakeRecorder();
    }

    private void wakeRecorder() {
        synchronized (server.bufferLock) {
            server.bufferLock.notifyAll();
        }
    }

    /**
     * Signs the challenge, this end's IP address and the hardware address with the AirPort key.
     */
    private String appleResponse(String challenge) throws GeneralSecurityException {
        byte[] bytes = Base64.getDecoder().decode(challenge.trim());
        byte[] ip = socket.getLocalAddress().getAddress();
        byte[] block = ByteBuffer.allocate(Math.max(32, bytes.length + ip.length + 6))
                .put(bytes).put(ip).put(server.hardwareAddress).array();
        return Base64.getEncoder().withoutPadding()
                .encodeToString(airportRsa(Cipher.ENCRYPT_MODE, "RSA/ECB/PKCS1Padding", block));
    }

    private static byte[] airportRsa(int mode, String transformation, byte[] data) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance(transformation);
        rsa.init(mode, KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
                new BigInteger(AIRPORT_MODULUS, 16), new BigInteger(AIRPORT_PRIVATE_EXPONENT, 16))));
        return rsa.doFinal(data);
    }

    private static long rtpTime(Map<String, String> headers) {
        return Long.parseLong(field(headers.get("RTP-Info"), "rtptime"));
    }

    /** The value of name=value among a header's ;-separated fields, or null. */
    private static String field(String header, String name) {
        for (String field : header.split(";")) {
            if (field.trim().startsWith(name + "=")) {
                return field.trim().substring(name.length() + 1);
            }
        }
        return null;
    }

    /** One CRLF-terminated line, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n';) {
            if (b == -1) {
                return null;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
