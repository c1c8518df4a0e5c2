/*
 * Stand-in for the native part of the outside AMR-NB library (com.ztenv.amrlib.AMRNBEnDecode):
 * decodes AMR-NB frames with Debian's libopencore-amrnb.
 */
#include <jni.h>
#include <stdint.h>
#include <opencore-amrnb/interf_dec.h>

JNIEXPORT jlong JNICALL Java_com_ztenv_amrlib_AMRNBEnDecode_nativeInit(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)Decoder_Interface_init();
}

JNIEXPORT jint JNICALL Java_com_ztenv_amrlib_AMRNBEnDecode_nativeDecode(JNIEnv *env, jclass cls,
        jlong state, jbyteArray frame, jbyteArray pcm, jint badFrame)
{
    short samples[160];
    int i;
    jbyte *in;
    jbyte out[320];

    if (state == 0 || (*env)->GetArrayLength(env, pcm) < 320)
        return -1;
    in = (*env)->GetByteArrayElements(env, frame, NULL);
    Decoder_Interface_Decode((void *)(intptr_t)state, (unsigned char *)in, samples, badFrame);
    (*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);
    for (i = 0; i < 160; i++) {
        out[2 * i] = (jbyte)(samples[i] & 0xff);
        out[2 * i + 1] = (jbyte)((samples[i] >> 8) & 0xff);
    }
    (*env)->SetByteArrayRegion(env, pcm, 0, 320, out);
    return 320;
}

JNIEXPORT void JNICALL Java_com_ztenv_amrlib_AMRNBEnDecode_nativeExit(JNIEnv *env, jclass cls, jlong state)
{
    if (state != 0)
        Decoder_Interface_exit((void *)(intptr_t)state);
}
