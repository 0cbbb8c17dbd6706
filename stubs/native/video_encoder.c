/*
 * Stand-in for the maker's native library ("SDK"), which can't be had: the software H.264 encoder
 * behind codec.JNIVideoEncoder. Pictures in the colour spaces CodecConst names (I420, YV12, NV12,
 * NV21) are scaled from picture size to encode size by libswscale and encoded by libavcodec's
 * libx264 encoder (zero latency, no B-frames, an IDR every two seconds of frames). Each packet goes
 * to Java's EncodeCallback as Annex-B frames: SPS and PPS on their own, then the picture (IDR or P).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>
#include "jni_owner.h"

/* CodecConst values */
enum { CSP_I420 = 5, CSP_YV12 = 6, CSP_NV12 = 7, CSP_NV21 = 8 };
enum { FRAME_IDR = 1, FRAME_SPS = 2, FRAME_PPS = 3, FRAME_I = 4, FRAME_P = 5 };

#define VE_STAMPS 16

typedef struct {
    OwnerNode node;
    int codecType, worker;
    int colorSpace, picW, picH, encW, encH, frameRate, bitrate, complexity, profile;
    AVCodecContext *ctx;
    struct SwsContext *sws;
    int64_t frames;  /* pictures sent: the encoder's pts */
    int outFrames;   /* frames handed to Java */
    struct { jlong pts, dts; jint id; } stamps[VE_STAMPS]; /* the caller's, by encoder pts */
    FILE *test;      /* SetTestPath: the raw pictures are written here */
} VideoEncoder;

static OwnerList g_encoders = OWNER_LIST_INITIALIZER;
static jmethodID g_ve_encodeCallback, g_ve_errorCallback;

static void ve_cache(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    g_ve_encodeCallback = (*env)->GetMethodID(env, cls, "EncodeCallback", "(III[BIIIJJ)I");
    g_ve_errorCallback = (*env)->GetMethodID(env, cls, "ErrorCallback", "(IIII)I");
}

static enum AVPixelFormat ve_pix_fmt(int colorSpace)
{
    switch (colorSpace) {
    case CSP_I420:
    case CSP_YV12: return AV_PIX_FMT_YUV420P;
    case CSP_NV12: return AV_PIX_FMT_NV12;
    case CSP_NV21: return AV_PIX_FMT_NV21;
    }
    return AV_PIX_FMT_NONE;
}

static void ve_close(VideoEncoder *ve)
{
    avcodec_free_context(&ve->ctx);
    sws_freeContext(ve->sws);
    ve->sws = NULL;
}

static int ve_open(VideoEncoder *ve)
{
    static const char *presets[] = {"veryfast", "faster", "fast", "medium"};
    const AVCodec *codec = avcodec_find_encoder_by_name("libx264");
    AVCodecContext *ctx = codec != NULL ? avcodec_alloc_context3(codec) : NULL;

    if (ctx == NULL)
        return -1;
    ctx->width = ve->encW;
    ctx->height = ve->encH;
    ctx->pix_fmt = AV_PIX_FMT_YUV420P;
    ctx->time_base = (AVRational){1, ve->frameRate};
    ctx->framerate = (AVRational){ve->frameRate, 1};
    ctx->bit_rate = ve->bitrate;
    ctx->gop_size = ve->frameRate * 2;
    ctx->max_b_frames = 0;
    ctx->thread_count = 1;
    if (ve->profile > 0)
        ctx->profile = ve->profile; /* profile_idc: 66 baseline, 77 main, 100 high */
    av_opt_set(ctx->priv_data, "preset", presets[ve->complexity], 0);
    av_opt_set(ctx->priv_data, "tune", "zerolatency", 0);
    av_opt_set_int(ctx->priv_data, "forced-idr", 1, 0);
    if (avcodec_open2(ctx, codec, NULL) < 0) {
        avcodec_free_context(&ctx);
        return -1;
    }
    ve->ctx = ctx;
    ve->frames = 0;
    return 0;
}

/* Offset of the next Annex-B start code at or after pos (n when none), its length in *sc. */
static int ve_next_start(const uint8_t *p, int n, int pos, int *sc)
{
    for (; pos + 3 <= n; pos++) {
        if (p[pos] == 0 && p[pos + 1] == 0) {
            if (p[pos + 2] == 1) {
                *sc = 3;
                return pos;
            }
            if (pos + 4 <= n && p[pos + 2] == 0 && p[pos + 3] == 1) {
                *sc = 4;
                return pos;
            }
        }
    }
    *sc = 0;
    return n;
}

