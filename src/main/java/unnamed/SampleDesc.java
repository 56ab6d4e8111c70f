package unnamed;

/**
 * Sample format of the stream, from the ANNOUNCE fmtp.
 */
final class SampleDesc {
    private int sampleRate;
    private int channels;
    private int bitDepth;

    SampleDesc(int sampleRate, int channels, int bitDepth) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitDepth = bitDepth;
    }

    final int getSampleRate() {
        return sampleRate;
    }

    final int getBytesPerFrame() {
        return channels * bitDepth / 8;
    }
}
