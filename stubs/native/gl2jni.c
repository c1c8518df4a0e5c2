/*
 * Stand-in for the native GL renderer behind com.valbetra.opengl.GL2JNILib (libgl2jni.so). A
 * renderer is not rebuilt here: it keeps the size it is given and counts the frames handed to it
 * ready for drawing; nothing is drawn. GL2JNIStandIn (stubs/host) reads the count.
 */
#include <jni.h>

static int frameWidth, frameHeight, framesDrawn;

JNIEXPORT void JNICALL Java_com_valbetra_opengl_GL2JNILib_init(JNIEnv *env, jclass cls,
        jbyteArray frameData, jint width, jint height, jint format)
{
    frameWidth = width;
    frameHeight = height;
}

JNIEXPORT void JNICALL Java_com_valbetra_opengl_GL2JNILib_change(JNIEnv *env, jclass cls, jint width, jint height)
{
}

JNIEXPORT void JNICALL Java_com_valbetra_opengl_GL2JNILib_step(JNIEnv *env, jclass cls,
        jbyteArray frameData, jboolean frameReady)
{
    if (frameReady && frameData != NULL && frameWidth > 0)
        framesDrawn++;
}

JNIEXPORT jint JNICALL Java_com_valbetra_opengl_GL2JNIStandIn_framesDrawn(JNIEnv *env, jclass cls)
{
    return framesDrawn;
}
