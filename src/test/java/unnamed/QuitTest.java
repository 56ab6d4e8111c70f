package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.apple.eawt.AppEvent.QuitEvent;
import com.apple.eawt.Application;
import com.apple.eawt.QuitResponse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the program in a child JVM, since its quit ends the JVM.
 */
public class QuitTest {
    private Process program;
    private BufferedReader output;

    /** The child: starts the program as its start does, then quits it as macOS would on "quit". */
    public static void main(String[] args) throws Exception {
        RecorderApp.main(args);
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        EventQueue.invokeAndWait(() -> Application.getApplication().quitHandler
                .handleQuitRequestWith(new QuitEvent(), new QuitResponse()));
        boolean disposed = true;
        for (Frame frame : Frame.getFrames()) {
            disposed &= !frame.isDisplayable();
        }
        System.out.println(disposed ? "window disposed" : "window still there");
    }

    private void startProgram() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        program = new ProcessBuilder(java, "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Duser.home=" + Files.createTempDirectory("home"), "-cp", System.getProperty("java.class.path"),
                QuitTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        output = new BufferedReader(new InputStreamReader(program.getInputStream(), StandardCharsets.UTF_8));
        Sender.await("the program listens", Sender::listening);
    }

    private void quit() throws IOException {
        program.getOutputStream().write("quit\n".getBytes(StandardCharsets.US_ASCII));
        program.getOutputStream().flush();
    }

    /** The Bonjour advertisements of AirTunes speakers, as avahi-browse lists them. */
    private static String browse() {
        try {
            Process browse = new ProcessBuilder("timeout", "5", "avahi-browse", "-rtp", "_raop._tcp").start();
            return new String(browse.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @After
    public void end() {
        program.destroyForcibly();
    }

    @Test
    public void quitStopsServerWithdrawsServiceAndExits() throws Exception {
        startProgram();
        Sender.await("advertised", () -> browse().contains("\\064Acme\\032Recorder"));
        quit();
        assertEquals("window disposed", output.readLine());
        Sender.await("unregistered", () -> !browse().contains("\\064Acme\\032Recorder"));
        assertTrue("unregistered before the exit", program.isAlive());
        assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue());
        assertFalse(Sender.listening());
    }

    @Test
    public void advertisesSpeakerOverBonjour() throws Exception {
        startProgram();
        Sender.await("advertised", () -> browse().matches(
                "(?s).*=;lo;IPv4;[0-9A-F]{12}\\\\064Acme\\\\032Recorder;AirTunes Remote Audio;local;[^;]*;[^;]*;5000;.*"));
        String record = browse().split("\n=")[1];
        assertTrue(record, record.contains("\"tp=UDP\"") && record.contains("\"md=0,1,2\""));
    }
}
