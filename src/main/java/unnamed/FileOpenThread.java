package unnamed;

/**
 * Runs RecorderApp.openFile on its own thread so the caller is not blocked while the file opens.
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
            // Any exception is discarded, so a failed open leaves no trace here.
            RecorderApp.openFile(this.arg);
        } catch (Exception ex) {
        }
    }
    
}
