// Stand-in for macOS's com.apple.eawt.AppEvent: the events the host delivers, made with plain constructors.
package com.apple.eawt;

import java.io.File;
import java.util.List;

/**
 * Unlike macOS's AppEvent, this has no EventObject base or source.
 */
public class AppEvent {
    public static final class QuitEvent extends AppEvent {
    }

    public static final class AppForegroundEvent extends AppEvent {
    }

    public static final class AppReOpenedEvent extends AppEvent {
    }

    public static final class OpenFilesEvent extends AppEvent {
        private final List<File> files;

        public OpenFilesEvent(List<File> files) {
            this.files = files;
        }

        public List<File> getFiles() {
            return files;
        }
    }
}
