package unnamed;

/**
 * Switches the owner from the idle panel to the active panel and puts the given title and detail
 * into the title and station labels. All four components must be non-null when it runs.
 */
final class ShowStatusTask implements Runnable {

    private String title;

    private String detail;

    private RecorderApp owner;

    ShowStatusTask(RecorderApp owner, String title, String detail) {
        this.owner = owner;
        this.title = title;
        this.detail = detail;
    }

    @Override
    public final void run() {
        this.owner.idlePanel.setVisible(false);
        this.owner.activePanel.setVisible(true);
        this.owner.titleLabel.setText(this.title);
        this.owner.stationLabel.setText(this.detail);
    }

}
