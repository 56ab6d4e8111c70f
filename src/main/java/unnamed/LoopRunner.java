package unnamed;

import java.net.SocketException;

/**
 * Generic network processing thread.
 */
final class LoopRunner implements Runnable {
    /** Network processing object. Access: private read */
    private NetworkAction action = null;
    /** Network thread name. Access: private read */
    private String threadName = null;

    /**
     * Constructor.
     */
    public LoopRunner(NetworkAction action, String threadName) {
        super();
        this.action = action;
        this.threadName = threadName;
    }

    /**
     * Thread entry point.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        // thread loop
        while (!thread.isInterrupted()) {
            // handle all exceptions here
            try {
                action.perform();
            } catch (SocketException e) {
                // do not log errors about a closed socket
                if (!e.getMessage().contains("closed")) {
                    AppLog.logException("RaopServer", threadName + " thread error", e);
                }
                // set flag to stop on next loop
                thread.interrupt();
            } catch (Exception e) {
                // Other exceptions are logged and the loop keeps calling perform.
                AppLog.logException("RaopServer", threadName + " thread error", e);
            }
        }
    }
}
