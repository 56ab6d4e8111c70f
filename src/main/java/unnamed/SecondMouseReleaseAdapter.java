package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Behaves exactly as MouseReleaseAdapter: each mouse release is passed, without its event, to
 * RecorderApp.handleAction for the stored owner.
 */
final class SecondMouseReleaseAdapter extends MouseAdapter {

    private RecorderApp owner;

    SecondMouseReleaseAdapter(RecorderApp owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        RecorderApp.handleAction(this.owner);
    }

}
