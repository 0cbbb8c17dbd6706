/*
 * Stand-in for the maker's native library ("SDK"), which can't be had: the GIF encoder behind
 * codec.GIF.JNIGIFEncoder, handing the encoding to giflib. Process starts a worker that takes the
 * added ARGB pictures in order, reduces each to a local colour table of the set number of colours
 * (GifQuantizeBuffer) and writes it with the set delay into an endlessly looping GIF of the set
 * size (NETSCAPE2.0 block). Once AllReady(true) has come and every picture is written it closes
 * the file and calls Java's OnJNICallback(0, path). Cancel stops the worker, which writes
 * nothing further. The quality setting and the pictures' alpha are not used.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <gif_lib.h>
#include <pthread.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "jni_owner.h"

typedef struct GifPicture {
    struct GifPicture *next;
    GifByteType rgb[]; /* red, green and blue planes of width*height each */
} GifPicture;

typedef struct {
    OwnerNode node;
    jobject target;   /* held while the worker runs, for the callback */
    jmethodID callback;
    JavaVM *vm;
    char *path;
    int width, height, colors, delay_ms;
    GifPicture *head, *tail;
    int all_ready, cancel, running, finished;
    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t cond;
} GifEncoder;

static OwnerList gif_encoders = OWNER_LIST_INITIALIZER;

/* The list stays locked for the whole native call, until gif_unlock, so UnInit can't free the state
 * under it; the worker never takes the list, only the state's own lock. */
static GifEncoder *gif_find(JNIEnv *env, jobject thiz)
{
    return owner_find(env, &gif_encoders, thiz);
}

static jint gif_unlock(jint ret)
{
    owner_unlock(&gif_encoders);
    return ret;
}

static void gif_drop_pictures(GifEncoder *e)
{
    while (e->head != NULL) {
        GifPicture *pic = e->head;
        e->head = pic->next;
        free(pic);
    }
    e->tail = NULL;
}

/* Stops the worker (if any), waits for it and drops the pictures it didn't take. */
static void gif_stop(GifEncoder *e)
{
    pthread_mutex_lock(&e->lock);
    e->cancel = 1;
    pthread_cond_broadcast(&e->cond);
    pthread_mutex_unlock(&e->lock);
    if (e->running)
        pthread_join(e->thread, NULL);
    e->running = 0;
    pthread_mutex_lock(&e->lock);
    gif_drop_pictures(e);
    pthread_mutex_unlock(&e->lock);
}

static GifFileType *gif_open(const char *path, int width, int height)
{
    static const GifByteType loop[3] = {1, 0, 0}; /* sub-block 1: loop count 0, for ever */
    int err;
    GifFileType *gif = EGifOpenFileName(path, false, &err);
    if (gif == NULL)
        return NULL;
    EGifSetGifVersion(gif, true);
    if (EGifPutScreenDesc(gif, width, height, 8, 0, NULL) != GIF_OK ||
        EGifPutExtensionLeader(gif, APPLICATION_EXT_FUNC_CODE) != GIF_OK ||
        EGifPutExtensionBlock(gif, 11, "NETSCAPE2.0") != GIF_OK ||
        EGifPutExtensionBlock(gif, 3, loop) != GIF_OK ||
        EGifPutExtensionTrailer(gif) != GIF_OK) {
        EGifCloseFile(gif, &err);
        return NULL;
    }
    return gif;
}

static int gif_put_picture(GifFileType *gif, GifPicture *pic, int width, int height, int colors, int delay_ms)
{
    size_t n = (size_t)width * height;
    GifColorType palette[256];
    GifByteType gce[4];
    GraphicsControlBlock gcb = {DISPOSAL_UNSPECIFIED, false, delay_ms / 10, NO_TRANSPARENT_COLOR};
    ColorMapObject *map = NULL;
    GifByteType *indexes = malloc(n);
    int size = colors, bits = 1, ret = GIF_ERROR;

    while ((1 << bits) < colors)
        ++bits;
    memset(palette, 0, sizeof(palette));
    if (indexes != NULL &&
        GifQuantizeBuffer(width, height, &size, pic->rgb, pic->rgb + n, pic->rgb + 2 * n, indexes, palette) == GIF_OK &&
        (map = GifMakeMapObject(1 << bits, palette)) != NULL) {
        EGifGCBToExtension(&gcb, gce);
        if (EGifPutExtension(gif, GRAPHICS_EXT_FUNC_CODE, sizeof(gce), gce) == GIF_OK &&
            EGifPutImageDesc(gif, 0, 0, width, height, false, map) == GIF_OK)
            ret = EGifPutLine(gif, indexes, (int)n);
    }
    GifFreeMapObject(map);
    free(indexes);
    return ret;
}

