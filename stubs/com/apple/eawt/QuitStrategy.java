// Stand-in for macOS's com.apple.eawt.QuitStrategy.
package com.apple.eawt;

/**
 * Has only one value, unlike macOS, which also offers CLOSE_ALL_WINDOWS.
 */
public enum QuitStrategy {
    SYSTEM_EXIT_0
}
