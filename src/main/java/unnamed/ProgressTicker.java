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
        final long newElapsed = app.elapsedSeconds + ((now - app.startTimeMillis) / 1000);
        if (newElapsed <= app.durationSeconds && app.updateTimeLabels()) {
            app.elapsedLabel.setText(RecorderApp.formatDuration(newElapsed));
            final long remaining = app.durationSeconds - newElapsed;
            app.remainingLabel.setText("-" + RecorderApp.formatDuration(remaining));
            final long progress = (1000 * newElapsed) / app.durationSeconds;
            app.progressBar.setProgress((int) progress);
        }
    }
}
