package unnamed;

final class ShowIdlePanel implements Runnable {

    private RecorderApp app;

    ShowIdlePanel(RecorderApp recorderApp) {
        this.app = recorderApp;
    }

    public final void run() {
        final RecorderApp recorderApp = app;
        if (recorderApp.playbackTimer != null) {
            recorderApp.playbackTimer.stop();
        }
        recorderApp.idlePanel.setVisible(true);
        recorderApp.activePanel.setVisible(false);
    }
}
