// Stand-in for macOS's com.apple.eawt.AppForegroundListener.
package com.apple.eawt;

public interface AppForegroundListener extends AppEventListener {
    void appMovedToBackground(AppEvent.AppForegroundEvent event);

    void appRaisedToForeground(AppEvent.AppForegroundEvent event);
}
