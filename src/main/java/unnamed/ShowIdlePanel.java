package unnamed;

final class ShowIdlePanel implements Runnable {

    private RecorderApp app;

    ShowIdlePanel(RecorderApp recorderApp) {
        this.app = recorderApp;
    }

    public final void run() {
        if (app.playbackTimer != null) {
            app.playbackTimer.stop();
        }
        app.idlePanel.setVisible(true);
        app.activePanel.setVisible(false);
    }
}
