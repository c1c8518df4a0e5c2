/*
 * Stand-in for the native H.264 decoder behind com.mibetro.decoder.ZnvH264Decoder (libdecoder.so),
 * handing on to Debian's libavcodec. A handle is an index into a small table of decoders.
 * Pictures are written as planar YUV 4:2:0 with Y rows of width+32 bytes and U and V rows of half
 * that, the layout that RtpStreamDecoder allocates.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>

#define MAX_DECODERS 256

typedef struct {
    AVCodecContext *context;
    AVPacket *packet;
    AVFrame *frame;
    int width, height;
} Decoder;

static Decoder *decoders[MAX_DECODERS];

static Decoder *lookup(jint handle)
{
    return (handle > 0 && handle <= MAX_DECODERS) ? decoders[handle - 1] : NULL;
}

JNIEXPORT jint JNICALL Java_com_mibetro_decoder_ZnvH264Decoder_createDecoder(JNIEnv *env, jobject obj,
        jint width, jint height)
{
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    int i;

    for (i = 0; i < MAX_DECODERS && decoders[i] != NULL; i++)
        ;
    if (codec == NULL || i == MAX_DECODERS)
        return -1;
    decoders[i] = calloc(1, sizeof(Decoder));
    decoders[i]->context = avcodec_alloc_context3(codec);
    decoders[i]->context->thread_count = 1;
    decoders[i]->context->flags |= AV_CODEC_FLAG_LOW_DELAY;
    decoders[i]->packet = av_packet_alloc();
    decoders[i]->frame = av_frame_alloc();
    decoders[i]->width = width;
    decoders[i]->height = height;
    return i + 1;
}

JNIEXPORT jint JNICALL Java_com_mibetro_decoder_ZnvH264Decoder_openDecoder(JNIEnv *env, jobject obj, jint handle)
{
    Decoder *decoder = lookup(handle);

    if (decoder == NULL || avcodec_open2(decoder->context, decoder->context->codec, NULL) < 0)
        return -1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_mibetro_decoder_ZnvH264Decoder_closeDecoder(JNIEnv *env, jobject obj, jint handle)
{
    Decoder *decoder = lookup(handle);

    if (decoder == NULL)
        return -1;
    avcodec_free_context(&decoder->context);
    av_packet_free(&decoder->packet);
    av_frame_free(&decoder->frame);
    free(decoder);
    decoders[handle - 1] = NULL;
    return 0;
}

static void copyPlane(jbyte *dst, int dstStride, const uint8_t *src, int srcStride, int width, int rows)
{
    int r;

    for (r = 0; r < rows; r++)
        memcpy(dst + r * dstStride, src + r * srcStride, width);
}

JNIEXPORT jint JNICALL Java_com_mibetro_decoder_ZnvH264Decoder_decodeFrameToYuv(JNIEnv *env, jobject obj,
        jint handle, jbyteArray source, jint length, jbyteArray destination)
{
    Decoder *decoder = lookup(handle);
    int result = -1, width, height, stride;
    jbyte *out;

    if (decoder == NULL || length <= 0 || length > (*env)->GetArrayLength(env, source))
        return -1;
    if (av_new_packet(decoder->packet, length) < 0)
        return -1;
    (*env)->GetByteArrayRegion(env, source, 0, length, (jbyte *)decoder->packet->data);
    if (avcodec_send_packet(decoder->context, decoder->packet) < 0) {
        av_packet_unref(decoder->packet);
        return -1;
    }
    av_packet_unref(decoder->packet);

    stride = decoder->width + 32;
    if ((*env)->GetArrayLength(env, destination) < stride * decoder->height * 3 / 2)
        return -1;
    out = (*env)->GetByteArrayElements(env, destination, NULL);
    while (avcodec_receive_frame(decoder->context, decoder->frame) == 0) {
        width = FFMIN(decoder->width, decoder->frame->width);
        height = FFMIN(decoder->height, decoder->frame->height);
        copyPlane(out, stride, decoder->frame->data[0], decoder->frame->linesize[0], width, height);
        copyPlane(out + stride * decoder->height, stride / 2, decoder->frame->data[1],
                decoder->frame->linesize[1], width / 2, height / 2);
        copyPlane(out + stride * decoder->height + (stride / 2) * (decoder->height / 2), stride / 2,
                decoder->frame->data[2], decoder->frame->linesize[2], width / 2, height / 2);
        av_frame_unref(decoder->frame);
        result = 1;
    }
    (*env)->ReleaseByteArrayElements(env, destination, out, result > 0 ? 0 : JNI_ABORT);
    return result;
}
