package unnamed;

import com.apple.eawt.AppEvent.OpenFilesEvent;
import com.apple.eawt.OpenFilesHandler;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Handles files the platform asks the application to open by installing a matching one as the
 * license file. Only the first file of the event is examined, and only when its name ends with the
 * decoded suffix. That file is copied to the license path, the demo state is read, the owner's
 * recorder flag is set from it, and the demo labels are hidden on the event thread when that state
 * is true. Any exception, including a failed copy, is printed and otherwise ignored.
 */
final class OpenFilesListener implements OpenFilesHandler {

    /**
     * Read by HidePanelsTask, which reaches the owner's labels through this listener.
     */
    final RecorderApp owner;

    OpenFilesListener(RecorderApp owner) {
        this.owner = owner;
    }

    @Override
    public final void openFiles(OpenFilesEvent event) {
        try {
            List<File> files = event.getFiles();
            if (files != null && files.size() > 0) {
                File file = files.get(0);
                if (file != null) {
                    if (file.getName().endsWith(RecorderApp.decodeString("LmFwcmtleQ=="))) {
                        File licenseFile = RecorderApp.getLicenseFile();
                        if (licenseFile != null) {
                            // Replace any existing license file with the opened one
                            if (licenseFile.exists()) {
                                licenseFile.delete();
                            } else {
                                licenseFile.getParentFile().mkdirs();
                            }
                            Files.copy(file.toPath(), licenseFile.toPath());
                            boolean value = RecorderApp.isDemoMode();
                            if (this.owner.recorder != null) {
                                this.owner.recorder.running = value;
                            }
                            if (value) {
                                EventQueue.invokeLater(new HidePanelsTask(this));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
