package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event to RecorderApp.handleAction with the stored owner, ignoring the
 * event and its source.
 */
final class ActionHandler implements ActionListener {

    private RecorderApp owner;

    ActionHandler(RecorderApp owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        RecorderApp.handleAction(this.owner);
    }

}
