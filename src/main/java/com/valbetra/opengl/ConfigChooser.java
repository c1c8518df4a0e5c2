/*
 * Chooses an EGL config for a GLSurfaceView. The query asks for at least 4 bits per colour channel
 * and the ES 2 renderable type. The first result whose depth and stencil are at least the
 * requested sizes and whose red, green, blue and alpha sizes equal the requested ones exactly is
 * returned.
 */
package com.valbetra.opengl;

import android.opengl.GLSurfaceView.EGLConfigChooser;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class ConfigChooser implements EGLConfigChooser {

	public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
		this.redSize = r;
		this.greenSize = g;
		this.blueSize = b;
		this.alphaSize = a;
		this.depthSize = depth;
		this.stencilSize = stencil;
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] num_config = new int[1];
		// The first call passes a null array only to learn how many configs match; the second
		// fills an array of that size.
		egl.eglChooseConfig(display, configSpec, null, 0, num_config);

		int numConfigs = num_config[0];

		if (numConfigs <= 0) {
			throw new IllegalArgumentException(
					"No configs match configSpec");
		}

		EGLConfig[] configs = new EGLConfig[numConfigs];
		egl.eglChooseConfig(display, configSpec, configs, numConfigs,
				num_config);
		return findMatchingConfig( egl, display, configs);

	}

	public EGLConfig findMatchingConfig( EGL10 egl, EGLDisplay display,
			EGLConfig[] configs) {
		for (EGLConfig config : configs) {
			int d = getConfigAttrib(egl, display, config,
					EGL10.EGL_DEPTH_SIZE, 0);
			int s = getConfigAttrib(egl, display, config,
					EGL10.EGL_STENCIL_SIZE, 0);
			// Depth and stencil are minimums: a config with 16 depth bits passes a request for 0.
			if ((d >= depthSize) && (s >= stencilSize)) {
				int r = getConfigAttrib(egl, display, config,
						EGL10.EGL_RED_SIZE, 0);
				int g = getConfigAttrib(egl, display, config,
						EGL10.EGL_GREEN_SIZE, 0);
				int b = getConfigAttrib(egl, display, config,
						EGL10.EGL_BLUE_SIZE, 0);
				int a = getConfigAttrib(egl, display, config,
						EGL10.EGL_ALPHA_SIZE, 0);
				// Colour sizes must match exactly: with a 5, 6, 5, 0 request, an 8, 8, 8, 8 config
				// is skipped. If none matches, null is returned.
				if ((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
					return config;
				}
			}
		}
		return null;
	}

	private int getConfigAttrib(EGL10 egl, EGLDisplay display,
			EGLConfig config, int attribute, int defaultValue) {

		// The shared one-element array is overwritten by each query; a failed query returns the
		// default, which is 0 in every call here.
		if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
			return mValue[0];
		}
		return defaultValue;
	}


	private static int EGL_OPENGL_ES2_BIT = 4;
	/**
	 * Only these minimums go to eglChooseConfig; the exact sizes are checked afterwards.
	 */
	private static int[] configSpec = { EGL10.EGL_RED_SIZE, 4,
		EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
		EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };

	private int[] mValue = new int[1];

	// Subclasses can adjust these values:
	protected int redSize;
	protected int greenSize;
	protected int blueSize;
	protected int alphaSize;
	protected int depthSize;
	protected int stencilSize;
}
