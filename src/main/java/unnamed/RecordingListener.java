package unnamed;

import java.util.Map;

/**
 * Recording session callback interface.
 */
public interface RecordingListener {
    /**
     * Called with clock synchronization values.
     * @param clockMin local clock value
     * @param realTimeMin remote clock value
     */
    public void onSync(long clockMin, long realTimeMin);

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
     * Audio data callback.
     * @param audioData audio data
     */
    public void onData(byte[] audioData);
}
