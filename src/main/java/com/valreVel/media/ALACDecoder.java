package com.valreVel.media;

import unnamed.AppLog;

public final class ALACDecoder {
	 static {
		try {
			// The library load failure is only logged, so the class still loads and any native
			// call then fails with UnsatisfiedLinkError.
			System.loadLibrary("ksjni");
		} catch (UnsatisfiedLinkError e) {
			AppLog.logException("ALACDecoder", "error loading native ksjni library", e);
		}
	}
	
	private long mNativeHandle;
	
	public final native int nativeDecode(byte[] in, int size, byte[] out);
}
