package com.valreVel.media;

/**
 * The AAC encoder of RecordingWorker's MP4A branch, with its stream info and config. That branch
 * never runs (the codec is always ALAC), so these are declared with the members it calls and never
 * created; the natives are not written.
 */
public final class AACEncoder {
    public final native int nativeGetOutputBufferSize();
    public final native int nativeEncode(byte[] in, int size, byte[] out);
    public final native void nativeReset();

    public interface Info {
        byte[] getConf();
        int getFrameLength();
        int getEncoderDelay();
    }

    public interface Config {
        boolean isSbrActive();
        int getSbrSignaling();
    }
}
