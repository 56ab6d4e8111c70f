package unnamed;

/**
 * Runs RecorderApp.sendUnlockReport on its own thread so the caller is not blocked while it reports.
 */
final class FileOpenThread extends Thread {

    private String arg = null;

    FileOpenThread(String arg) {
        super();
        this.arg = arg;
    }

    @Override
    public final void run() {
        try {
            // Any exception is discarded, so a failed report leaves no trace here.
            RecorderApp.sendUnlockReport(this.arg);
        } catch (Exception ex) {
        }
    }
    
}
