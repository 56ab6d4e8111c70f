package unnamed;

import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.QuitStrategy;
import com.apple.eio.FileManager;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import lombok.SneakyThrows;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public final class RecorderApp implements RecordingListener {

    RaopServer recorder = null;
    JFrame frame = null;
    ImageFadePanel nowPlayingPanel = null;
    JLabel recordingLabel = null;
    JLabel titleLabel = null;
    JLabel stationLabel = null;
    JLabel elapsedLabel = null;
    JLabel remainingLabel = null;
    JPanel idlePanel = null;
    JPanel activePanel = null;
    JLabel demoWarningLabel = null;
    JLabel demoInfoLabel = null;
    ProgressBar progressBar = null;
    long startTimeMillis = 0;
    long elapsedSeconds = 0;
    long durationSeconds = 0;
    Timer playbackTimer = null;
    long quitRequestTime = 0;

    public static String getSupportDirectory() {
        String dir = System.getProperty("ApplicationSupportDirectory");
        if (dir == null || dir.length() == 0) {
            // Fall back to standard paths
            String home = System.getProperty("user.home");
            if (home == null || home.length() == 0) {
                return null;
            }
            dir = home + File.separator + "Library" + File.separator + "Application Support";
        }
        return dir + File.separator + "AirPlayRecorder";
    }

    static File getLicenseFile() throws UnsupportedEncodingException {
        return new File(getSupportDirectory() + File.separator + decodeString(""));
    }

    private static String resolveResourcePath(String name) {
        String base = FileManager.getPathToApplicationBundle();
        return (base.endsWith(".app")) ? base + File.separator + "Contents" + File.separator + "Resources" + File.separator + name : name;
    }

    private JButton createPurchaseButton() {
        JButton button = new JButton();
        button.setText("Purchase key");
        button.setOpaque(true);
        button.setContentAreaFilled(false);
        button.setBackground(Color.RED);
        button.putClientProperty("JButton.buttonType", "roundRect");
        button.setFont(new Font("Helvetica", Font.PLAIN, 13));
        button.setFocusPainted(false);
        button.setVisible(true);
        button.addActionListener(new ActionHandler(this));
        return button;
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(RecorderApp::new);
    }

    static void handleAction(RecorderApp app) {
        app.openPurchasePage();
    }

    public RecorderApp() {
        Security.addProvider(new BouncyCastleProvider());

        com.apple.eawt.Application.getApplication().setQuitStrategy(QuitStrategy.SYSTEM_EXIT_0);

        AppQuitHandler quitHandler = new AppQuitHandler(this);
        com.apple.eawt.Application.getApplication().setQuitHandler(quitHandler);

        final AppForegroundListener2 foregroundListener = new AppForegroundListener2(this);
        com.apple.eawt.Application.getApplication().addAppEventListener(foregroundListener);

        final AppReOpenListener appReOpenListener = new AppReOpenListener(this);
        com.apple.eawt.Application.getApplication().addAppEventListener(appReOpenListener);

        final boolean demoMode = isDemoMode();

        if (!demoMode) {
            OpenFilesHandler openFilesHandler = new OpenFilesListener(this);
            com.apple.eawt.Application.getApplication().setOpenFileHandler(openFilesHandler);
        }

        recorder = new RaopServer();
        recorder.running = demoMode;
        recorder.listener = this;
        new Thread(new ServerStartTask(recorder, null)).start();

        Color backColor = new Color(213, 213, 213, 255);

        frame = new JFrame();
        frame.setLayout(null);
        frame.setResizable(false);
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.setTitle("Acme AirPlay Recorder");
        frame.getContentPane().setPreferredSize(new Dimension(480, 570));
        frame.getContentPane().setBackground(backColor);

        idlePanel = new JPanel();
        idlePanel.setLayout(null);
        idlePanel.setVisible(true);
        idlePanel.setBackground(backColor);
        idlePanel.setBounds(0, 0, 480, 570);
        frame.getContentPane().add(idlePanel);

        JLabel waveLabel = new JLabel(new ImageIcon(resolveResourcePath("waves.png")));
        waveLabel.setVerticalAlignment(JLabel.TOP);
        waveLabel.setBounds(0, 0, 480, 570);
        idlePanel.add(waveLabel);

        JLabel readyToPlay = new JLabel();
        readyToPlay.setText("Ready to record");
        readyToPlay.setForeground(new Color(100, 100, 100, 255));
        readyToPlay.setFont(new Font("Helvetica", Font.PLAIN, 30));
        readyToPlay.setHorizontalAlignment(JLabel.CENTER);
        readyToPlay.setBounds(20, 254, 440, 50);
        readyToPlay.setVisible(true);
        waveLabel.add(readyToPlay);

        JLabel step1Img = new JLabel(new ImageIcon(resolveResourcePath("ol-one.png")));
        step1Img.setBounds(20, 320, 27, 27);
        waveLabel.add(step1Img);

        Color stepColor = new Color(90, 90, 90, 255);

        JLabel step1Label = new JLabel();
        step1Label.setText("Select 'Acme Recorder' from the iTunes AirPlay menu");
        step1Label.setForeground(stepColor);
        step1Label.setFont(new Font("Helvetica", Font.PLAIN, 18));
        step1Label.setHorizontalAlignment(JLabel.LEFT);
        step1Label.setBounds(55, 309, 425, 50);
        step1Label.setVisible(true);
        waveLabel.add(step1Label);

        JLabel step2Img = new JLabel(new ImageIcon(resolveResourcePath("ol-two.png")));
        step2Img.setBounds(20, 355, 27, 27);
        waveLabel.add(step2Img);

        JLabel step2Label = new JLabel();
        step2Label.setText("Start playing a song or radio station in iTunes");
        step2Label.setForeground(stepColor);
        step2Label.setFont(new Font("Helvetica", Font.PLAIN, 18));
        step2Label.setHorizontalAlignment(JLabel.LEFT);
        step2Label.setBounds(55, 344, 425, 50);
        step2Label.setVisible(true);
        waveLabel.add(step2Label);

        JLabel subtitleLabel = new JLabel();
        subtitleLabel.setText("<html><center>Recorded tracks are saved to your Music folder in a subfolder named 'Recorder'.</center><html>");
        subtitleLabel.setForeground(new Color(142, 142, 142, 255));
        subtitleLabel.setFont(new Font("Helvetica", Font.BOLD, 15));
        subtitleLabel.setHorizontalAlignment(JLabel.CENTER);
        subtitleLabel.setBounds(40, 395, 400, 50);
        subtitleLabel.setVisible(true);
        waveLabel.add(subtitleLabel);

        JLabel copyrightLabel = new JLabel();
        copyrightLabel.setText("<html><center>iTunes and AirPlay are trademarks of Apple Inc.</center><html>");
        copyrightLabel.setForeground(new Color(142, 142, 142, 255));
        copyrightLabel.setFont(new Font("Helvetica", Font.BOLD, 10));
        copyrightLabel.setHorizontalAlignment(JLabel.CENTER);
        copyrightLabel.setBounds(40, 450, 400, 15);
        copyrightLabel.setVisible(true);
        waveLabel.add(copyrightLabel);

        activePanel = new JPanel();
        activePanel.setLayout(null);
        activePanel.setVisible(false);
        activePanel.setBackground(new Color(238, 238, 238, 255));
        activePanel.setBounds(0, 0, 480, 570);
        frame.getContentPane().add(activePanel);

        nowPlayingPanel = new ImageFadePanel();
        nowPlayingPanel.setBounds(0, 0, 480, 480);
        activePanel.add(nowPlayingPanel);

        if (!demoMode) {
            JLabel warningLabel = new JLabel(new ImageIcon(resolveResourcePath("warning.png")));
            warningLabel.addMouseListener(new MouseReleaseAdapter(this));

            JLabel warningTextLabel = new JLabel();
            warningTextLabel.setText("<html>The app is currently in demo mode and will<p style='margin-top:5'>only record 10 seconds of each track.</p><p style='margin-top:5'>Support us by purchasing an unlock key!</p></html>");
            warningTextLabel.setForeground(new Color(100, 100, 100, 255));
            warningTextLabel.setFont(new Font("Helvetica", Font.BOLD, 13));
            warningTextLabel.setHorizontalAlignment(JLabel.CENTER);
            warningTextLabel.setBounds(35, 28, 280, 50);
            warningTextLabel.setVisible(true);
            warningLabel.add(warningTextLabel);

            JButton warningPurchaseButton = createPurchaseButton();
            warningPurchaseButton.setBounds(330, 40, 120, 27);
            warningLabel.add(warningPurchaseButton);

            demoWarningLabel = warningLabel;
            demoWarningLabel.setBounds(0, 471, 480, 99);
            idlePanel.add(demoWarningLabel);

            JLabel infoLabel = new JLabel(new ImageIcon(resolveResourcePath("info.png")));
            infoLabel.addMouseListener(new SecondMouseReleaseAdapter(this));

            JLabel infoTextLabel = new JLabel();
            infoTextLabel.setText("<html>The app is currently in demo mode and will<p style='margin-top:5'>only record 10 seconds of each track.</p><p style='margin-top:5'>Support us by purchasing an unlock key!</p></html>");
            infoTextLabel.setForeground(new Color(100, 100, 100, 255));
            infoTextLabel.setFont(new Font("Helvetica", Font.BOLD, 13));
            infoTextLabel.setHorizontalAlignment(JLabel.CENTER);
            infoTextLabel.setBounds(35, 11, 280, 50);
            infoTextLabel.setVisible(true);
            infoLabel.add(infoTextLabel);

            JButton infoPurchaseButton = createPurchaseButton();
            infoPurchaseButton.setBounds(330, 23, 120, 27);
            infoLabel.add(infoPurchaseButton);

            demoInfoLabel = infoLabel;
            demoInfoLabel.setBounds(0, 0, 480, 77);
            nowPlayingPanel.add(demoInfoLabel);
        }

        Color labelColor = new Color(75, 75, 75, 255);

        recordingLabel = new JLabel();
        recordingLabel.setText("Recording:");
        recordingLabel.setForeground(new Color(132, 132, 132, 255));
        recordingLabel.setFont(new Font("Helvetica", Font.BOLD, 15));
        recordingLabel.setHorizontalAlignment(JLabel.CENTER);
        recordingLabel.setBounds(20, 465, 440, 15);
        recordingLabel.setVisible(true);
        nowPlayingPanel.add(recordingLabel);

        titleLabel = new JLabel();
        titleLabel.setText("Paranoid Android");
        titleLabel.setForeground(labelColor);
        titleLabel.setFont(new Font("Helvetica", Font.BOLD, 25));
        titleLabel.setHorizontalAlignment(JLabel.CENTER);
        titleLabel.setBounds(20, 480, 440, 50);
        titleLabel.setVisible(true);
        activePanel.add(titleLabel);

        elapsedLabel = new JLabel();
        elapsedLabel.setText("00:00");
        elapsedLabel.setForeground(labelColor);
        elapsedLabel.setFont(new Font("Helvetica", Font.PLAIN, 20));
        elapsedLabel.setHorizontalAlignment(JLabel.LEFT);
        elapsedLabel.setBounds(20, 512, 75, 50);
        elapsedLabel.setVisible(true);
        activePanel.add(elapsedLabel);

        stationLabel = new JLabel();
        stationLabel.setText("RadioCat");
        stationLabel.setForeground(labelColor);
        stationLabel.setFont(new Font("Helvetica", Font.PLAIN, 23));
        stationLabel.setHorizontalAlignment(JLabel.CENTER);
        stationLabel.setBounds(115, 512, 250, 50);
        stationLabel.setVisible(true);
        activePanel.add(stationLabel);

        remainingLabel = new JLabel();
        remainingLabel.setText("-00:00");
        remainingLabel.setForeground(labelColor);
        remainingLabel.setFont(new Font("Helvetica", Font.PLAIN, 20));
        remainingLabel.setHorizontalAlignment(JLabel.RIGHT);
        remainingLabel.setBounds(385, 512, 75, 50);
        remainingLabel.setVisible(true);
        activePanel.add(remainingLabel);

        progressBar = new ProgressBar();
        progressBar.setBounds(0, 563, 480, 7);
        progressBar.setVisible(true);
        activePanel.add(progressBar);

        frame.pack();
        frame.setVisible(true);
    }

    @Override
    public final void onData(byte[] data) {
        BufferedImage image = null;
        if (data != null) {
            try {
                image = ImageIO.read(new ByteArrayInputStream(data));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        EventQueue.invokeLater(new ImageUpdateTask(this, image));
    }

    @Override
    public final void onMetadata(Map metadata) {
        String title = (String)metadata.get("minm");
        String artist = (String)metadata.get("asar");
        EventQueue.invokeLater(new ShowStatusTask(this, title, artist));
    }

    @Override
    public final void onSync(final long elapsed, final long total) {
        startTimeMillis = System.currentTimeMillis();
        elapsedSeconds = elapsed;
        durationSeconds = total;
        EventQueue.invokeLater(new PlaybackRefresher(this));
    }

    final boolean updateTimeLabels() {
        if (durationSeconds == 0) {
            elapsedLabel.setVisible(false);
            remainingLabel.setVisible(false);
            progressBar.setVisible(false);
            if (playbackTimer != null) {
                playbackTimer.stop();
            }
            return false;
        } else {
            elapsedLabel.setVisible(true);
            remainingLabel.setVisible(true);
            progressBar.setVisible(true);
        }
        return true;
    }

    @Override
    public final void onStart() {
        EventQueue.invokeLater(new ShowIdlePanel(this));
    }

    @Override
    public final void onStatus(int code) {
        EventQueue.invokeLater(new StatusUpdater(this, code));
    }

    @Override
    public final void onFinished() {
        EventQueue.invokeLater(new NoopRunnable(this));
    }

    private static StringBuilder timeBuilder = new StringBuilder();
    private static Formatter timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
    private static final Object[] timeArgs = new Object[5];

    public static String formatDuration(long seconds) {
        String format = seconds<3600 ? "%2$d:%5$02d" : "%1$d:%3$02d:%5$02d";
        timeBuilder.setLength(0);
        timeArgs[0] = seconds/3600;
        timeArgs[1] = seconds/60;
        timeArgs[2] = (seconds/60)%60;
        timeArgs[3] = seconds;
        timeArgs[4] = seconds%60;
        return timeFormatter.format(format, timeArgs).toString();
    }

    static String decodeString(String encoded) throws UnsupportedEncodingException {
        return new String(Base64.decode(encoded, 0), "UTF-8");
    }

    static boolean isDemoMode() {
        try {
            JSONObject obj = (JSONObject) JSONValue.parse(new FileReader(getLicenseFile()));
            final String emailStr = (String)obj.get(decodeString(""));
            final String orderIdStr = (String)obj.get(decodeString(""));
            final String skuStr = (String)obj.get(decodeString(""));
            final String ipStr = (String)obj.get(decodeString(""));
            final String dateStr = (String)obj.get(decodeString(""));
            final String signatureStr = (String)obj.get(decodeString(""));

            final byte[] emailData = emailStr.getBytes("UTF-8");
            final byte[] orderIdData = orderIdStr.getBytes("UTF-8");
            final byte[] skuData = skuStr.getBytes("UTF-8");
            final byte[] ipData = ipStr.getBytes("UTF-8");
            final byte[] dateData = dateStr.getBytes("UTF-8");
            final byte[] signatureData = Base64.decode(signatureStr, 0);
            final String verifyStr = decodeString("");
            if (!skuStr.equalsIgnoreCase(verifyStr)) {
                return true;
            }
            final BigInteger modulus = new BigInteger(decodeString(""), 16);
            final BigInteger exponent = new BigInteger(decodeString(""), 16);

            KeyFactory keyFactory = KeyFactory.getInstance(decodeString(""));
            RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, exponent);
            PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);

            Signature signature = Signature.getInstance(decodeString(""));
            signature.initVerify(pubKey);
            signature.update(emailData, 0, emailData.length);
            signature.update(orderIdData, 0, orderIdData.length);
            signature.update(skuData, 0, skuData.length);
            signature.update(dateData, 0, dateData.length);
            signature.update(ipData, 0, ipData.length);
            final boolean isValid = signature.verify(signatureData);

            if (isValid) {
                if (!hasUnlockFile()) {
                    Thread thread = new FileOpenThread(orderIdStr);
                    thread.start();
                }
            }

            return true;
        } catch (Exception e) {
        }
        return true;
    }

    static File getUnlockFile() throws UnsupportedEncodingException {
        return new File(getSupportDirectory() + File.separator + decodeString(""));
    }

    private static boolean hasUnlockFile() {
        try {
            return getUnlockFile().exists();
        } catch (Exception e) {
        }
        return false;
    }

    private static HashMap parseKeyValues(Reader data) throws IOException {
        final HashMap result = new HashMap();
        final BufferedReader reader = new BufferedReader(data);
        for (;;) {
            final String key;
            final String line = reader.readLine();
            if (line == null) {
                break;
            }
            final String[] parts = line.split("\\s*[\\:\\=]\\s*", 2);
            if (parts.length != 2) {
                continue;
            }
            key = parts[0];
            result.put(key, parts[1]);
        }
        return result;
    }

    private static HashMap runCommandOutput(String... args) {
        try {
            final Process p = Runtime.getRuntime().exec(args);
            final Reader data = new InputStreamReader(p.getInputStream(), "UTF-8");
            return parseKeyValues(data);
        } catch (IOException e) {
            // Ignore.
        }
        return null;
    }

    private static byte[] readFully(InputStream in) throws IOException {
        final byte[] tmpBuf = new byte[1024];
        final ByteArrayOutputStream buf = new ByteArrayOutputStream(tmpBuf.length);

        for (int count; (count = in.read(tmpBuf)) != -1;) {
            buf.write(tmpBuf, 0, count);
        }

        return buf.toByteArray();
    }

    private static boolean postRequest(String url, String contentType, String requestString) {

        HttpURLConnection conn = null;
        BufferedInputStream postResponseStream = null;

        // Setup post data
        final byte[] requestData;
        try {
            requestData = requestString.getBytes("UTF-8");
        } catch (Exception e) {
            return false;
        }

        try {
            // Create connection
            URL requestURL = new URL(url);
            conn = (HttpURLConnection)requestURL.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(requestData.length);
            conn.setConnectTimeout(30 * 1000); // 30s
            conn.setReadTimeout(30 * 1000);

            // Write post data
            BufferedOutputStream postStream = null;
            try {
                postStream = new BufferedOutputStream(conn.getOutputStream());
                postStream.write(requestData);
                postStream.flush();
            } finally {
                try {
                    postStream.close();
                } catch (Exception e) {
                }
            }
            postResponseStream = new BufferedInputStream(conn.getInputStream());
        } catch (IOException e) {
            if (conn != null) {
                final InputStream errorStream = conn.getErrorStream();
                if (errorStream != null) {
                    postResponseStream = new BufferedInputStream(errorStream);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            return false;
        }

        // Read response
        try {
            final int responseCode = conn.getResponseCode();
            // Drain the response body
            if (postResponseStream != null) {
                readFully(postResponseStream);
            }
            return (responseCode == 200);
        } catch (Exception e) {
            return false;
        } finally {
            if (postResponseStream != null) {
                try {
                    postResponseStream.close();
                } catch (Exception e) {
                }
            }
            conn.disconnect();
        }
    }

    void openPurchasePage() {
        try {
            Desktop.getDesktop().browse(new URI("https://www.store.example/store/items/mac_recorder"));
        } catch (Exception e) {
            AppLog.error("App", "Error launching web browser: " + e);
        }
    }

    // Reports a verified unlock and marks it as reported once the server accepts it
    @SneakyThrows
    static void sendUnlockReport(String orderId) {
        HashMap report = new HashMap();
        report.put("type", decodeString(""));
        report.put("message", orderId);
        ArrayList tags = new ArrayList();
        tags.add(decodeString(""));
        report.put("tags", tags);
        HashMap sysctlOutput = runCommandOutput(new String[]{"/usr/sbin/sysctl", "hw.model"});
        String model = sysctlOutput != null ? (String) sysctlOutput.get("hw.model") : null;
        if (!ModelFilter.isEmpty(model)) {
            HashMap device = new HashMap();
            device.put("model", model);
            report.put("device", device);
        }
        String json = JSONValue.toJSONString(report);
        if (postRequest(decodeString(""), "application/json", json)) {
            getUnlockFile().createNewFile();
        }
    }
}
