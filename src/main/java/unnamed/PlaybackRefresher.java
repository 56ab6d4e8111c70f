package unnamed;

import java.awt.event.ActionListener;

import javax.swing.Timer;

final class PlaybackRefresher implements Runnable {

    private RecorderApp app;

    PlaybackRefresher(RecorderApp recorderApp) {
        this.app = recorderApp;
    }

    public final void run() {
        final RecorderApp recorderApp = app;
        if (recorderApp.updateTimeLabels()) {
            recorderApp.elapsedLabel.setText(RecorderApp.formatDuration(recorderApp.elapsedSeconds));
            recorderApp.remainingLabel.setText("-" + RecorderApp.formatDuration(recorderApp.durationSeconds - recorderApp.elapsedSeconds));
            final long progress = (1000 * recorderApp.elapsedSeconds) / recorderApp.durationSeconds;
            recorderApp.progressBar.setProgress((int) progress);
            if (recorderApp.playbackTimer != null) {
                recorderApp.playbackTimer.restart();
            } else {
                final ActionListener listener = new ProgressTicker(recorderApp);
                recorderApp.playbackTimer = new Timer(1000, listener);
                recorderApp.playbackTimer.start();
            }
        }
    }
}
