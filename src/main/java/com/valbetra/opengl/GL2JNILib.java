/*
 * Loads the native gl2jni library when the class is first used and declares the native entry
 * points called by GLRenderer.
 */
package com.valbetra.opengl;

public class GL2JNILib {
    static {
        System.loadLibrary("gl2jni");
    }

    public static native void init(byte[] frameData, int width, int height, int format);

    public static native void change(int width, int height);

    public static native void step(byte[] frameData, boolean frameReady);
}
