/*
 * Wraps a native GIF encoder and turns several kinds of image source (bitmap arrays, files,
 * resource ids, content URIs and a TypedArray of resources) into the frames of one GIF file. Each
 * encode method runs the same sequence on the wrapped JNIGIFEncoder: AllReady(false), the output
 * path, SetParam with the call's size and the constructor's quality, colors and delay, Process,
 * one AddPicture per frame, then AllReady(true). Every source is decoded to a Bitmap, scaled to
 * the requested size when it differs, and copied into one reused ARGB int buffer before it is
 * handed over. The native encoder is released when this wrapper is finalized.
 */
package com.media.mediasdk.codec.GIF;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

public class GIFEncoder {
    private static final String TAG = "GIFEncoder";
    /**
     * Fallbacks the JNI encoder uses when a width, height, quality, color count or delay is
     * outside its accepted range.
     */
    public static final int _Default_Width = 320;
    public static final int _Default_Height = 320;
    public static final int _Default_Quality = 10;
    public static final int _Default_Color = 256;
    public static final int _Default_Delay_MS = 500;

    /**
     * Uses the default quality, color count and delay; a size of zero or less falls back to 320
     * inside the JNI encoder.
     */
    public static GIFEncoder CreateGIFEncoder(int nWidth, int nHeight) {
        return CreateGIFEncoder(nWidth, nHeight, _Default_Quality, _Default_Color, _Default_Delay_MS);
    }

    public static GIFEncoder CreateGIFEncoder(int nWidth, int nHeight, int nQuality, int nColor, int nDelay_ms) {
        return new GIFEncoder(nWidth, nHeight, nQuality, nColor, nDelay_ms);
    }

    /**
     * Only clears its own parameter and returns null; nothing is released here, so a caller drops
     * its reference by assigning the result.
     */
    public static GIFEncoder DestoryGIFEncoder(GIFEncoder encoder) {
        encoder = null;
        return encoder;
    }

    public GIFEncoder() {
        this(_Default_Width, _Default_Height);
    }

    public GIFEncoder(int nWidth, int nHeight) {
        this(nWidth, nHeight, _Default_Quality, _Default_Color, _Default_Delay_MS);
    }

    /**
     * Allocates a JNI encoder with a pool id; the values are clamped there, so nQuality 0 becomes
     * 10 and nColor 1 becomes 256.
     */
    public GIFEncoder(int nWidth, int nHeight, int nQuality, int nColor, int nDelay_ms) {
        _encoder = JNIGIFEncoder.CreateJNI_GIFEncoder(nWidth, nHeight, nQuality, nColor, nDelay_ms);
    }

    /**
     * Destroys the native encoder and returns its id to the shared pool once this wrapper is
     * collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (_encoder != null) {
            _encoder = JNIGIFEncoder.DestoryJNI_GIFEncoder(_encoder);
            _encoder = null;
        }
    }

    /**
     * Returns -1 when no native encoder exists, otherwise the native result of registering the
     * listener.
     */
    public int SetEventListener(GIFEncoderListener event) {
        int ret = -1;
        if (_encoder != null) {
            ret = _encoder.SetEventListener(event);
        }
        return ret;
    }

