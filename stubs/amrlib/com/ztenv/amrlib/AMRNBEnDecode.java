/*
 * Stand-in for the outside AMR-NB codec library com.ztenv.amrlib, which can't be had here: the
 * members the player calls, handing on to Debian's libopencore-amrnb through
 * stubs/native/amrnb.c (libamrnbjni.so).
 */
package com.ztenv.amrlib;

public class AMRNBEnDecode {
	static {
		System.loadLibrary("amrnbjni");
	}

	private long state = 0;

	public void init() {
		state = nativeInit();
	}

	/**
	 * Decodes one frame in storage form (header byte, then the speech bytes) into 160 samples of
	 * 16-bit little-endian PCM; badFrame is the bad-frame indicator, 0 for a good frame.
	 */
	public int decode(byte[] frame, byte[] pcm, int badFrame) {
		return nativeDecode(state, frame, pcm, badFrame);
	}

	public void exit() {
		nativeExit(state);
		state = 0;
	}

	private static native long nativeInit();

	private static native int nativeDecode(long state, byte[] frame, byte[] pcm, int badFrame);

	private static native void nativeExit(long state);
}
