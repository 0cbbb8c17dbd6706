/*
 * Stand-in for the maker's native library ("SDK"), which can't be had: the MP4 writer behind
 * codec.JNIFileEncoder, using libavformat's mp4 muxer. It takes H.264 as Annex-B frames (SPS,
 * PPS, then IDR/I/P/B pictures) and AAC as config, raw or ADTS frames; JNIStop writes the index
 * (moov, after mdat). The header is written once every stream has its configuration: SPS and PPS
 * from their frames, the AAC config from a config frame, else built from SetAudioParam (AAC LC).
 * Pictures and audio frames that come before that are refused.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <string.h>
#include <libavformat/avformat.h>
#include "jni_owner.h"

/* CodecConst values */
enum { AUDIO_AAC_SPECIFIC = 1, AUDIO_AAC_RAW = 2, AUDIO_AAC_ADTS = 3 };
enum { VIDEO_IDR = 1, VIDEO_SPS = 2, VIDEO_PPS = 3, VIDEO_I = 4, VIDEO_P = 5, VIDEO_B = 6 };

#define FE_CONFIG_MAX 512

typedef struct {
    OwnerNode node;
    char *path;
    int sampleRate, channels, width, height, frameRate;
    AVFormatContext *oc;
    AVStream *audio, *video;
    int headerWritten;
    uint8_t sps[FE_CONFIG_MAX], pps[FE_CONFIG_MAX], asc[FE_CONFIG_MAX];
    int spsLen, ppsLen, ascLen;
} FileEncoder;

static OwnerList g_file_encoders = OWNER_LIST_INITIALIZER;

static const int g_fe_rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

/* Two-byte AudioSpecificConfig for AAC LC; none when the rate has no index. */
static void fe_default_config(FileEncoder *fe)
{
    int i;
    fe->ascLen = 0;
    for (i = 0; i < (int)(sizeof(g_fe_rates) / sizeof(g_fe_rates[0])); i++) {
        if (g_fe_rates[i] == fe->sampleRate) {
            fe->asc[0] = (uint8_t)((2 << 3) | (i >> 1));
            fe->asc[1] = (uint8_t)(((i & 1) << 7) | ((fe->channels & 0x0f) << 3));
            fe->ascLen = 2;
        }
    }
}

static int fe_set_extradata(AVStream *st, const uint8_t *a, int aLen, const uint8_t *b, int bLen)
{
    st->codecpar->extradata = av_mallocz((size_t)(aLen + bLen) + AV_INPUT_BUFFER_PADDING_SIZE);
    if (st->codecpar->extradata == NULL)
        return -1;
    memcpy(st->codecpar->extradata, a, (size_t)aLen);
    memcpy(st->codecpar->extradata + aLen, b, (size_t)bLen);
    st->codecpar->extradata_size = aLen + bLen;
    return 0;
}

/* Writes the header once every stream has its configuration; 1 when it is written. */
static int fe_ready(FileEncoder *fe)
{
    if (fe->headerWritten || fe->oc == NULL)
        return fe->headerWritten;
    if ((fe->video != NULL && (fe->spsLen == 0 || fe->ppsLen == 0)) || (fe->audio != NULL && fe->ascLen == 0))
        return 0;
    /* the muxer turns Annex-B SPS/PPS into avcC and Annex-B pictures into length-prefixed NALs */
    if (fe->video != NULL && fe_set_extradata(fe->video, fe->sps, fe->spsLen, fe->pps, fe->ppsLen) != 0)
        return 0;
    if (fe->audio != NULL && fe_set_extradata(fe->audio, fe->asc, fe->ascLen, NULL, 0) != 0)
        return 0;
    fe->headerWritten = avformat_write_header(fe->oc, NULL) >= 0;
    return fe->headerWritten;
}

