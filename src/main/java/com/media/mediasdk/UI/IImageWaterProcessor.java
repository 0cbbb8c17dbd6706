/*
 * Base for still-image and GIF watermark jobs. A caller classifies a path with the static
 * GetFileType and passes that value to CreateInstance to get the matching ImageWaterMark or
 * GIFWaterMark subclass. It then sets the listener and the input and output paths and calls
 * Process. The setters only store protected fields that the subclass reads, so they must be called
 * before Process.
 */
package com.media.mediasdk.UI;

import android.graphics.Bitmap;

import com.media.mediasdk.common.SimpleFile;
import com.media.mediasdk.core.watermark.RDWaterMark.GIFWaterMark;
import com.media.mediasdk.core.watermark.RDWaterMark.ImageWaterMark;

public abstract class IImageWaterProcessor extends IProcessor {
    /**
     * The caller implements this. It gives a hook that receives and returns a Bitmap, and a
     * completion call that carries an int tag and a path.
     */
    public interface ImageWaterMarkListener{
        Bitmap OnWaterMarkCallback(Bitmap bitmap_wm);
        void OnWaterMarkComplete(int tag,String filePath);
    }

    /**fileType**/
    public static int _FileType_Unknown = -1;
    public static int _FileType_JPEG_PNG = 0;
    public static int _FileType_GIF = 1;

    /**
     * Maps a path to a type by its extension, lowercased and matched with endsWith. For example,
     * 'a.PNG' gives _FileType_JPEG_PNG and 'a.gif' gives _FileType_GIF. Any other extension, such
     * as 'a.bmp', also falls back to _FileType_JPEG_PNG. A null path, a path with no extension or
     * an exception returns _FileType_Unknown.
     */
    public static int GetFileType(String filePath){
        int ret = _FileType_Unknown;

        do {
            try {
                if( null == filePath){
                    break;
                }

                String ext_type = SimpleFile.getExtensionName(filePath);

                // getExtensionName hands back the whole path when there is no extension.
                if(null == ext_type || ext_type.isEmpty() || ext_type.equals(filePath)){
                    break;
                }

                ext_type = ext_type.toLowerCase();

                ret = _FileType_JPEG_PNG;

                if(ext_type.endsWith("jpg") || ext_type.endsWith("png")){
                    ret = _FileType_JPEG_PNG;
                }
                else if(ext_type.endsWith("gif")){
                    ret = _FileType_GIF;
                }
                else{
                    ret = _FileType_JPEG_PNG;
                }

            }catch (Exception e) {
                ret = _FileType_Unknown;
            }
        }while (false);


        return  ret;
    }

    /**
     * Takes a value from GetFileType. _FileType_Unknown, and any value other than the two known
     * types, returns null.
     */
    public static IImageWaterProcessor CreateInstance(int water_type){
        IImageWaterProcessor _instance = null;

        do {
            if(water_type == _FileType_Unknown)
                break;

            if(water_type == _FileType_JPEG_PNG)
                _instance = ImageWaterMark.CreateInstance();
            else if(water_type == _FileType_GIF)
                _instance = GIFWaterMark.CreateInstance();

        }while (false);

        return  _instance;
    }

    /**
     * Calls Cancel on the given processor when it is not null. It always returns null, so
     * assigning the result back clears the caller's reference.
     */
    public IImageWaterProcessor DestoryInstance(IImageWaterProcessor waterMark){
        IImageWaterProcessor _instance = waterMark;

        do {
            if(null == _instance)
                break;

            _instance.Cancel();

            _instance = null;
        }while (false);

        return  _instance;
    }

    protected int _fileType = _FileType_Unknown;
    protected ImageWaterMarkListener _listener = null;

    protected String _filePath_in = null;
    protected String _filePath_out = null;

    protected int _nWidth_Preview = 0;
    protected int _nHeight_Preview = 0;

    protected IImageWaterProcessor(){

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }


    public int GetFileType(){
        return _fileType;
    }

    public void SetWaterMarkListener(ImageWaterMarkListener listener){
        this._listener = listener;
    }

    public void SetFilePath_In(String filePath){
        this._filePath_in = filePath;
    }

    public void SetFilePath_Out(String filePath){
        this._filePath_out = filePath;
    }

    public abstract boolean Process(int nWidth, int nHeight);

    public boolean Process(){
        return Process(0,0);
    }

    public abstract void Cancel();

}
