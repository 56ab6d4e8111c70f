package unnamed;

final class NoopRunnable implements Runnable {
    NoopRunnable(RecorderApp recorderApp) { }
    public final void run() { }
}