/* One frame (size bytes of data from offset, times in ms) into the stream. */
static int fe_write(JNIEnv *env, FileEncoder *fe, AVStream *st, jbyteArray data, int offset, int size,
                    jlong pts, jlong dts, int key)
{
    int ret = -1;
    AVPacket *pkt;
    if (size <= 0 || !fe_ready(fe) || (pkt = av_packet_alloc()) == NULL)
        return -1;
    if (av_new_packet(pkt, size) == 0) {
        (*env)->GetByteArrayRegion(env, data, offset, size, (jbyte *)pkt->data);
        pkt->stream_index = st->index;
        pkt->pts = av_rescale_q(pts, (AVRational){1, 1000}, st->time_base);
        pkt->dts = av_rescale_q(dts, (AVRational){1, 1000}, st->time_base);
        if (key)
            pkt->flags |= AV_PKT_FLAG_KEY;
        ret = av_interleaved_write_frame(fe->oc, pkt) < 0 ? -1 : 0;
    }
    av_packet_free(&pkt);
    return ret;
}

static int fe_keep(JNIEnv *env, jbyteArray data, int len, uint8_t *buf, int *bufLen)
{
    if (len <= 0 || len > FE_CONFIG_MAX)
        return -1;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
    *bufLen = len;
    return 0;
}

