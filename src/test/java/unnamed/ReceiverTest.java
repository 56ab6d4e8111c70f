package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The receiver as the program runs it, driven by the test sender over real sockets.
 */
public class ReceiverTest {
    private static final long RATE = 44100;
    private static RecorderApp app;
    private static File recordings;

    @BeforeClass
    public static void start() throws Exception {
        app = Sender.startProgram();
        recordings = new File(System.getProperty("user.home"), "Music/Recorder");
    }

    private static void clearStatus() throws Exception {
        EventQueue.invokeAndWait(() -> app.recordingLabel.setText(""));
    }

    private static void awaitStatus(String status) throws InterruptedException {
        Sender.await(status, () -> app.recordingLabel.getText().equals(status));
    }

    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static int paintedColor(javax.swing.JComponent component, int x, int y) {
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        component.paint(image.getGraphics());
        return image.getRGB(x, y) & 0xffffff;
    }

    private static byte[] run(String... command) throws IOException {
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
                .getInputStream().readAllBytes();
    }

    private static String probe(File file) throws IOException {
        return new String(run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,channels,sample_rate:format_tags",
                "-of", "default=nw=1", file.getPath()), StandardCharsets.UTF_8);
    }

    private static byte[] decode(File file) throws IOException {
        return run("ffmpeg", "-v", "error", "-i", file.getPath(), "-map", "0:a", "-f", "s16le", "-");
    }

    @Test
    public void connectAnswersChallengeAndSetsUpStream() throws Exception {
        try (Sender sender = new Sender()) {
            byte[] challenge = "sixteen byte key".getBytes(StandardCharsets.US_ASCII);
            Map<String, String> reply = sender.request("OPTIONS", null, new byte[0],
                    "Apple-Challenge: " + Base64.getEncoder().withoutPadding().encodeToString(challenge));
            assertTrue(reply.get("Public").contains("ANNOUNCE, SETUP, RECORD"));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, Sender.airportKey());
            byte[] signed = ByteBuffer.allocate(32).put(challenge).put(new byte[] { 127, 0, 0, 1 })
                    .put(app.recorder.hardwareAddress).array();
            assertArrayEquals(signed, rsa.doFinal(Base64.getDecoder().decode(reply.get("Apple-Response"))));
            sender.start();
        }
    }

    @Test
    public void nowPlayingShowsTrackTimesArtworkAndStatus() throws Exception {
        clearStatus();
        long start = 5000000;
        try (Sender sender = new Sender()) {
            sender.start();
            sender.metadata(start, "minm", "Blue Tone", "asar", "The Sines", "asal", "Waves");
            sender.request("SET_PARAMETER", "image/png", png(Color.RED), "RTP-Info: rtptime=" + start);
            sender.progress(start, start + RATE, start + 10 * RATE);
            Sender.await("title and artist", () -> app.activePanel.isShowing()
                    && app.titleLabel.getText().equals("Blue Tone") && app.stationLabel.getText().equals("The Sines"));
            Sender.await("times", () -> app.elapsedLabel.getText().equals("0:01")
                    && app.remainingLabel.getText().equals("-0:09"));
            assertEquals(0xd91c33, paintedColor(app.progressBar, 40, 3));
            assertEquals(0xeeeeee, paintedColor(app.progressBar, 60, 3) | 0xeeeeee);
            Sender.await("artwork", () -> app.nowPlayingPanel.image != null);
            assertEquals(0xff0000, paintedColor(app.nowPlayingPanel, 240, 100));

            sender.audio(start, 50, 1);
            awaitStatus("Recording:");
            sender.request("TEARDOWN", null, new byte[0]);
            awaitStatus("Skipping (cancelled):");
        }
        assertFalse(new File(recordings, "The Sines - Blue Tone.m4a").exists());
    }

    @Test
    public void recordsEachTrackToTaggedFileOnce() throws Exception {
        long first = 1000000;
        long second = first + 630 * Sender.FRAME;
        long end = second + 630 * Sender.FRAME;
        try (Sender sender = new Sender()) {
            sender.start();
            sender.heldBack.add(sender.seqNo + 100);
            sender.metadata(first, "minm", "First", "asar", "Tester", "asal", "Tones", "asgn", "Rock");
            sender.request("SET_PARAMETER", "image/png", png(Color.BLUE), "RTP-Info: rtptime=" + first);
            sender.progress(first, first, second);
            sender.audio(first, 630, 1);
            sender.metadata(second, "minm", "Second", "asar", "Tester", "asgn", "Chiptune");
            sender.progress(second, second, end);
            sender.audio(second, 631, 1);
            Sender.await("all audio", () -> app.recorder.lastTimestamp == end);
            sender.request("TEARDOWN", null, new byte[0]);
        }
        File one = new File(recordings, "Tester - First.m4a");
        File two = new File(recordings, "Tester - Second.m4a");
        Sender.await("both files", () -> one.exists() && two.exists());

        String probe = probe(one);
        assertTrue(probe, probe.matches("(?s)codec_name=alac\nsample_rate=44100\nchannels=2\ncodec_name=png\n.*"));
        assertTrue(probe, probe.contains("TAG:title=First\nTAG:artist=Tester\nTAG:album=Tones\nTAG:genre=Rock\n"));
        probe = probe(two);
        assertTrue(probe, probe.matches("(?s)codec_name=alac\nsample_rate=44100\nchannels=2\nTAG:.*"));
        assertTrue(probe, probe.contains("TAG:title=Second\nTAG:artist=Tester\nTAG:genre=Chiptune\n"));

        assertArrayEquals(Sender.pcm(first, 630 * Sender.FRAME), decode(one));
        assertArrayEquals(Sender.pcm(second, 630 * Sender.FRAME), decode(two));

        clearStatus();
        try (Sender sender = new Sender()) {
            sender.start();
            sender.metadata(first, "minm", "First", "asar", "Tester");
            sender.progress(first, first, second);
            awaitStatus("Skipping (already recorded):");
        }
    }

    @Test
    public void unencryptedStreamIsRecordedAsSent() throws Exception {
        long start = 7000000;
        long end = start + 630 * Sender.FRAME;
        try (Sender sender = new Sender()) {
            sender.encrypted = false;
            sender.start();
            sender.metadata(start, "minm", "Plain", "asar", "Tester");
            sender.progress(start, start, end);
            sender.audio(start, 631, 1);
            Sender.await("all audio", () -> app.recorder.lastTimestamp == end);
            sender.request("FLUSH", null, new byte[0], "RTP-Info: seq=" + sender.seqNo + ";rtptime=" + end);
        }
        File plain = new File(recordings, "Tester - Plain.m4a");
        Sender.await("the file", plain::exists);
        assertArrayEquals(Sender.pcm(start, 630 * Sender.FRAME), decode(plain));
    }

    @Test
    public void streamEndedWhileWaitingForLostPacketKeepsWhatCameAndNextStreamRecords() throws Exception {
        long start = 11000000;
        long end = start + 630 * Sender.FRAME;
        try (Sender sender = new Sender()) {
            sender.start();
            sender.resend = false;
            sender.heldBack.add(sender.seqNo + 600);
            sender.metadata(start, "minm", "Lost", "asar", "Tester");
            sender.progress(start, start, end);
            sender.audio(start, 631, 1);
            Sender.await("all audio", () -> app.recorder.lastTimestamp == end);
            sender.metadata(end, "minm", "Unplayed", "asar", "Tester");
            sender.progress(end, end, end + 630 * Sender.FRAME);
            sender.request("TEARDOWN", null, new byte[0]);
        }
        long next = 2000000;
        try (Sender sender = new Sender()) {
            sender.seqNo = 40000;
            sender.start();
            sender.metadata(next, "minm", "Next", "asar", "Tester");
            sender.progress(next, next, next + 630 * Sender.FRAME);
            sender.audio(next, 631, 1);
            Sender.await("all audio", () -> app.recorder.lastTimestamp == next + 630 * Sender.FRAME);
            sender.request("TEARDOWN", null, new byte[0]);
        }
        File lost = new File(recordings, "Tester - Lost.m4a");
        File recorded = new File(recordings, "Tester - Next.m4a");
        Sender.await("both files", () -> lost.exists() && recorded.exists());
        assertArrayEquals(Sender.pcm(start, 600 * Sender.FRAME), decode(lost));
        assertArrayEquals(Sender.pcm(next, 630 * Sender.FRAME), decode(recorded));
        assertEquals(0, recordings.list((dir, name) -> name.endsWith(".tmp")).length);
    }

    @Test
    public void latePacketsAreTakenAcrossTheWrapAndPacketsBeforeTheStartSkipped() throws Exception {
        clearStatus();
        long start = 4000000;
        long end = start + 630 * Sender.FRAME;
        try (Sender sender = new Sender()) {
            sender.seqNo = 65530;
            sender.start();
            sender.resend = false;
            sender.heldBack.add(65534);
            sender.heldBack.add(2);
            sender.metadata(start, "minm", "Late", "asar", "Tester");
            sender.progress(start, start, end);
            sender.audio(start, 10, 1);
            awaitStatus("Recording:");
            sender.send(65534);
            sender.send(2);
            sender.audio(start - 5 * Sender.FRAME, 5, 1);
            sender.audio(start + 10 * Sender.FRAME, 621, 1);
            Sender.await("all audio", () -> app.recorder.lastTimestamp == end);
            synchronized (app.recorder.missingPackets) {
                assertEquals("asked again", "{}", app.recorder.missingPackets.toString());
            }
            sender.request("TEARDOWN", null, new byte[0]);
        }
        File late = new File(recordings, "Tester - Late.m4a");
        Sender.await("the file", late::exists);
        assertArrayEquals(Sender.pcm(start, 630 * Sender.FRAME), decode(late));
    }

    @Test
    public void progressRulesSkipBadTracks() throws Exception {
        long start = 9000000;
        try (Sender sender = new Sender()) {
            sender.start();
            clearStatus();
            sender.metadata(start, "minm", "Backwards");
            sender.progress(start, start, start - RATE);
            awaitStatus("Skipping (bad length):");
            clearStatus();
            sender.metadata(start, "minm", "Joined late");
            sender.progress(start, start + 3 * RATE, start + 60 * RATE);
            awaitStatus("Skipping (mid track):");
            clearStatus();
            sender.metadata(start, "minm", "Jingle");
            sender.progress(start, start, start + 4 * RATE);
            awaitStatus("Skipping (too short):");
        }
    }

    @Test
    public void packetNeverResentDropsTrack() throws Exception {
        clearStatus();
        long start = 3000000;
        try (Sender sender = new Sender()) {
            sender.start();
            sender.resend = false;
            sender.heldBack.add(sender.seqNo + 10);
            sender.metadata(start, "minm", "Static", "asar", "Tester");
            sender.progress(start, start, start + 60 * RATE);
            sender.audio(start, 800, 8);
            awaitStatus("Skipping (bad WiFi signal):");
        }
        assertFalse(new File(recordings, "Tester - Static.m4a").exists());
    }
}
