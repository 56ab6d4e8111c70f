package unnamed;

/**
 * Stops the server on its own thread, then runs the callback if there is one.
 */
final class ServerStopTask implements Runnable {

    private RaopServer server;
    private Runnable callback;

    ServerStopTask(RaopServer server, Runnable callback) {
        this.server = server;
        this.callback = callback;
    }

    public final void run() {
        server.stop();
        if (callback != null) {
            callback.run();
        }
    }
}