    /**
     * A null or empty array returns false without touching the encoder, because ret keeps its
     * initial -1.
     */
    public boolean encode(String path, int width, int height, Bitmap[] bitmapList) {
        int ret = -1;
        if (bitmapList != null && bitmapList.length > 0) {
            if (_encoder != null) {
                // Marks the run as not done before the new path and parameters are set; the
                // matching AllReady(true) closes the run after the last frame.
                _encoder.AllReady(false);
                _encoder.SetOutputPath(path);
                // Quality, colors and delay are the constructor's, as the native encoder kept them.
                ret = _encoder.SetParam(width, height, _encoder._nQuality, _encoder._nColor, _encoder._nDelay_ms);
                if (0 == ret) {
                    // Process is started before any frame is added, so frames are fed to an
                    // encoder that is already running.
                    _encoder.Process();
                    int index = 0;
                    // One buffer of width*height pixels serves all frames, e.g. 320x320 gives
                    // 102400 ints; each frame overwrites it fully because every bitmap is first
                    // scaled to exactly this size.
                    int[] pixels = new int[width * height];
                    for (Bitmap bmp : bitmapList) {
                        try {
                            // A bitmap of any other size is scaled to the target.
                            Bitmap src = bmp;
                            if (width != bmp.getWidth() || height != bmp.getHeight()) {
                                bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
                            }
                            // The stride equals width, so rows are packed with no gap between
                            // them.
                            bmp.getPixels(pixels, 0, width, 0, 0, width, height);
                            // Only a scaled copy is recycled; the caller's own bitmaps stay usable.
                            if (bmp != src)
                                bmp.recycle();
                            // The index advances only after a frame is added, so a failed bitmap
                            // leaves no hole in the numbering.
                            _encoder.AddPicture(pixels, pixels.length, 3, width, height, 50, index);
                            index++;
                        } catch (Exception e) {
                            ret = -1;
                        }
                    }
                    // Called even when some frames failed, so the output holds whichever frames
                    // were added.
                    _encoder.AllReady(true);
                }
            }
        }
        // False when SetParam fails or any frame fails to load.
        return 0 == ret;
    }

    /**
     * Unlike the other overloads, the size comes before the path here.
     */
    public boolean encode(int width, int height, String path, List<File> fileList) {
        int ret = -1;
        if (fileList != null && fileList.size() > 0) {
            if (_encoder != null) {
                _encoder.AllReady(false);
                _encoder.SetOutputPath(path);
                ret = _encoder.SetParam(width, height, _encoder._nQuality, _encoder._nColor, _encoder._nDelay_ms);
                if (0 == ret) {
                    _encoder.Process();
                    int index = 0;
                    int[] pixels = new int[width * height];
                    for (File file : fileList) {
                        try {
                            // decodeFile returns null for a missing or unreadable file; the
                            // getWidth call then throws and the catch skips that frame.
                            Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
                            if (width != bmp.getWidth() || height != bmp.getHeight()) {
                                bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
                            }
                            bmp.getPixels(pixels, 0, width, 0, 0, width, height);
                            // Recycles the bitmap last held in bmp, which is the scaled copy
                            // whenever scaling took place.
                            bmp.recycle();
                            _encoder.AddPicture(pixels, pixels.length, 3, width, height, 50, index);
                            index++;
                        } catch (Exception e) {
                            ret = -1;
                        }
                    }
                    _encoder.AllReady(true);
                }
            }
        }
        return 0 == ret;
    }

    /**
     * Each entry is a drawable resource id decoded through the resources of cxt, with the same
     * frame handling as the file overload.
     */
    public boolean encode(Context cxt, String path, int width, int height, int[] resList) {
        int ret = -1;
        if (resList != null && resList.length > 0) {
            if (_encoder != null) {
                _encoder.AllReady(false);
                _encoder.SetOutputPath(path);
                ret = _encoder.SetParam(width, height, _encoder._nQuality, _encoder._nColor, _encoder._nDelay_ms);
                if (0 == ret) {
                    _encoder.Process();
                    int index = 0;
                    int[] pixels = new int[width * height];
                    for (int res : resList) {
                        try {
                            Bitmap bmp = BitmapFactory.decodeResource(cxt.getResources(), res);
                            if (width != bmp.getWidth() || height != bmp.getHeight()) {
                                bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
                            }
                            bmp.getPixels(pixels, 0, width, 0, 0, width, height);
                            bmp.recycle();
                            _encoder.AddPicture(pixels, pixels.length, 3, width, height, 50, index);
                            index++;
                        } catch (Exception e) {
                            ret = -1;
                        }
                    }
                    _encoder.AllReady(true);
                }
            }
        }
        return 0 == ret;
    }

