package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Calls RecorderApp.handleAction with the stored owner on every mouse release, the same route
 * ActionHandler takes for action events.
 */
final class MouseReleaseAdapter extends MouseAdapter {

    private RecorderApp owner;

    MouseReleaseAdapter(RecorderApp owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        RecorderApp.handleAction(this.owner);
    }

}
