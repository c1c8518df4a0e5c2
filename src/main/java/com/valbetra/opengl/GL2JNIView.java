package com.valbetra.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;

public class GL2JNIView extends GLSurfaceView {
	Context context;
    public GL2JNIView(Context context) {
        super(context);
        this.context = context;
	configureSurface(false, 0, 0);
    }

    public GL2JNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
	configureSurface(false, 0, 0);
    }

    private void configureSurface(boolean isTranslucent, int depth, int stencil) {
        if (isTranslucent) {
            getHolder().setFormat(PixelFormat.RGB_565);
        }
        // Setup the context factory for 2.0 rendering.
        setEGLContextFactory(new ContextFactory());

        // We need to choose an EGLConfig that matches the format of
        // our surface exactly. This is going to be done in our
        // custom config chooser.
        setEGLConfigChooser( isTranslucent ?
                             new ConfigChooser(8, 8, 8, 8, depth, stencil) :
                             new ConfigChooser(5, 6, 5, 0, depth, stencil) );

    }

    static void logEglErrors(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    static String TAG = "GL2JNIView";


}