    /**
     * Queries the MediaStore DATA column for the URI and returns the value of the first row; an
     * empty string is returned when the query yields no cursor.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            if (cursor == null)
                return "";
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally    {
            // Runs on every return and on exceptions, so the cursor is closed in each case.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Each URI is first turned into a file path through getRealPathFromURI, then decoded like a
     * file.
     */
    public boolean encode(Context cxt, String path, int width, int height, List<Uri> uriList) {
        int ret = -1;
        if (uriList != null && uriList.size() > 0) {
            if (_encoder != null) {
                _encoder.AllReady(false);
                _encoder.SetOutputPath(path);
                ret = _encoder.SetParam(width, height, _encoder._nQuality, _encoder._nColor, _encoder._nDelay_ms);
                if (0 == ret) {
                    _encoder.Process();
                    int index = 0;
                    int[] pixels = new int[width * height];
                    for (Uri uri : uriList) {
                        try {
                            // A result without a DATA column makes getColumnIndexOrThrow throw
                            // IllegalArgumentException, which the catch below turns into a skipped
                            // frame.
                            String p = getRealPathFromURI(cxt, uri);
                            // A URI without a resolvable path is skipped, index is not advanced and
                            // the result is false.
                            if (!TextUtils.isEmpty(p)) {
                                Bitmap bmp = BitmapFactory.decodeFile(p);
                                if (width != bmp.getWidth() || height != bmp.getHeight()) {
                                    bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
                                }
                                bmp.getPixels(pixels, 0, width, 0, 0, width, height);
                                bmp.recycle();
                                _encoder.AddPicture(pixels, pixels.length, 3, width, height, 50, index);
                                index++;
                            } else {
                                ret = -1;
                            }
                        } catch (Exception e) {
                            ret = -1;
                        }
                    }
                    _encoder.AllReady(true);
                }
            }
        }
        return 0 == ret;
    }

    /**
     * Packs ints into bytes big-endian, four bytes per int, writing no more than fits into len2
     * bytes; e.g. len 3 with len2 8 clamps the count to 2 and fills bytes 0 to 7.
     */
    public static void ints2Bytes(int[] ints, int len, byte[] bytes, int len2) {
        int l = len;
        // clamp to the number of ints that fit into the byte buffer
        if (len * 4 > len2)
            l = len2 / 4;

        // For example 0x11223344 is written as 0x11, 0x22, 0x33, 0x44.
        for (int i = 0; i < l; i++) {
            bytes[i * 4]   = (byte)(ints[i] >> 24 & 0xFF);
            bytes[i * 4 + 1] = (byte)(ints[i] >> 16 & 0xFF);
            bytes[i * 4 + 2] = (byte)(ints[i] >> 8 & 0xFF);
            bytes[i * 4 + 3] = (byte)(ints[i] & 0xFF);
        }
    }

    /**
     * Reads each entry of t as a resource id; an entry without one passes -1 to decodeResource,
     * and whatever that throws is caught as a failed frame.
     */
    public boolean encode(Context cxt, String path, int width, int height, TypedArray t) {
        int ret = -1;
        if (t != null && t.length() > 0) {
            if (_encoder != null) {
                _encoder.AllReady(false);
                _encoder.SetOutputPath(path);
                ret = _encoder.SetParam(width, height, _encoder._nQuality, _encoder._nColor, _encoder._nDelay_ms);
                if (0 == ret) {
                    _encoder.Process();
                    int[] pixels = new int[width * height];
                    byte[] bytes = new byte[width * height * 4];
                    for (int i = 0; i < t.length(); i++) {
                        try {
                            Bitmap bmp = BitmapFactory.decodeResource(cxt.getResources(), t.getResourceId(i, -1));
                            if (width != bmp.getWidth() || height != bmp.getHeight()) {
                                bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
                            }
                            bmp.getPixels(pixels, 0, width, 0, 0, width, height);
                            bmp.recycle();
                            // ret turns -1 once any frame fails to load or add. The frame index is
                            // i, which counts skipped entries too.
                            if (0 != _encoder.AddPicture(pixels, width * height, 3, width, height, 50, i))
                                ret = -1;
                        } catch (Exception e) {
                            // The exception text goes to standard output before the frame is
                            // skipped.
                            System.out.println(e.toString());
                            ret = -1;
                        }
                    }
                    _encoder.AllReady(true);
                }
            }
        }
        return 0 == ret;
    }

    /**
     * Receives the path of the finished file; JNIGIFEncoder delivers it on the main thread and
     * only for a non-empty path.
     */
    public interface GIFEncoderListener {
        void OnEncodeCallback(String filePath);
    }

    /**
     * Assigned in the constructor and cleared in finalize after the native side is destroyed;
     * every method checks it for null first.
     */
    private JNIGIFEncoder _encoder;
}
