// Stand-in for macOS's com.apple.eawt.QuitResponse: there is no host here to tell that the quit was cancelled.
package com.apple.eawt;

public final class QuitResponse {
    public void cancelQuit() {
    }
}
