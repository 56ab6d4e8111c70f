package unnamed;

import java.util.Map;

/** Per-Track Info */
final class TrackInfo {
    // per-track metadata and artwork
    public Map metadata = null;
    public byte[] artwork = null;
    // start and end packet rtpTime
    public long startRtpTime = 0;
    public long endRtpTime = 0;
    public volatile long actualEndRtpTime = 0;
    // completion flag set by packet loop or recording thread
    public volatile boolean finished = false;
    // status reported when the track stops
    public volatile int stopStatus = 7;

    /**
     * Constructor.
     */
    TrackInfo() {
        super();
    }

    /**
     * Identifies track based on metadata values.
     * @param metadata new metadata array
     * @return true if metadata matches the current metadata set
     */
    public final boolean matchesMetadata(Map metadata) {
        // get existing and new metadata
        String title1 = (String)this.metadata.get("minm");
        String artist1 = (String)this.metadata.get("asar");
        String album1 = (String)this.metadata.get("asal");
        String title2 = (String)metadata.get("minm");
        String artist2 = (String)metadata.get("asar");
        String album2 = (String)metadata.get("asal");
        // any missing local value is allowed,
        // any non-missing value that differs fails
        if ((title1 != null)&&(!title1.equals(title2))) return false;
        if ((artist1 != null)&&(!artist1.equals(artist2))) return false;
        if ((album1 != null)&&(!album1.equals(album2))) return false;
        // all values identical or only local values exist
        return true;
    }
}
