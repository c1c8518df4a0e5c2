/*
 * Creates an OpenGL ES 2.0 context by passing client version 2, with no shared context, and logs
 * pending EGL errors before and after creation. destroyContext frees the context on the same
 * display.
 */
package com.valbetra.opengl;

import android.opengl.GLSurfaceView.EGLContextFactory;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class ContextFactory implements EGLContextFactory {
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        Log.w(GL2JNIView.TAG, "creating OpenGL ES 2.0 context");
        GL2JNIView.logEglErrors("Before eglCreateContext", egl);
        // Attribute list of key and value pairs ending with EGL_NONE.
        int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        EGLContext mEGLContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
        GL2JNIView.logEglErrors("After eglCreateContext", egl);
        return mEGLContext;
    }

    public void destroyContext(EGL10 egl, EGLDisplay display,
			EGLContext context) {
		egl.eglDestroyContext(display, context);
	}
}
