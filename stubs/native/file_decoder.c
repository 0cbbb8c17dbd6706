/*
 * Stand-in for the maker's native library ("SDK"), which can't be had: the MP4 reader behind
 * codec.JNIFileDecoder. JNIStart opens the file with libavformat (ErrorCallback and -1 when it
 * can't) and a thread of its own reads it: OnDecoderStatus "open" with a FileInfo whose MetaInfo
 * holds what the file tells, the configuration frames (H.264 SPS and PPS from avcC as Annex-B, the
 * AAC AudioSpecificConfig), every packet in file order through DecodeCallback_Frame (H.264 turned
 * into Annex-B, IDR or P; AAC raw), then OnDecoderStatus "stop" at the end, or ErrorCallback when
 * reading fails. Nothing is decoded: frames come out as the file holds them.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <libavformat/avformat.h>
#include "jni_owner.h"

/* CodecConst and VideoDecoderUI values */
enum { CODEC_AAC = 4, CODEC_H264 = 5, FUN_VIDEO_DEC = 3, CSP_RAW264 = 1 };
enum { AUDIO_AAC_SPECIFIC = 1, AUDIO_AAC_RAW = 2 };
enum { VIDEO_IDR = 1, VIDEO_SPS = 2, VIDEO_PPS = 3, VIDEO_P = 5 };
enum { STATUS_OPEN = 0, STATUS_STOP = 3 };

typedef struct {
    OwnerNode node;
    int fileType;
    char *path;
    AVFormatContext *ic;
    jobject self; /* global reference the reader thread calls back through; set while it runs */
    pthread_t thread;
    volatile int stop;
} FileDecoder;

static OwnerList g_file_decoders = OWNER_LIST_INITIALIZER;
static JavaVM *g_fd_vm;
static jclass g_fd_fileInfo;
static jmethodID g_fd_fileInfoInit, g_fd_status, g_fd_frame, g_fd_error;

/* FindClass only finds app classes on a Java-called thread: everything is looked up here. */
static void fdec_cache(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->GetJavaVM(env, &g_fd_vm);
    g_fd_status = (*env)->GetMethodID(env, cls, "OnDecoderStatus", "(IILcom/media/mediasdk/codec/common/MediaObject;I)Z");
    g_fd_frame = (*env)->GetMethodID(env, cls, "DecodeCallback_Frame", "(III[BIIJJI)I");
    g_fd_error = (*env)->GetMethodID(env, cls, "ErrorCallback", "(IIIII)I");
    if (g_fd_fileInfo == NULL) {
        jclass info = (*env)->FindClass(env, "com/media/mediasdk/codec/info/FileInfo");
        g_fd_fileInfo = (*env)->NewGlobalRef(env, info);
        g_fd_fileInfoInit = (*env)->GetMethodID(env, info, "<init>", "()V");
    }
}

static void fdec_frame(JNIEnv *env, FileDecoder *fd, int codecType, int frameType, const uint8_t *data, int size,
                     int colorSpace, jlong pts, jlong dts, int streamIndex)
{
    jbyteArray frame = (*env)->NewByteArray(env, size);
    if (frame == NULL)
        return;
    (*env)->SetByteArrayRegion(env, frame, 0, size, (const jbyte *)data);
    (*env)->CallIntMethod(env, fd->self, g_fd_frame, codecType, 0, frameType, frame, size, colorSpace, pts, dts, streamIndex);
    (*env)->DeleteLocalRef(env, frame);
}

/* size bytes of a NAL unit after a 4-byte start code */
static void fdec_nal(JNIEnv *env, FileDecoder *fd, int frameType, const uint8_t *nal, int size, int streamIndex)
{
    uint8_t *buf = malloc((size_t)size + 4);
    if (buf == NULL)
        return;
    buf[0] = buf[1] = buf[2] = 0;
    buf[3] = 1;
    memcpy(buf + 4, nal, (size_t)size);
    fdec_frame(env, fd, CODEC_H264, frameType, buf, size + 4, CSP_RAW264, 0, 0, streamIndex);
    free(buf);
}

