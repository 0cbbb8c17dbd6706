/*
 * Stand-in for the maker's native library ("SDK"), which can't be had: the MP4 file helpers of
 * codec.FileUtil. MP4FileReady reads the top-level boxes of a file and tells whether moov and
 * mdat exist and which comes first; MP4FileMoovMove writes a copy with moov before mdat,
 * shifting every stco/co64 chunk offset by moov's size. Integers are assembled byte by byte,
 * so the result is the same on little- and big-endian machines.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    uint64_t offset; /* where the box starts in the file */
    uint64_t size;   /* whole box, header included */
    char type[5];
} Mp4Box;

static uint32_t read_u32(const unsigned char *p)
{
    return ((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | (uint32_t)p[3];
}

static uint64_t read_u64(const unsigned char *p)
{
    return ((uint64_t)read_u32(p) << 32) | read_u32(p + 4);
}

static void write_u32(unsigned char *p, uint32_t v)
{
    p[0] = (unsigned char)(v >> 24);
    p[1] = (unsigned char)(v >> 16);
    p[2] = (unsigned char)(v >> 8);
    p[3] = (unsigned char)v;
}

static void write_u64(unsigned char *p, uint64_t v)
{
    write_u32(p, (uint32_t)(v >> 32));
    write_u32(p + 4, (uint32_t)v);
}

/* Reads the top-level boxes; returns their count, or -1 when the file can't be read or is broken. */
static int read_top_boxes(FILE *fp, Mp4Box *boxes, int maxBoxes)
{
    unsigned char head[16];
    uint64_t fileSize, pos = 0;
    int count = 0;

    if (fseek(fp, 0, SEEK_END) != 0)
        return -1;
    fileSize = (uint64_t)ftell(fp);
    while (pos + 8 <= fileSize && count < maxBoxes) {
        uint64_t size;
        if (fseek(fp, (long)pos, SEEK_SET) != 0 || fread(head, 1, 8, fp) != 8)
            return -1;
        size = read_u32(head);
        if (size == 1) {
            if (fread(head + 8, 1, 8, fp) != 8)
                return -1;
            size = read_u64(head + 8);
        } else if (size == 0) {
            size = fileSize - pos;
        }
        if (size < 8 || pos + size > fileSize)
            return -1;
        boxes[count].offset = pos;
        boxes[count].size = size;
        memcpy(boxes[count].type, head + 4, 4);
        boxes[count].type[4] = '\0';
        ++count;
        pos += size;
    }
    return count;
}

static int find_box(const Mp4Box *boxes, int count, const char *type)
{
    int i;
    for (i = 0; i < count; ++i) {
        if (memcmp(boxes[i].type, type, 4) == 0)
            return i;
    }
    return -1;
}

static int is_container(const unsigned char *type)
{
    static const char *containers[] = {"moov", "trak", "mdia", "minf", "stbl"};
    size_t i;
    for (i = 0; i < sizeof(containers) / sizeof(containers[0]); ++i) {
        if (memcmp(type, containers[i], 4) == 0)
            return 1;
    }
    return 0;
}

/* Adds delta to every chunk offset of the stco/co64 boxes inside buf; 0 on success. */
static int shift_chunk_offsets(unsigned char *buf, uint64_t len, uint64_t delta)
{
    uint64_t pos = 0;
    while (pos + 8 <= len) {
        uint64_t size = read_u32(buf + pos);
        uint64_t header = 8;
        unsigned char *type = buf + pos + 4;
        if (size == 1) {
            if (pos + 16 > len)
                return -1;
            size = read_u64(buf + pos + 8);
            header = 16;
        } else if (size == 0) {
            size = len - pos;
        }
        if (size < header || pos + size > len)
            return -1;
        if (is_container(type)) {
            if (shift_chunk_offsets(buf + pos + header, size - header, delta) != 0)
                return -1;
        } else if (memcmp(type, "stco", 4) == 0 || memcmp(type, "co64", 4) == 0) {
            int wide = memcmp(type, "co64", 4) == 0;
            unsigned char *p = buf + pos + header + 4; /* after version and flags */
            uint32_t entries, i;
            if (header + 8 > size)
                return -1;
            entries = read_u32(p);
            p += 4;
            if (header + 8 + (uint64_t)entries * (wide ? 8 : 4) > size)
                return -1;
            for (i = 0; i < entries; ++i) {
                if (wide) {
                    write_u64(p, read_u64(p) + delta);
                    p += 8;
                } else {
                    write_u32(p, (uint32_t)(read_u32(p) + delta));
                    p += 4;
                }
            }
        }
        pos += size;
    }
    return 0;
}

static int copy_range(FILE *in, FILE *out, uint64_t offset, uint64_t size)
{
    unsigned char chunk[65536];
    if (fseek(in, (long)offset, SEEK_SET) != 0)
        return -1;
    while (size > 0) {
        size_t n = size < sizeof(chunk) ? (size_t)size : sizeof(chunk);
        if (fread(chunk, 1, n, in) != n || fwrite(chunk, 1, n, out) != n)
            return -1;
        size -= n;
    }
    return 0;
}

#define MAX_TOP_BOXES 1024

static int moov_move(const char *src, const char *dest)
{
    int ret = -1;
    FILE *in = NULL, *out = NULL;
    Mp4Box *boxes = NULL;
    unsigned char *moov = NULL;
    int count, moovIndex, mdatIndex, i;

    do {
        in = fopen(src, "rb");
        if (in == NULL)
            break;
        boxes = malloc(sizeof(Mp4Box) * MAX_TOP_BOXES);
        if (boxes == NULL)
            break;
        count = read_top_boxes(in, boxes, MAX_TOP_BOXES);
        if (count <= 0)
            break;
        moovIndex = find_box(boxes, count, "moov");
        mdatIndex = find_box(boxes, count, "mdat");
        if (moovIndex < 0 || mdatIndex < 0)
            break;
        out = fopen(dest, "wb");
        if (out == NULL)
            break;
        if (moovIndex < mdatIndex) {
            /* Already in order: copy unchanged. */
            uint64_t end = boxes[count - 1].offset + boxes[count - 1].size;
            if (copy_range(in, out, 0, end) != 0)
                break;
            ret = 0;
            break;
        }
        moov = malloc((size_t)boxes[moovIndex].size);
        if (moov == NULL)
            break;
        if (fseek(in, (long)boxes[moovIndex].offset, SEEK_SET) != 0 ||
            fread(moov, 1, (size_t)boxes[moovIndex].size, in) != boxes[moovIndex].size)
            break;
        if (shift_chunk_offsets(moov, boxes[moovIndex].size, boxes[moovIndex].size) != 0)
            break;
        for (i = 0; i < count; ++i) {
            if (i == moovIndex)
                continue;
            if (i == mdatIndex && fwrite(moov, 1, (size_t)boxes[moovIndex].size, out) != boxes[moovIndex].size)
                break;
            if (copy_range(in, out, boxes[i].offset, boxes[i].size) != 0)
                break;
        }
        if (i == count)
            ret = 0;
    } while (0);

    free(moov);
    free(boxes);
    if (in != NULL)
        fclose(in);
    if (out != NULL && fclose(out) != 0)
        ret = -1;
    return ret;
}

static void set_bool_field(JNIEnv *env, jobject obj, const char *name, int value)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID fid = (*env)->GetFieldID(env, cls, name, "Z");
    if (fid != NULL)
        (*env)->SetBooleanField(env, obj, fid, value ? JNI_TRUE : JNI_FALSE);
}

JNIEXPORT jlong JNICALL Java_com_media_mediasdk_codec_FileUtil_MP4FileReady(JNIEnv *env, jclass cls, jstring src, jobject mp4HeadInfo)
{
    jlong ret = -1;
    const char *path;
    FILE *fp;
    Mp4Box *boxes;
    int count, moovIndex = -1, mdatIndex = -1;
    (void)cls;

    if (src == NULL || mp4HeadInfo == NULL)
        return -1;
    path = (*env)->GetStringUTFChars(env, src, NULL);
    if (path == NULL)
        return -1;
    fp = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, src, path);
    boxes = malloc(sizeof(Mp4Box) * MAX_TOP_BOXES);
    if (fp != NULL && boxes != NULL) {
        count = read_top_boxes(fp, boxes, MAX_TOP_BOXES);
        if (count > 0) {
            moovIndex = find_box(boxes, count, "moov");
            mdatIndex = find_box(boxes, count, "mdat");
            if (moovIndex >= 0 && mdatIndex >= 0)
                ret = 0;
        }
    }
    set_bool_field(env, mp4HeadInfo, "exist_moov", moovIndex >= 0);
    set_bool_field(env, mp4HeadInfo, "exist_mdat", mdatIndex >= 0);
    set_bool_field(env, mp4HeadInfo, "is_moov_before_mdat", moovIndex >= 0 && mdatIndex >= 0 && moovIndex < mdatIndex);
    free(boxes);
    if (fp != NULL)
        fclose(fp);
    return ret;
}

JNIEXPORT jlong JNICALL Java_com_media_mediasdk_codec_FileUtil_MP4FileMoovMove(JNIEnv *env, jclass cls, jstring src, jstring dest)
{
    jlong ret = -1;
    const char *srcPath, *destPath;
    (void)cls;

    if (src == NULL || dest == NULL)
        return -1;
    srcPath = (*env)->GetStringUTFChars(env, src, NULL);
    destPath = (*env)->GetStringUTFChars(env, dest, NULL);
    if (srcPath != NULL && destPath != NULL)
        ret = moov_move(srcPath, destPath);
    if (srcPath != NULL)
        (*env)->ReleaseStringUTFChars(env, src, srcPath);
    if (destPath != NULL)
        (*env)->ReleaseStringUTFChars(env, dest, destPath);
    return ret;
}
