/*
 * Forwards GLSurfaceView callbacks to the native library: init on surface creation with the frame
 * buffer, size and format, change on resize, and step on each draw with the latest buffer and a
 * flag for whether setFrameData supplied a new frame since the last draw.
 */
package com.valbetra.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView.Renderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements Renderer {
	Context context;
	private int width;
	private int height;
	private int format;
	private byte[] frameData;
	private boolean frameReady;

	public GLRenderer(Context context, int width, int height, int format) {
		this.context = context;
		this.width = width;
		this.height = height;
		this.format = format;
		this.frameReady = false;
		// Sized at 1.5 bytes per pixel, e.g. 640 x 480 gives 460800 bytes.
		this.frameData = new byte[this.width * this.height * 3 / 2];
	}
	
	public void onDrawFrame(GL10 gl) {
		GL2JNILib.step(frameData, frameReady);
		// Cleared after each draw, so later draws pass false until setFrameData supplies a new
		// buffer.
		frameReady = false;
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GL2JNILib.change(width, height);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
		GL2JNILib.init(frameData, width, height, format);
	}
	
	public void setFrameData(byte[] frameData) {
		this.frameData = frameData;
		this.frameReady = true;
	}
}