static void *gif_worker(void *arg)
{
    GifEncoder *e = arg;
    JNIEnv *env = NULL;
    GifFileType *gif = NULL;
    char *path;
    int width, height, colors, delay_ms, ok = 0, err;

    (*e->vm)->AttachCurrentThread(e->vm, (void **)&env, NULL);
    pthread_mutex_lock(&e->lock);
    path = strdup(e->path);
    width = e->width;
    height = e->height;
    colors = e->colors;
    delay_ms = e->delay_ms;
    pthread_mutex_unlock(&e->lock);

    while (path != NULL) {
        GifPicture *pic;
        pthread_mutex_lock(&e->lock);
        while (!e->cancel && e->head == NULL && !e->all_ready)
            pthread_cond_wait(&e->cond, &e->lock);
        pic = e->cancel ? NULL : e->head;
        if (pic != NULL && (e->head = pic->next) == NULL)
            e->tail = NULL;
        ok = !e->cancel && pic == NULL && gif != NULL; /* all written */
        pthread_mutex_unlock(&e->lock);
        if (pic == NULL)
            break;
        if (gif == NULL)
            gif = gif_open(path, width, height);
        err = gif == NULL || gif_put_picture(gif, pic, width, height, colors, delay_ms) != GIF_OK;
        free(pic);
        if (err)
            break;
    }
    if (gif != NULL && EGifCloseFile(gif, &err) != GIF_OK)
        ok = 0;
    if (ok && e->callback != NULL) {
        jstring jpath = (*env)->NewStringUTF(env, path);
        (*env)->CallVoidMethod(env, e->target, e->callback, 0, jpath);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, jpath);
    }
    free(path);
    pthread_mutex_lock(&e->lock);
    e->finished = 1;
    pthread_mutex_unlock(&e->lock);
    (*env)->DeleteGlobalRef(env, e->target);
    (*e->vm)->DetachCurrentThread(e->vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_GIF_JNIGIFEncoder_Init(JNIEnv *env, jobject thiz)
{
    GifEncoder *e = owner_add(env, &gif_encoders, thiz, sizeof(*e));
    if (e != NULL) {
        (*env)->GetJavaVM(env, &e->vm);
        e->colors = 256;
        pthread_mutex_init(&e->lock, NULL);
        pthread_cond_init(&e->cond, NULL);
    }
    owner_unlock(&gif_encoders);
    return e != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_GIF_JNIGIFEncoder_UnInit(JNIEnv *env, jobject thiz)
{
    GifEncoder *e = owner_take(env, &gif_encoders, thiz);
    owner_unlock(&gif_encoders);
    if (e == NULL)
        return -1;
    gif_stop(e);
    pthread_mutex_destroy(&e->lock);
    pthread_cond_destroy(&e->cond);
    free(e->path);
    free(e);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_GIF_JNIGIFEncoder_SetJNIEventListener(JNIEnv *env, jobject thiz)
{
    GifEncoder *e = gif_find(env, thiz);
    jclass cls;
    if (e == NULL)
        return gif_unlock(-1);
    cls = (*env)->GetObjectClass(env, thiz);
    e->callback = (*env)->GetMethodID(env, cls, "OnJNICallback", "(ILjava/lang/String;)V");
    (*env)->DeleteLocalRef(env, cls);
    return gif_unlock(e->callback != NULL ? 0 : -1);
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_GIF_JNIGIFEncoder_SetFilePath(JNIEnv *env, jobject thiz, jstring filePath)
{
    GifEncoder *e = gif_find(env, thiz);
    char *path;
    if (e == NULL || (path = owner_string(env, filePath)) == NULL)
        return gif_unlock(-1);
    pthread_mutex_lock(&e->lock);
    free(e->path);
    e->path = path;
    pthread_mutex_unlock(&e->lock);
    return gif_unlock(0);
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_GIF_JNIGIFEncoder_SetParam(JNIEnv *env, jobject thiz, jint width, jint height, jint quality, jint colors, jint delay_ms)
{
    GifEncoder *e = gif_find(env, thiz);
    (void)quality;
    if (e == NULL || width <= 0 || height <= 0)
        return gif_unlock(-1);
    pthread_mutex_lock(&e->lock);
    e->width = width;
    e->height = height;
    e->colors = colors >= 2 && colors <= 256 ? colors : 256;
    e->delay_ms = delay_ms > 0 ? delay_ms : 0;
    pthread_mutex_unlock(&e->lock);
    return gif_unlock(0);
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_GIF_JNIGIFEncoder_AddPicture(JNIEnv *env, jobject thiz, jintArray data, jint len, jint colorSpace, jint width, jint height, jint expectEncType, jint index)
{
    GifEncoder *e = gif_find(env, thiz);
    GifPicture *pic;
    jint *argb;
    size_t n = (size_t)width * height, i;
    (void)colorSpace;
    (void)expectEncType;
    (void)index;
    if (e == NULL || data == NULL || width != e->width || height != e->height || (size_t)len < n ||
        (size_t)(*env)->GetArrayLength(env, data) < n || (pic = malloc(sizeof(*pic) + 3 * n)) == NULL)
        return gif_unlock(-1);
    argb = (*env)->GetIntArrayElements(env, data, NULL);
    if (argb == NULL) {
        free(pic);
        return gif_unlock(-1);
    }
    for (i = 0; i < n; ++i) {
        uint32_t v = (uint32_t)argb[i];
        pic->rgb[i] = (GifByteType)(v >> 16);
        pic->rgb[n + i] = (GifByteType)(v >> 8);
        pic->rgb[2 * n + i] = (GifByteType)v;
    }
    (*env)->ReleaseIntArrayElements(env, data, argb, JNI_ABORT);
    pic->next = NULL;
    pthread_mutex_lock(&e->lock);
    if (e->tail != NULL)
        e->tail->next = pic;
    else
        e->head = pic;
    e->tail = pic;
    pthread_cond_broadcast(&e->cond);
    pthread_mutex_unlock(&e->lock);
    return gif_unlock(0);
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_GIF_JNIGIFEncoder_AllReady(JNIEnv *env, jobject thiz, jboolean done)
{
    GifEncoder *e = gif_find(env, thiz);
    if (e == NULL)
        return gif_unlock(-1);
    pthread_mutex_lock(&e->lock);
    e->all_ready = done ? 1 : 0;
    pthread_cond_broadcast(&e->cond);
    pthread_mutex_unlock(&e->lock);
    return gif_unlock(0);
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_GIF_JNIGIFEncoder_Process(JNIEnv *env, jobject thiz)
{
    GifEncoder *e = gif_find(env, thiz);
    int busy;
    if (e == NULL || e->path == NULL || e->width <= 0)
        return gif_unlock(-1);
    pthread_mutex_lock(&e->lock);
    busy = e->running && !e->finished;
    pthread_mutex_unlock(&e->lock);
    if (busy)
        return gif_unlock(-1);
    if (e->running)
        pthread_join(e->thread, NULL);
    e->running = 0;
    e->cancel = 0;
    e->finished = 0;
    e->target = (*env)->NewGlobalRef(env, thiz);
    if (pthread_create(&e->thread, NULL, gif_worker, e) != 0) {
        (*env)->DeleteGlobalRef(env, e->target);
        return gif_unlock(-1);
    }
    e->running = 1;
    return gif_unlock(0);
}

JNIEXPORT jint JNICALL Java_com_media_mediasdk_codec_GIF_JNIGIFEncoder_Cancel(JNIEnv *env, jobject thiz)
{
    GifEncoder *e = gif_find(env, thiz);
    if (e == NULL)
        return gif_unlock(-1);
    gif_stop(e);
    return gif_unlock(0);
}
