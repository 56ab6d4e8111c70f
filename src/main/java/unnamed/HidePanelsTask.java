package unnamed;

/**
 * Hides the owner's two demo labels, reached through the OpenFilesListener that queues this task
 * on the event thread, skipping any label that is null.
 */
final class HidePanelsTask implements Runnable {

    private OpenFilesListener handler;

    HidePanelsTask(OpenFilesListener handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (this.handler.owner.demoWarningLabel != null) {
            this.handler.owner.demoWarningLabel.setVisible(false);
        }
        if (this.handler.owner.demoInfoLabel != null) {
            this.handler.owner.demoInfoLabel.setVisible(false);
        }
    }

}
