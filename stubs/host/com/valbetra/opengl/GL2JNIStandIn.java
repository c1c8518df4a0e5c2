/*
 * Part of the GL renderer stand-in (stubs/native/gl2jni.c): tells how many frames GL2JNILib was
 * handed ready for drawing.
 */
package com.valbetra.opengl;

public class GL2JNIStandIn {
	static {
		System.loadLibrary("gl2jni");
	}

	public static native int framesDrawn();
}
