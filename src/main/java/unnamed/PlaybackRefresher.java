package unnamed;

import java.awt.event.ActionListener;

import javax.swing.Timer;

final class PlaybackRefresher implements Runnable {

    private RecorderApp app;

    PlaybackRefresher(RecorderApp recorderApp) {
        this.app = recorderApp;
    }

    public final void run() {
        if (app.updateTimeLabels()) {
            app.elapsedLabel.setText(RecorderApp.formatDuration(app.elapsedSeconds));
            app.remainingLabel.setText("-" + RecorderApp.formatDuration(app.durationSeconds - app.elapsedSeconds));
            final long progress = (1000 * app.elapsedSeconds) / app.durationSeconds;
            app.progressBar.setProgress((int) progress);
            if (app.playbackTimer != null) {
                app.playbackTimer.restart();
            } else {
                final ActionListener listener = new ProgressTicker(app);
                app.playbackTimer = new Timer(1000, listener);
                app.playbackTimer.start();
            }
        }
    }
}
