package unnamed;

/**
 * Starts the server on its own thread, then runs the callback if there is one.
 */
final class ServerStartTask implements Runnable {

    private RaopServer server;
    private Runnable callback;

    ServerStartTask(RaopServer server, Runnable callback) {
        this.server = server;
        this.callback = callback;
    }

    public final void run() {
        try {
            server.start();
        } catch (Exception e) {
            AppLog.logException("RaopServer", "server start error", e);
        }
        if (callback != null) {
            callback.run();
        }
    }
}
