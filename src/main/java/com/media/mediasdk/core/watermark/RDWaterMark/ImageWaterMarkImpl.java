/*
 * Watermarks a single JPEG or PNG file in one synchronous pass. Process decodes the input path,
 * lets the listener transform the bitmap, shrinks it if it is larger than the preview size, and
 * saves it with SaveBitmap. It then reports the outcome through OnComplete on a new thread.
 * SaveBitmap is static and is also used by the other ImageWaterMark to write its output. Cancel
 * has nothing to stop because all the work finishes before Process returns.
 */
package com.media.mediasdk.core.watermark.RDWaterMark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.media.mediasdk.common.SimpleFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件水印处理接口
 */
public class ImageWaterMarkImpl extends ImageWaterMark {
    public static final String TAG = "ImageWaterMark";
    @Override
    protected void finalize () throws Throwable{
        super.finalize();
    }

    public ImageWaterMarkImpl() {
        super();
        _fileType = _FileType_JPEG_PNG;
    }

    /**
     * 生成完成时的回调
     * @param status
     * @param path
     */
    private void OnComplete(final int status, final String path) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    if (0 == status) {
                        _listener.OnWaterMarkComplete(status, path);
                    } else {
                        _listener.OnWaterMarkComplete(status, null);
                    }
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Deletes any existing file at path, then writes the bitmap as PNG when the extension ends in
     * "png" and as JPEG otherwise. It returns true only if compress succeeds; a null path, an open
     * failure or an I/O error gives false.
     */
    public static boolean SaveBitmap(Bitmap bitmap, String path) {
        boolean bOK = false;
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);

                String fileExtension = SimpleFile.getExtensionName(path);
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                if (fileExtension != null) {
                    if (fileExtension.toLowerCase().endsWith("png")) {
                        format = Bitmap.CompressFormat.PNG;
                    } else if (fileExtension.toLowerCase().endsWith("jpeg") ||
                            fileExtension.toLowerCase().endsWith("jpg")){
                        format = Bitmap.CompressFormat.JPEG;
                    }
                }

                // Quality 90 applies to JPEG; PNG is lossless and ignores it.
                if (bitmap.compress(format, 90, fos)) {
                    fos.flush();
                    fos.close();
                    bOK = true;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                }
            }
        }
        return bOK;
    }

    @Override
    public boolean Process(int nWidth, int nHeight) {
        boolean bRet = false;
        _nWidth_Preview = nWidth;
        _nHeight_Preview = nHeight;

        // 以下逻辑：
        // step.1 判断输入、输出路径是否已设置
        if (_filePath_in != null && _filePath_out != null) {

            // step.2 解码文件
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(_filePath_in);
            } catch (Exception e) {}

            if (bitmap != null) {
                // A 0 width or height means the decoded image's own size is the limit, so no
                // scaling happens below.
                if (_nWidth_Preview == 0 || _nHeight_Preview == 0) {
                    _nWidth_Preview = bitmap.getWidth();
                    _nHeight_Preview = bitmap.getHeight();
                }

                if (_listener != null) {
                    try {
                        bitmap = _listener.OnWaterMarkCallback(bitmap);
                    } catch (Exception e) {
                        // the image is not saved unmarked
                        bitmap = null;
                    }
                }

                if (bitmap != null) {
                    // Scaling only shrinks: with an 800x600 limit, 1024x768 becomes 800x600 and
                    // 640x480 is saved as is, but 1000x500 is stretched to 800x600 because both
                    // sides are set.
                    if (_nWidth_Preview < bitmap.getWidth() || _nHeight_Preview < bitmap.getHeight()) {
                        // 压缩图片
                        bitmap = Bitmap.createScaledBitmap(bitmap, _nWidth_Preview, _nHeight_Preview, true);
                    }
                    if (_filePath_out != null) {
                        bRet = SaveBitmap(bitmap, _filePath_out);
                    }
                }
            }
        }

        // The listener is told in both cases, and the return value matches the reported status.
        if (bRet) {
            OnComplete(0, _filePath_out);
        } else {
            OnComplete(-1, null);
        }
        return bRet;
    }

    /**
     * Empty because Process finishes all its work before returning.
     */
    @Override
    public void Cancel() {

    }
}
