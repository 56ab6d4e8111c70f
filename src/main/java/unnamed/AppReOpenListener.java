package unnamed;

import com.apple.eawt.AppEvent.AppReOpenedEvent;
import com.apple.eawt.AppReOpenedListener;

/**
 * Shows the owner's frame again when the platform reports that the application was reopened, doing
 * nothing while the frame is still null.
 */
final class AppReOpenListener implements AppReOpenedListener {

    private RecorderApp owner;

    AppReOpenListener(RecorderApp owner) {
        this.owner = owner;
    }

    @Override
    public final void appReOpened(AppReOpenedEvent event) {
        if (this.owner.frame != null) {
            this.owner.frame.setVisible(true);
        }
    }

}
