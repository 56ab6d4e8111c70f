package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProgressTicker implements ActionListener {

    private RecorderApp app;

    ProgressTicker(RecorderApp recorderApp) {
        this.app = recorderApp;
    }

    public final void actionPerformed(ActionEvent event) {
        final long now = System.currentTimeMillis();
        final RecorderApp recorderApp = app;
        final long newElapsed = recorderApp.elapsedSeconds + ((now - recorderApp.startTimeMillis) / 1000);
        if (newElapsed <= recorderApp.durationSeconds && recorderApp.updateTimeLabels()) {
            recorderApp.elapsedLabel.setText(RecorderApp.formatDuration(newElapsed));
            final long remaining = recorderApp.durationSeconds - newElapsed;
            recorderApp.remainingLabel.setText("-" + RecorderApp.formatDuration(remaining));
            final long progress = (1000 * newElapsed) / recorderApp.durationSeconds;
            recorderApp.progressBar.setProgress((int) progress);
        }
    }
}