static void ve_callback(JNIEnv *env, jobject thiz, VideoEncoder *ve, const uint8_t *data, int size, int type, int slot)
{
    jbyteArray frame = (*env)->NewByteArray(env, size);
    if (frame == NULL)
        return;
    (*env)->SetByteArrayRegion(env, frame, 0, size, (const jbyte *)data);
    (*env)->CallIntMethod(env, thiz, g_ve_encodeCallback, ve->codecType, ve->worker, ve->stamps[slot].id, frame, size,
                          type, ve->outFrames++, ve->stamps[slot].pts, ve->stamps[slot].dts);
    (*env)->DeleteLocalRef(env, frame);
}

/* SPS and PPS go on as frames of their own; the rest of the packet is the picture. */
static void ve_deliver(JNIEnv *env, jobject thiz, VideoEncoder *ve, const AVPacket *pkt)
{
    int slot = (int)(pkt->pts % VE_STAMPS), sc, next, nsc;
    int pos = ve_next_start(pkt->data, pkt->size, 0, &sc);

    while (pos < pkt->size) {
        int nalType = pos + sc < pkt->size ? pkt->data[pos + sc] & 0x1f : 0;
        if (nalType != 7 && nalType != 8) {
            ve_callback(env, thiz, ve, pkt->data + pos, pkt->size - pos,
                        (pkt->flags & AV_PKT_FLAG_KEY) ? FRAME_IDR : FRAME_P, slot);
            break;
        }
        next = ve_next_start(pkt->data, pkt->size, pos + sc, &nsc);
        ve_callback(env, thiz, ve, pkt->data + pos, next - pos, nalType == 7 ? FRAME_SPS : FRAME_PPS, slot);
        pos = next;
        sc = nsc;
    }
}

