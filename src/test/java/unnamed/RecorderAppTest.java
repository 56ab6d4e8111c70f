package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.apple.eawt.AppEvent.AppForegroundEvent;
import com.apple.eawt.AppEvent.AppReOpenedEvent;
import com.apple.eawt.AppEventListener;
import com.apple.eawt.AppForegroundListener;
import com.apple.eawt.AppReOpenedListener;
import com.apple.eawt.Application;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecorderAppTest {
    private static RecorderApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = Sender.startProgram();
    }

    private static void collectTexts(Container container, List<String> texts) {
        for (Component child : container.getComponents()) {
            if (child instanceof JLabel && child.isVisible()) {
                texts.add(((JLabel) child).getText());
            }
            collectTexts((Container) child, texts);
        }
    }

    @Test
    public void startOpensIdleWindowAndListens() throws Exception {
        assertEquals("Acme AirPlay Recorder", app.frame.getTitle());
        assertTrue(app.frame.isVisible());
        assertTrue(app.idlePanel.isShowing());
        assertFalse(app.activePanel.isShowing());
        List<String> texts = new ArrayList<String>();
        collectTexts(app.idlePanel, texts);
        assertTrue(texts.toString(), texts.contains("Ready to record"));
        assertTrue(texts.contains("Select 'Acme Recorder' from the iTunes AirPlay menu"));
        assertTrue(texts.contains("Start playing a song or radio station in iTunes"));
        assertTrue(Sender.listening());
    }

    /** Closes the window, then delivers a host event to the listeners the program registered. */
    private static void closeThenDeliver(Consumer<AppEventListener> event) throws Exception {
        EventQueue.invokeAndWait(() -> app.frame.dispatchEvent(new WindowEvent(app.frame, WindowEvent.WINDOW_CLOSING)));
        assertFalse(app.frame.isVisible());
        EventQueue.invokeAndWait(() -> Application.getApplication().listeners.forEach(event));
        assertTrue(app.frame.isVisible());
    }

    @Test
    public void closedWindowComesBackOnReopenAndForeground() throws Exception {
        closeThenDeliver(listener -> {
            if (listener instanceof AppReOpenedListener) {
                ((AppReOpenedListener) listener).appReOpened(new AppReOpenedEvent());
            }
        });
        closeThenDeliver(listener -> {
            if (listener instanceof AppForegroundListener) {
                ((AppForegroundListener) listener).appRaisedToForeground(new AppForegroundEvent());
            }
        });
    }
}
