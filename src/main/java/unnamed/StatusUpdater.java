package unnamed;

final class StatusUpdater implements Runnable {

    private int status;
    private RecorderApp app;

    StatusUpdater(RecorderApp recorderApp, int status) {
        this.app = recorderApp;
        this.status = status;
    }

    public final void run() {
        String statusMessage = "Unknown Status";
        switch (StatusSwitchMap.cases[status - 1]) {
            case 1: {
                statusMessage = "Recording";
                break;
            }
            case 2: {
                statusMessage  = "Skipping (already recorded)";
                break;
            }
            case 3:
            case 4: {
                statusMessage  = "Skipping (bad WiFi signal)";
                break;
            }
            case 5: {
                statusMessage  = "Skipping (bad length)";
                break;
            }
            case 6: {
                statusMessage  = "Skipping (cancelled)";
                break;
            }
            case 7: {
                statusMessage  = "Skipping (mid track)";
                break;
            }
            case 8: {
                statusMessage  = "Skipping (too short)";
                break;
            }
        }

        app.recordingLabel.setText(statusMessage + ":");
    }
}