/* The picture (picW x picH in its colour space) scaled to encode size as YUV420P. */
static AVFrame *ve_picture(VideoEncoder *ve, const uint8_t *src)
{
    enum AVPixelFormat fmt = ve_pix_fmt(ve->colorSpace);
    uint8_t *planes[4];
    int strides[4];
    AVFrame *frame = av_frame_alloc();

    if (frame == NULL)
        return NULL;
    frame->format = AV_PIX_FMT_YUV420P;
    frame->width = ve->encW;
    frame->height = ve->encH;
    ve->sws = sws_getCachedContext(ve->sws, ve->picW, ve->picH, fmt, ve->encW, ve->encH, AV_PIX_FMT_YUV420P,
                                   SWS_BILINEAR, NULL, NULL, NULL);
    if (ve->sws == NULL || av_frame_get_buffer(frame, 0) < 0
        || av_image_fill_arrays(planes, strides, src, fmt, ve->picW, ve->picH, 1) < 0) {
        av_frame_free(&frame);
        return NULL;
    }
    if (ve->colorSpace == CSP_YV12) { /* V plane before U */
        uint8_t *v = planes[1];
        planes[1] = planes[2];
        planes[2] = v;
    }
    sws_scale(ve->sws, (const uint8_t *const *)planes, strides, 0, ve->picH, frame->data, frame->linesize);
    return frame;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIVideoEncoder_Init(JNIEnv *env, jobject thiz, jint codecType, jint worker)
{
    VideoEncoder *ve;
    ve_cache(env, thiz);
    av_log_set_level(AV_LOG_ERROR);
    ve = owner_add(env, &g_encoders, thiz, sizeof(*ve));
    if (ve != NULL) {
        ve->codecType = codecType;
        ve->worker = worker;
    }
    owner_unlock(&g_encoders);
    return ve != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIVideoEncoder_UnInit(JNIEnv *env, jobject thiz)
{
    VideoEncoder *ve = owner_take(env, &g_encoders, thiz);
    if (ve != NULL) {
        ve_close(ve);
        if (ve->test != NULL)
            fclose(ve->test);
        free(ve);
    }
    owner_unlock(&g_encoders);
    return ve != NULL ? 0 : -1;
}

/* Java's callbacks check its listener themselves: only the method ids are needed, taken at Init. */
JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIVideoEncoder_SetJNIEventListener(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    return 0;
}

JNIEXPORT void JNICALL Java_com_media_mediasdk_codec_JNIVideoEncoder_SetTestPath(JNIEnv *env, jobject thiz, jstring path)
{
    VideoEncoder *ve = owner_find(env, &g_encoders, thiz);
    if (ve != NULL) {
        char *name = owner_string(env, path);
        if (ve->test != NULL)
            fclose(ve->test);
        ve->test = name != NULL ? fopen(name, "wb") : NULL;
        free(name);
    }
    owner_unlock(&g_encoders);
}

/* The eight ints in the order VideoEncoderUI.SetEncParam passes them. */
JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIVideoEncoder_SetParam(JNIEnv *env, jobject thiz, jint colorSpace,
    jint picW, jint picH, jint encW, jint encH, jint frameRate, jint bitrate, jint complexity)
{
    int ret = -1;
    VideoEncoder *ve = owner_find(env, &g_encoders, thiz);
    if (ve != NULL && ve_pix_fmt(colorSpace) != AV_PIX_FMT_NONE && picW > 0 && picH > 0 && encW > 0 && encH > 0
        && frameRate > 0 && bitrate > 0 && complexity >= 0 && complexity <= 3) {
        ve_close(ve);
        ve->colorSpace = colorSpace;
        ve->picW = picW;
        ve->picH = picH;
        ve->encW = encW;
        ve->encH = encH;
        ve->frameRate = frameRate;
        ve->bitrate = bitrate;
        ve->complexity = complexity;
        ret = ve_open(ve);
    }
    owner_unlock(&g_encoders);
    return ret;
}

/* Takes effect by reopening the encoder, whose next picture is an IDR with new SPS/PPS. */
JNIEXPORT void JNICALL Java_com_media_mediasdk_codec_JNIVideoEncoder_SetProfile(JNIEnv *env, jobject thiz, jint profile)
{
    VideoEncoder *ve = owner_find(env, &g_encoders, thiz);
    if (ve != NULL) {
        ve->profile = profile;
        if (ve->ctx != NULL) {
            ve_close(ve);
            ve_open(ve);
        }
    }
    owner_unlock(&g_encoders);
}

/* libx264 reconfigures its rate control when the context's bit_rate changes. */
JNIEXPORT void JNICALL Java_com_media_mediasdk_codec_JNIVideoEncoder_SetBitrate(JNIEnv *env, jobject thiz, jint bitrate)
{
    VideoEncoder *ve = owner_find(env, &g_encoders, thiz);
    if (ve != NULL && bitrate > 0) {
        ve->bitrate = bitrate;
        if (ve->ctx != NULL)
            ve->ctx->bit_rate = bitrate;
    }
    owner_unlock(&g_encoders);
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIVideoEncoder_Encode(JNIEnv *env, jobject thiz, jbyteArray data,
    jint len, jlong pts, jlong dts, jint frameType, jint frameID)
{
    int ret = -1, r, slot;
    VideoEncoder *ve;
    jbyte *src = NULL;
    AVFrame *frame = NULL;
    AVPacket *pkt = NULL;

    ve = owner_find(env, &g_encoders, thiz);
    do {
        if (ve == NULL || (ve->ctx == NULL && (ve->encW <= 0 || ve_open(ve) != 0)))
            break;
        if (data == NULL || len > (*env)->GetArrayLength(env, data)
            || len < av_image_get_buffer_size(ve_pix_fmt(ve->colorSpace), ve->picW, ve->picH, 1))
            break;
        src = (*env)->GetByteArrayElements(env, data, NULL);
        if (src == NULL)
            break;
        if (ve->test != NULL)
            fwrite(src, 1, (size_t)len, ve->test);
        frame = ve_picture(ve, (const uint8_t *)src);
        pkt = av_packet_alloc();
        if (frame == NULL || pkt == NULL)
            break;
        if (frameType == FRAME_IDR || frameType == FRAME_I)
            frame->pict_type = AV_PICTURE_TYPE_I;
        frame->pts = ve->frames++;
        slot = (int)(frame->pts % VE_STAMPS);
        ve->stamps[slot].pts = pts;
        ve->stamps[slot].dts = dts;
        ve->stamps[slot].id = frameID;
        if (avcodec_send_frame(ve->ctx, frame) < 0)
            break;
        while ((r = avcodec_receive_packet(ve->ctx, pkt)) == 0) {
            ve_deliver(env, thiz, ve, pkt);
            av_packet_unref(pkt);
        }
        ret = r == AVERROR(EAGAIN) ? 0 : -1;
    } while (0);
    if (src != NULL)
        (*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    if (ret != 0 && ve != NULL)
        (*env)->CallIntMethod(env, thiz, g_ve_errorCallback, ve->codecType, ve->worker, frameID, -1);
    owner_unlock(&g_encoders);
    return ret;
}
