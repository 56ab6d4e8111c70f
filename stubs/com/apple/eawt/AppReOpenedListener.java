// Stand-in for macOS's com.apple.eawt.AppReOpenedListener.
package com.apple.eawt;

public interface AppReOpenedListener extends AppEventListener {
    void appReOpened(AppEvent.AppReOpenedEvent event);
}
