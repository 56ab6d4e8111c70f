// Stand-in for macOS's com.apple.eawt.Application, which no registry serves for Linux.
// It keeps what the program hands it, where a test or a run can reach it to deliver the
// events macOS would (quit, reopen, foreground, open files).
package com.apple.eawt;

import java.util.ArrayList;
import java.util.List;

public final class Application {
    private static final Application application = new Application();

    public QuitStrategy quitStrategy;
    public QuitHandler quitHandler;
    public final List<AppEventListener> listeners = new ArrayList<>();
    public OpenFilesHandler openFilesHandler;

    public static Application getApplication() {
        return application;
    }

    public void setQuitStrategy(QuitStrategy strategy) {
        quitStrategy = strategy;
    }

    public void setQuitHandler(QuitHandler handler) {
        quitHandler = handler;
    }

    public void addAppEventListener(AppEventListener listener) {
        listeners.add(listener);
    }

    public void setOpenFileHandler(OpenFilesHandler handler) {
        openFilesHandler = handler;
    }
}