/* The configuration frames of a stream: SPS and PPS from its avcC, or the AAC config. */
static void fdec_config(JNIEnv *env, FileDecoder *fd, AVStream *st)
{
    const uint8_t *p = st->codecpar->extradata;
    int n = st->codecpar->extradata_size, pos = 6, i, count, len, kind;

    if (st->codecpar->codec_id == AV_CODEC_ID_AAC && n > 0) {
        fdec_frame(env, fd, CODEC_AAC, AUDIO_AAC_SPECIFIC, p, n, 0, 0, 0, st->index);
    } else if (st->codecpar->codec_id == AV_CODEC_ID_H264 && n > 6 && p[0] == 1) {
        count = p[5] & 0x1f;
        for (kind = VIDEO_SPS; kind <= VIDEO_PPS; kind++) {
            for (i = 0; i < count && pos + 2 <= n; i++) {
                len = (p[pos] << 8) | p[pos + 1];
                if (pos + 2 + len > n)
                    return;
                fdec_nal(env, fd, kind, p + pos + 2, len, st->index);
                pos += 2 + len;
            }
            if (pos >= n)
                return;
            count = p[pos++];
        }
    }
}

/* One packet: H.264 from length-prefixed NAL units to Annex-B, AAC as it is. */
static void fdec_packet(JNIEnv *env, FileDecoder *fd, AVStream *st, AVPacket *pkt)
{
    AVRational ms = {1, 1000};
    jlong dts = pkt->dts == AV_NOPTS_VALUE ? 0 : av_rescale_q(pkt->dts, st->time_base, ms);
    jlong pts = pkt->pts == AV_NOPTS_VALUE ? dts : av_rescale_q(pkt->pts, st->time_base, ms);
    const uint8_t *avcc = st->codecpar->extradata;

    if (st->codecpar->codec_id == AV_CODEC_ID_AAC) {
        fdec_frame(env, fd, CODEC_AAC, AUDIO_AAC_RAW, pkt->data, pkt->size, 0, pts, dts, st->index);
    } else if (st->codecpar->codec_id == AV_CODEC_ID_H264 && avcc != NULL && st->codecpar->extradata_size > 4) {
        int lenSize = (avcc[4] & 3) + 1, pos = 0, out = 0, len, i;
        uint8_t *buf = malloc((size_t)pkt->size * 4 + 4);
        if (buf == NULL)
            return;
        while (pos + lenSize <= pkt->size) {
            for (len = 0, i = 0; i < lenSize; i++)
                len = (len << 8) | pkt->data[pos + i];
            pos += lenSize;
            if (len > pkt->size - pos)
                break;
            buf[out] = buf[out + 1] = buf[out + 2] = 0;
            buf[out + 3] = 1;
            memcpy(buf + out + 4, pkt->data + pos, (size_t)len);
            out += 4 + len;
            pos += len;
        }
        fdec_frame(env, fd, CODEC_H264, (pkt->flags & AV_PKT_FLAG_KEY) ? VIDEO_IDR : VIDEO_P, buf, out, CSP_RAW264,
                 pts, dts, st->index);
        free(buf);
    }
}

static void fdec_set(JNIEnv *env, jobject obj, const char *name, const char *sig, jvalue v)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
    if (id == NULL)
        return;
    switch (sig[0]) {
    case 'I': (*env)->SetIntField(env, obj, id, v.i); break;
    case 'F': (*env)->SetFloatField(env, obj, id, v.f); break;
    case 'Z': (*env)->SetBooleanField(env, obj, id, v.z); break;
    default: (*env)->SetObjectField(env, obj, id, v.l); break;
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void fdec_set_int(JNIEnv *env, jobject obj, const char *name, int value)
{
    fdec_set(env, obj, name, "I", (jvalue){.i = value});
}

static jobject fdec_get(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jobject value = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig));
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

