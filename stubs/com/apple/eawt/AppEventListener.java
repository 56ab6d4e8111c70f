// Stand-in for macOS's com.apple.eawt.AppEventListener.
package com.apple.eawt;

public interface AppEventListener {
}
