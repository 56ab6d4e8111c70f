// Stand-in for macOS's com.apple.eio.FileManager: there is no .app bundle here, so the
// application's path is the folder the program runs in.
package com.apple.eio;

public final class FileManager {
    public static String getPathToApplicationBundle() {
        return System.getProperty("user.dir");
    }
}