/* A FileInfo whose MetaInfo tells the file's duration, its streams' bit rates summed, and its first
 * video and audio stream, as the MP4 header gives them. */
static jobject fdec_file_info(JNIEnv *env, AVFormatContext *ic)
{
    jobject info = (*env)->NewObject(env, g_fd_fileInfo, g_fd_fileInfoInit);
    jobject meta = fdec_get(env, info, "meta", "Lcom/media/mediasdk/codec/info/MetaInfo;");
    jobject video = fdec_get(env, meta, "video", "Lcom/media/mediasdk/codec/info/VideoInfo;");
    jobject audio = fdec_get(env, meta, "audio", "Lcom/media/mediasdk/codec/info/AudioInfo;");
    int duration = ic->duration == AV_NOPTS_VALUE ? 0 : (int)(ic->duration / 1000);
    int hasVideo = 0, hasAudio = 0;
    int64_t bitrate = 0;
    unsigned i;

    fdec_set_int(env, meta, "nDuration_ms", duration);
    for (i = 0; i < ic->nb_streams; i++) {
        AVStream *st = ic->streams[i];
        AVCodecParameters *par = st->codecpar;
        jobject name = (*env)->NewStringUTF(env, avcodec_get_name(par->codec_id));
        int ms = st->duration == AV_NOPTS_VALUE ? duration : (int)av_rescale_q(st->duration, st->time_base, (AVRational){1, 1000});
        if (par->codec_type == AVMEDIA_TYPE_VIDEO && !hasVideo) {
            hasVideo = 1;
            fdec_set_int(env, meta, "nWidth", par->width);
            fdec_set_int(env, meta, "nHeight", par->height);
            fdec_set(env, meta, "videoCodec", "Ljava/lang/String;", (jvalue){.l = name});
            fdec_set_int(env, video, "nWidth", par->width);
            fdec_set_int(env, video, "nHeight", par->height);
            fdec_set_int(env, video, "nColorSpace", CSP_RAW264);
            fdec_set_int(env, video, "nFrameRate", st->avg_frame_rate.den > 0 ? (int)(av_q2d(st->avg_frame_rate) + 0.5) : 0);
            fdec_set_int(env, video, "nDuration_ms", ms);
            fdec_set_int(env, video, "nBitrate", (int)par->bit_rate);
        } else if (par->codec_type == AVMEDIA_TYPE_AUDIO && !hasAudio) {
            hasAudio = 1;
            fdec_set(env, meta, "audioCodec", "Ljava/lang/String;", (jvalue){.l = name});
            fdec_set_int(env, audio, "nSampleRate", par->sample_rate);
            fdec_set_int(env, audio, "nChannels", par->ch_layout.nb_channels);
            fdec_set_int(env, audio, "nDuration_ms", ms);
            fdec_set_int(env, audio, "nBitrate", (int)par->bit_rate);
        }
        (*env)->DeleteLocalRef(env, name);
        bitrate += par->bit_rate;
    }
    fdec_set(env, meta, "nBitrate", "F", (jvalue){.f = (float)bitrate});
    fdec_set(env, meta, "exist_video", "Z", (jvalue){.z = (jboolean)hasVideo});
    fdec_set(env, meta, "exist_audio", "Z", (jvalue){.z = (jboolean)hasAudio});
    return info;
}

