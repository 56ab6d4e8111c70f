package unnamed;

import com.apple.eawt.AppEvent.AppForegroundEvent;
import com.apple.eawt.AppForegroundListener;

/**
 * Makes the owner's frame visible again whenever the application is raised to the foreground;
 * moving to the background does nothing, and a null frame is skipped.
 */
final class AppForegroundListener2 implements AppForegroundListener {

    private RecorderApp owner;

    AppForegroundListener2(RecorderApp owner) {
        this.owner = owner;
    }

    @Override
    public final void appMovedToBackground(AppForegroundEvent event) {
    
    }

    @Override
    public final void appRaisedToForeground(AppForegroundEvent event) {
        if (this.owner.frame != null) {
            this.owner.frame.setVisible(true);
        }
    }

}
