package unnamed;

import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

final class AppQuitHandler implements QuitHandler {

    private RecorderApp app;

    AppQuitHandler(RecorderApp recorderApp) {
        this.app = recorderApp;
    }

    public final void handleQuitRequestWith(com.apple.eawt.AppEvent.QuitEvent quitEvent, QuitResponse quitResponse) {
        quitResponse.cancelQuit();

        if (app.recorder != null) {
            app.recorder.listener = null;
        }

        if (app.frame != null) {
            app.frame.setVisible(false);
            app.frame.dispose();
            app.frame = null;
        }

        if (app.recorder != null) {
            app.quitRequestTime = System.currentTimeMillis();
            new Thread(new ServerStopTask(app.recorder, new ModelFilter(this))).start();
            app.recorder = null;
        } else if (app.quitRequestTime == 0 || (System.currentTimeMillis() - app.quitRequestTime) > (5 * 1000)) { // 5s
            System.exit(0);
        }
    }
}