static void fe_stop(FileEncoder *fe)
{
    if (fe->oc == NULL)
        return;
    if (fe->headerWritten)
        av_write_trailer(fe->oc);
    avio_closep(&fe->oc->pb);
    avformat_free_context(fe->oc);
    fe->oc = NULL;
    fe->audio = fe->video = NULL;
    fe->headerWritten = 0;
    fe->spsLen = fe->ppsLen = fe->ascLen = 0;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileEncoder_Init(JNIEnv *env, jobject thiz, jint fileType)
{
    FileEncoder *fe;
    (void)fileType;
    fe = owner_add(env, &g_file_encoders, thiz, sizeof(*fe));
    owner_unlock(&g_file_encoders);
    return fe != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileEncoder_UnInit(JNIEnv *env, jobject thiz)
{
    FileEncoder *fe = owner_take(env, &g_file_encoders, thiz);
    if (fe != NULL) {
        fe_stop(fe);
        free(fe->path);
        free(fe);
    }
    owner_unlock(&g_file_encoders);
    return fe != NULL ? 0 : -1;
}

/* FileEncoderEventListener has no callbacks. */
JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileEncoder_SetJNIEventListener(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileEncoder_SetFilePath(JNIEnv *env, jobject thiz, jstring path)
{
    int ret = -1;
    char *name;
    FileEncoder *fe = owner_find(env, &g_file_encoders, thiz);
    if (fe != NULL && (name = owner_string(env, path)) != NULL) {
        free(fe->path);
        fe->path = name;
        ret = 0;
    }
    owner_unlock(&g_file_encoders);
    return ret;
}

/* A rate or channel count of 0 leaves the file without audio. */
JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileEncoder_SetAudioParam(JNIEnv *env, jobject thiz, jint sampleRate,
    jint channels, jint bitsPerSample, jint codec, jint complexity)
{
    FileEncoder *fe;
    (void)bitsPerSample;
    (void)codec;
    (void)complexity;
    fe = owner_find(env, &g_file_encoders, thiz);
    if (fe != NULL) {
        fe->sampleRate = sampleRate;
        fe->channels = channels;
    }
    owner_unlock(&g_file_encoders);
    return fe != NULL ? 0 : -1;
}

/* A width or height of 0 leaves the file without video; SPS/PPS given here count as their frames. */
JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileEncoder_SetVideoParam(JNIEnv *env, jobject thiz, jint width,
    jint height, jint frameRate, jint codec, jint complexity, jbyteArray sps, jint spsLen, jbyteArray pps, jint ppsLen)
{
    FileEncoder *fe;
    (void)codec;
    (void)complexity;
    fe = owner_find(env, &g_file_encoders, thiz);
    if (fe != NULL) {
        fe->width = width;
        fe->height = height;
        fe->frameRate = frameRate;
        if (sps != NULL)
            fe_keep(env, sps, spsLen, fe->sps, &fe->spsLen);
        if (pps != NULL)
            fe_keep(env, pps, ppsLen, fe->pps, &fe->ppsLen);
    }
    owner_unlock(&g_file_encoders);
    return fe != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileEncoder_JNIStart(JNIEnv *env, jobject thiz)
{
    int ret = -1;
    FileEncoder *fe;
    AVFormatContext *oc = NULL;
    AVStream *st, *video = NULL, *audio = NULL;

    fe = owner_find(env, &g_file_encoders, thiz);
    do {
        if (fe == NULL || fe->path == NULL || fe->oc != NULL
            || avformat_alloc_output_context2(&oc, NULL, "mp4", fe->path) < 0)
            break;
        if (fe->width > 0 && fe->height > 0) {
            if ((st = avformat_new_stream(oc, NULL)) == NULL)
                break;
            st->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
            st->codecpar->codec_id = AV_CODEC_ID_H264;
            st->codecpar->width = fe->width;
            st->codecpar->height = fe->height;
            st->time_base = (AVRational){1, 1000};
            if (fe->frameRate > 0)
                st->avg_frame_rate = (AVRational){fe->frameRate, 1};
            video = st;
        }
        if (fe->sampleRate > 0 && fe->channels > 0) {
            if ((st = avformat_new_stream(oc, NULL)) == NULL)
                break;
            st->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
            st->codecpar->codec_id = AV_CODEC_ID_AAC;
            st->codecpar->sample_rate = fe->sampleRate;
            av_channel_layout_default(&st->codecpar->ch_layout, fe->channels);
            st->codecpar->frame_size = 1024;
            st->time_base = (AVRational){1, fe->sampleRate};
            audio = st;
            fe_default_config(fe);
        }
        if (oc->nb_streams == 0 || avio_open(&oc->pb, fe->path, AVIO_FLAG_WRITE) < 0)
            break;
        fe->oc = oc;
        fe->video = video;
        fe->audio = audio;
        ret = 0;
    } while (0);
    if (ret != 0)
        avformat_free_context(oc);
    owner_unlock(&g_file_encoders);
    return ret;
}

/* 0 when a whole file was written; -1 when there was none or it never got its header. */
JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileEncoder_JNIStop(JNIEnv *env, jobject thiz)
{
    int ret = -1;
    FileEncoder *fe = owner_find(env, &g_file_encoders, thiz);
    if (fe != NULL) {
        ret = fe->headerWritten ? 0 : -1;
        fe_stop(fe);
    }
    owner_unlock(&g_file_encoders);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileEncoder_JNIEncodeAudio(JNIEnv *env, jobject thiz, jbyteArray data,
    jint len, jlong pts, jint frameType, jint frameID)
{
    int ret = -1, header;
    FileEncoder *fe;
    (void)frameID;
    fe = owner_find(env, &g_file_encoders, thiz);
    if (fe != NULL && fe->audio != NULL && data != NULL && len > 0 && len <= (*env)->GetArrayLength(env, data)) {
        if (frameType == AUDIO_AAC_SPECIFIC) {
            ret = fe->headerWritten ? 0 : fe_keep(env, data, len, fe->asc, &fe->ascLen);
        } else if (frameType == AUDIO_AAC_RAW) {
            ret = fe_write(env, fe, fe->audio, data, 0, len, pts, pts, 1);
        } else if (frameType == AUDIO_AAC_ADTS && len > 7) {
            jbyte b1;
            (*env)->GetByteArrayRegion(env, data, 1, 1, &b1);
            header = (b1 & 1) ? 7 : 9; /* protection_absent: no CRC */
            ret = fe_write(env, fe, fe->audio, data, header, len - header, pts, pts, 1);
        }
    }
    owner_unlock(&g_file_encoders);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_JNIFileEncoder_JNIEncodeVideo(JNIEnv *env, jobject thiz, jbyteArray data,
    jint len, jlong pts, jlong dts, jint frameType, jint frameID)
{
    int ret = -1;
    FileEncoder *fe;
    (void)frameID;
    fe = owner_find(env, &g_file_encoders, thiz);
    if (fe != NULL && fe->video != NULL && data != NULL && len > 0 && len <= (*env)->GetArrayLength(env, data)) {
        if (frameType == VIDEO_SPS) {
            ret = fe->headerWritten ? 0 : fe_keep(env, data, len, fe->sps, &fe->spsLen);
        } else if (frameType == VIDEO_PPS) {
            ret = fe->headerWritten ? 0 : fe_keep(env, data, len, fe->pps, &fe->ppsLen);
        } else if (frameType >= VIDEO_IDR && frameType <= VIDEO_B) {
            ret = fe_write(env, fe, fe->video, data, 0, len, pts, dts, frameType == VIDEO_IDR || frameType == VIDEO_I);
        }
    }
    owner_unlock(&g_file_encoders);
    return ret;
}
