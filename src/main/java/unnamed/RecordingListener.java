package unnamed;

import java.util.Map;

/**
 * Recording session callback interface.
 */
public interface RecordingListener {
    /**
     * Called with the playing track's progress.
     * @param elapsed seconds played
     * @param total track length in seconds
     */
    public void onSync(long elapsed, long total);

    /**
     * Called when a new recording session is started.
     */
    public void onStart();

    /**
     * Called when the recording status changes.
     * @param status numeric status value
     */
    public void onStatus(int status);

    /**
     * Called when metadata is received.
     * @param metadata metadata values
     */
    public void onMetadata(Map metadata);

    /**
     * Called when a recording has been saved.
     */
    public void onFinished();

    /**
     * Artwork callback.
     * @param artwork image data, or null for none
     */
    public void onData(byte[] artwork);
}
