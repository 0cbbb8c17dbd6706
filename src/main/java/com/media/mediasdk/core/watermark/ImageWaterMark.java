/*
 * Draws queued watermarks (text or bitmaps) onto one image and writes the result to a file.
 * SetImage gives the source bitmap and the target size, and the corner and center helpers turn
 * that size into top-left offsets when they are called. Do then either draws straight onto the
 * source or onto a scaled copy, and both paths go through DrawWaterMarks and then
 * ImageWaterMarkImpl.SaveBitmap. The queue outlives Do, so repeated calls redraw the same marks
 * until Reset empties it.
 */
package com.media.mediasdk.core.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.media.mediasdk.core.watermark.RDWaterMark.ImageWaterMarkImpl;

import java.util.LinkedList;
import java.util.List;

/**
 * 文件水印处理接口
 */
public class ImageWaterMark {
    private static final String TAG = "ImageWaterMark";
    /**
     * 水印类型：文字
     */
    public static final int _WaterMark_Text = 0;
    /**
     * 水印类型：图片
     */
    public static final int _WaterMark_Image = 1;
    /**
     * One queued watermark. type selects whether text or bitmap is used, and the other
     * field is left null. paddingLeft and paddingTop are offsets from the image's top-left corner.
     */
    class WaterMarkUnit {
        public int type;
        public String text;
        public Bitmap bitmap;
        public int paddingLeft, paddingTop;
    }
    /**
     * Kept in insertion order; DrawWaterMarks paints in this order, so a later mark covers an
     * earlier one where they overlap, and only Reset empties it.
     */
    private List<WaterMarkUnit> _waterMarks = new LinkedList<>();
    @Override
    protected void finalize () throws Throwable{
        super.finalize();
    }

    private Bitmap _bitmap_src;
    /**
     * Holds the scaled, mutable copy made by the last Do_Mode_Out; it stays referenced after the
     * save.
     */
    private Bitmap _bitmap_dst;
    /**
     * Target size from SetImage; the position helpers read it at add time, so calling them before
     * SetImage works from 0 and gives wrong offsets.
     */
    private int _nWidth;
    private int _nHeight;

    public void SetImage(Bitmap src, int nWidth, int nHeight) {
        _bitmap_src = src;
        _nWidth = nWidth;
        _nHeight = nHeight;
    }

    public void AddWaterMark_Image(Bitmap bitmap, int paddingLeft, int paddingTop) {
        WaterMarkUnit unit = new WaterMarkUnit();
        unit.type = _WaterMark_Image;
        unit.text = null;
        unit.bitmap = bitmap;
        unit.paddingLeft = paddingLeft;
        unit.paddingTop = paddingTop;
        _waterMarks.add(unit);
    }

    public void AddWaterMark_Image_LeftTop(Bitmap bitmap, int paddingLeft, int paddingTop) {
        AddWaterMark_Image(bitmap, paddingLeft, paddingTop);
    }

    public void AddWaterMark_Image_LeftBottom(Bitmap bitmap, int paddingLeft, int paddingBottom) {
        // The mark's top edge is the image height minus its own height minus the bottom padding,
        // so its bottom edge sits paddingBottom above the image's bottom.
        AddWaterMark_Image(bitmap, paddingLeft, _nHeight - bitmap.getHeight() - paddingBottom);
    }

    public void AddWaterMark_Image_RightTop(Bitmap bitmap, int paddingRight, int paddingTop) {
        AddWaterMark_Image(bitmap, _nWidth - bitmap.getWidth() - paddingRight, paddingTop);
    }

    public void AddWaterMark_Image_RightBottom(Bitmap bitmap, int paddingRight, int paddingBottom) {
        // With a 1920x1080 target, a 200x100 mark and paddings 20 and 10, the top-left lands at
        // 1700, 970; a mark larger than the target gives negative offsets and the canvas clips it.
        AddWaterMark_Image(bitmap, _nWidth - bitmap.getWidth() - paddingRight, _nHeight - bitmap.getHeight() - paddingBottom);
    }

    public void AddWaterMark_Image_Center(Bitmap bitmap) {
        // Integer division rounds down, so a 201-wide mark on a 1920-wide image gets x = 1719 / 2
        // = 859.
        AddWaterMark_Image(bitmap, (_nWidth - bitmap.getWidth()) /2, (_nHeight - bitmap.getHeight()) /2);
    }

    public void AddWaterMark_Text(String text, int paddingLeft, int paddingTop) {
        WaterMarkUnit unit = new WaterMarkUnit();
        unit.type = _WaterMark_Text;
        unit.text = text;
        unit.bitmap = null;
        unit.paddingLeft = paddingLeft;
        unit.paddingTop = paddingTop;
        _waterMarks.add(unit);
    }

    public void AddWaterMark_Text_LeftTop(String text, int paddingLeft, int paddingTop) {
        AddWaterMark_Text(text, paddingLeft, paddingTop);
    }

    public void Reset() {
        _waterMarks.clear();
    }

    /**
     * Draws the queued watermarks at their offsets and saves the result to outFilePath, PNG for
     * a "png" ending and JPEG otherwise. A mutable image of the set size is drawn on in place;
     * any other is first copied at the set size. True when the file is written.
     */
    public boolean Do(String outFilePath) {
        boolean bRet = false;
        do {
            if (null == _bitmap_src || null == outFilePath)
                break;

            // Canvas needs a mutable bitmap, so only a mutable source that already has the set
            // size is used in place; an immutable or differently sized one goes through the copy
            // path.
            if (_bitmap_src.isMutable() && _bitmap_src.getWidth() == _nWidth && _bitmap_src.getHeight() == _nHeight)
                bRet = Do_Mode_In(outFilePath);
            else
                bRet = Do_Mode_Out(outFilePath);
        } while (false);
        return bRet;
    }

    private boolean Do_Mode_In(String outFilePath) {
        boolean bRet = false;
        // The caller's own bitmap is drawn on, so it still carries the marks after Do returns.
        Bitmap bitmap = _bitmap_src;

        if (_waterMarks != null) {
            DrawWaterMarks(bitmap);
        }

        bRet = ImageWaterMarkImpl.SaveBitmap(bitmap, outFilePath);
        return bRet;
    }

    private boolean Do_Mode_Out(String outFilePath) {
        boolean bRet = false;
        // createScaledBitmap brings the image to the set size, and copy turns it into a mutable
        // ARGB_8888 bitmap that Canvas can draw on; the source bitmap is left unchanged.
        _bitmap_dst = Bitmap.createScaledBitmap(_bitmap_src, _nWidth, _nHeight, true).copy(Bitmap.Config.ARGB_8888, true);
        if (_bitmap_dst != null) {
            DrawWaterMarks(_bitmap_dst);
            bRet = ImageWaterMarkImpl.SaveBitmap(_bitmap_dst, outFilePath);
        }
        return bRet;
    }

    private void DrawWaterMarks(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        // Only anti-aliasing is set, so text uses Paint's default size and color.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (WaterMarkUnit unit : _waterMarks) {
            if (unit.type == _WaterMark_Image && unit.bitmap != null)
                canvas.drawBitmap(unit.bitmap, unit.paddingLeft, unit.paddingTop, paint);
            else if (unit.type == _WaterMark_Text && unit.text != null)
                // drawText takes the baseline; the text's top sits at paddingTop
                canvas.drawText(unit.text, unit.paddingLeft, unit.paddingTop - paint.ascent(), paint);
        }
    }
}