static void *fdec_run(void *arg)
{
    FileDecoder *fd = arg;
    JNIEnv *env;
    AVPacket *pkt = av_packet_alloc();
    jobject info;
    int r = AVERROR(ENOMEM);
    unsigned i;

    if ((*g_fd_vm)->AttachCurrentThread(g_fd_vm, (void **)&env, NULL) != JNI_OK) {
        av_packet_free(&pkt);
        return NULL;
    }
    info = fdec_file_info(env, fd->ic);
    (*env)->CallBooleanMethod(env, fd->self, g_fd_status, fd->fileType, STATUS_OPEN, info, 0);
    (*env)->DeleteLocalRef(env, info);
    for (i = 0; i < fd->ic->nb_streams; i++)
        fdec_config(env, fd, fd->ic->streams[i]);
    while (!fd->stop && pkt != NULL && (r = av_read_frame(fd->ic, pkt)) >= 0) {
        fdec_packet(env, fd, fd->ic->streams[pkt->stream_index], pkt);
        av_packet_unref(pkt);
    }
    if (!fd->stop) {
        if (r == AVERROR_EOF)
            (*env)->CallBooleanMethod(env, fd->self, g_fd_status, fd->fileType, STATUS_STOP, NULL, 0);
        else
            (*env)->CallIntMethod(env, fd->self, g_fd_error, FUN_VIDEO_DEC, 0, 0, 0, -1);
    }
    av_packet_free(&pkt);
    (*g_fd_vm)->DetachCurrentThread(g_fd_vm);
    return NULL;
}

static void fdec_stop(JNIEnv *env, FileDecoder *fd)
{
    fd->stop = 1;
    if (fd->self != NULL) {
        pthread_join(fd->thread, NULL);
        (*env)->DeleteGlobalRef(env, fd->self);
        fd->self = NULL;
    }
    avformat_close_input(&fd->ic);
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileDecoder_Init(JNIEnv *env, jobject thiz, jint fileType)
{
    FileDecoder *fd;
    fdec_cache(env, thiz);
    fd = owner_add(env, &g_file_decoders, thiz, sizeof(*fd));
    if (fd != NULL)
        fd->fileType = fileType;
    owner_unlock(&g_file_decoders);
    return fd != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileDecoder_UnInit(JNIEnv *env, jobject thiz)
{
    FileDecoder *fd = owner_take(env, &g_file_decoders, thiz);
    if (fd != NULL) {
        fdec_stop(env, fd);
        free(fd->path);
        free(fd);
    }
    owner_unlock(&g_file_decoders);
    return fd != NULL ? 0 : -1;
}

/* Java's callbacks check its listener themselves: only the lookups are needed, made at Init. */
JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileDecoder_SetJNIEventListener(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileDecoder_SetFilePath(JNIEnv *env, jobject thiz, jstring path)
{
    int ret = -1;
    char *name;
    FileDecoder *fd = owner_find(env, &g_file_decoders, thiz);
    if (fd != NULL && (name = owner_string(env, path)) != NULL) {
        free(fd->path);
        fd->path = name;
        ret = 0;
    }
    owner_unlock(&g_file_decoders);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileDecoder_JNIStart(JNIEnv *env, jobject thiz)
{
    int ret = -1;
    FileDecoder *fd = owner_find(env, &g_file_decoders, thiz);
    do {
        if (fd == NULL || fd->self != NULL || fd->path == NULL)
            break;
        if (avformat_open_input(&fd->ic, fd->path, NULL, NULL) < 0) {
            avformat_close_input(&fd->ic);
            (*env)->CallIntMethod(env, thiz, g_fd_error, FUN_VIDEO_DEC, 0, 0, 0, -1);
            break;
        }
        fd->self = (*env)->NewGlobalRef(env, thiz);
        fd->stop = 0;
        if (pthread_create(&fd->thread, NULL, fdec_run, fd) != 0) {
            (*env)->DeleteGlobalRef(env, fd->self);
            fd->self = NULL;
            avformat_close_input(&fd->ic);
            break;
        }
        ret = 0;
    } while (0);
    owner_unlock(&g_file_decoders);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileDecoder_JNIStop(JNIEnv *env, jobject thiz)
{
    FileDecoder *fd = owner_find(env, &g_file_decoders, thiz);
    if (fd != NULL)
        fdec_stop(env, fd);
    owner_unlock(&g_file_decoders);
    return fd != NULL ? 0 : -1;
}
