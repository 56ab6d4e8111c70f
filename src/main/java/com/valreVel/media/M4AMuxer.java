package com.valreVel.media;

import java.io.UnsupportedEncodingException;

import unnamed.AppLog;

public final class M4AMuxer {
    static {
        try {
            System.loadLibrary("ksjni");
        } catch (UnsatisfiedLinkError e) {
            AppLog.logException("M4AMuxer", "error loading native ksjni library", e);
        }
    }
    
    public static final int TYPE_MP4A = fourCc('m', 'p', '4', 'a');
    public static final int TYPE_ALAC = fourCc('a', 'l', 'a', 'c');
    
    private static final int fourCc(int a, int b, int c, int d) {
        // Packs four 8-bit codes big-endian into one int; 'm','p','4','a' gives 0x6D703461.
        return a << 24 | b << 16 | c << 8 | d;
    }
    
    public static final int TAG_NAME = fourCc(169, 'n', 'a', 'm');
    public static final int TAG_ARTIST = fourCc(169, 'A', 'R', 'T');
    public static final int TAG_ALBUM = fourCc(169, 'a', 'l', 'b');
    public static final int TAG_GENRE = fourCc(169, 'g', 'e', 'n');
    
    public static final int TAG_COVER = fourCc('c', 'o', 'v', 'r');
    
    private long mNativeHandle = 0;
    
    public final native void nativeCreate();
    public final native boolean nativeOpen(String path, int type, int sampleRate);
    public final native boolean nativeSetDecoderSpecificInfo(byte[] info);
    public final native void nativeSetFixedFrameDuration(int duration);
    public final native void nativeSetPrimingMode(int mode);
    public final native void nativeSetPriming(int priming, int remainder);
    
    public final native boolean nativeSetTag(int id, int type, byte[] data, int length);
    public final native boolean nativeSetGenreTag(int id);
    
    public final native boolean nativeBeginWrite();
    public final native boolean nativeWriteSamples(byte[] samples, int size, int duration);
    public final native boolean nativeClose(boolean aborting);
    
    public M4AMuxer() {
        // The native side is created before any other call can use mNativeHandle.
        nativeCreate();
    }
    
    public final boolean setTag(int id, int type, byte[] data) {
        // data must be non-null; its full length is always passed as the byte count.
        return nativeSetTag(id, type, data, data.length);
    }
    
    public final boolean setStringTag(int id, String data) {
        try {
            // Type 1 is passed with UTF-8 bytes; on the encoding exception the tag is not set and
            // false is returned.
            return setTag(id, 1, data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return false;
    }
}
