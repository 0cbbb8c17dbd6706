/*
 * Converts a GL texture into bytes in a chosen YUV layout. An inner ExportFilter draws with a
 * fragment shader built from a shared head script plus a per-format body, or read from an asset.
 * Draw then reads the framebuffer into mTempBuffer, and getOutput copies those bytes out. This
 * outer filter has no program of its own and forwards Create, SizeChanged, Destroy and the texture
 * matrix to the inner one. SizeChanged must run before Draw and getOutput, because it allocates
 * the readback buffer. setInputTextureSize can add a scale pass ahead of the export draw.
 */
package com.media.mediasdk.OpenGL.gl;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.media.mediasdk.OpenGL.Common.MatrixUtils;
import com.media.mediasdk.OpenGL.processor.ShaderScript;
import com.media.mediasdk.common.log.AVLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Scanner;

class YUVOutputFilter extends BaseFilter
{
    protected static String TAG = "YUVOutputFilter";

    /**
     * Format ids that ExportShader.getFrag switches on to pick the shader body appended after the
     * head script.
     */
    public static final int EXPORT_TYPE_I420 = 1;
    public static final int EXPORT_TYPE_YV12 = 2;
    public static final int EXPORT_TYPE_NV12 = 3;
    public static final int EXPORT_TYPE_NV21 = 4;
    /**
     * Holds the last glReadPixels result at 4 bytes per pixel. It stays null until OnSizeChanged
     * runs, and getOutput copies nothing while it is null.
     */
    private ByteBuffer mTempBuffer;


    private static class ExportShader
    {
        /**
         * An instance field, so it is looked up again for each ExportShader. Repeat lookups come
         * from ShaderScriptImpl's cache.
         */
        private final String HEAD = ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_YUVOutputFilter_Head);

        public String getFrag(int pixFormat)
        {

            StringBuilder sb = new StringBuilder();
            sb.append(HEAD);
            // Any id outside 1 to 4, such as 0 or 5, falls to the default branch and gets the same
            // body as EXPORT_TYPE_NV21.
            switch (pixFormat)
            {
            case EXPORT_TYPE_I420:
            {
                sb.append(ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_YUVOutputFilter_EXPORT_TYPE_I420));
            }
                break;
            case EXPORT_TYPE_YV12:
            {
                sb.append(ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_YUVOutputFilter_EXPORT_TYPE_YV12));
            }
                break;
            case EXPORT_TYPE_NV12:
            {
                sb.append(ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_YUVOutputFilter_EXPORT_TYPE_NV12));
            }
                break;
            case EXPORT_TYPE_NV21:
            {
                sb.append(ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_YUVOutputFilter_EXPORT_TYPE_NV21));
            }
                break;

            default:
                sb.append(ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_YUVOutputFilter_EXPORT_TYPE_NV21));
                break;
            }
            return sb.toString();
        }
    }


    /**
     * A BaseFilter that also passes the current width and height to the shader as the uWidth and
     * uHeight uniforms.
     */
    private static class ExportFilter extends BaseFilter
    {
        protected static String TAG = "ExportFilter";
        /**
         * These hold uniform locations, not sizes. They are filled in OnCreate.
         */
        private int mGLWidth;
        private int mGLHeight;

        public ExportFilter(Resources resource, String fragPath)
        {
            // fragPath names an asset under "shader/convert/", read through resource's assets.
            super(_FilterType_Export, ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Vert), ReadShader(resource, "shader/convert/" + fragPath));
            Label = TAG;
        }

        /**
         * The asset's text, or null when it can't be read, so Create fails.
         */
        private static String ReadShader(Resources resource, String path)
        {
            String ret = null;
            try (InputStream is = resource.getAssets().open(path))
            {
                // The "\\A" delimiter makes the whole stream a single token. An empty asset
                // therefore yields "" rather than null.
                Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
                ret = scanner.hasNext() ? scanner.next() : "";
            }
            catch (IOException e)
            {
                AVLog.Error(TAG, "shader " + path + ":" + e);
            }
            return ret;
        }

        public ExportFilter(int pixFor)
        {
            super(_FilterType_Export, BASE_VERT, new ExportShader().getFrag(pixFor));
            Label = TAG;
        }

        @Override
        protected boolean OnCreate()
        {
            if (super.OnCreate())
            {
                // The locations can only be looked up once the base OnCreate has built _glProgram.
                // If a uniform is absent, GL returns -1, and glUniform calls on -1 are ignored.
                mGLWidth = GLES20.glGetUniformLocation(_glProgram, "uWidth");
                mGLHeight = GLES20.glGetUniformLocation(_glProgram, "uHeight");
                return true;
            }
            return false;
        }

        @Override
        protected boolean OnSetExpandData()
        {
            if (super.OnSetExpandData())
            {
                // The integer sizes are sent as floats because the uniforms are set with
                // glUniform1f.
                GLES20.glUniform1f(mGLWidth, _nWidth);
                GLES20.glUniform1f(mGLHeight, _nHeight);
                return true;
            }
            return false;
        }
    }

    // Drawing is delegated to mExportFilter, so this filter has no shaders of its own
    YUVOutputFilter(int pixFor)
    {
        super(_FilterType_YUVOutput, "None", "None");
        Label = TAG;
        mExportFilter = new ExportFilter(pixFor);
    }

    YUVOutputFilter(Resources resource, String fragPath)
    {
        super(_FilterType_YUVOutput, "None", "None");
        Label = TAG;
        mExportFilter = new ExportFilter(resource, fragPath);
    }

    /**
     * Set by both constructors. It does all the drawing and owns the GL program.
     */
    private BaseFilter mExportFilter;
    @Override
    public float[] GetTextureMatrix()
    {
        return mExportFilter.GetTextureMatrix();
    }

    @Override
    protected boolean OnCreate()
    {
        boolean bRet = false;

        // Creating the outer filter succeeds exactly when the export filter's Create does.
        bRet = mExportFilter.Create();

        return bRet;
    }

    @Override
    protected void OnSizeChanged(int nWidth, int nHeight)
    {
        mExportFilter.SizeChanged(nWidth, nHeight);
        // Sized from the stored _nWidth and _nHeight, not the parameters. For example, 1280x720
        // gives 1280*720*4 = 3,686,400 bytes, matching the RGBA readback in Draw.
        mTempBuffer = ByteBuffer.allocate(_nWidth * _nHeight * 4);
    }

    /**
     * Stays null until setInputTextureSize runs; Draw then feeds the input directly to the export
     * filter.
     */
    private LazyFilter mScaleFilter;
    /**
     * Runs on the GL thread because it creates GL objects. Once set, each Draw first renders the
     * input into a texture of the output size. A later call destroys and replaces the scale
     * filter.
     */
    public void setInputTextureSize(final int nWidth, final int nHeight)
    {
        RunOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mScaleFilter != null)
                {
                    mScaleFilter.Destroy();
                }
                mScaleFilter = new LazyFilter();
                mScaleFilter.Create();
                mScaleFilter.SizeChanged(_nWidth, _nHeight);
                // The vertex matrix maps the nWidth x nHeight input onto the output size. The
                // output size is read when the task runs.
                MatrixUtils.getMatrix(mScaleFilter.GetVertexMatrix(), 1, nWidth, nHeight, _nWidth, _nHeight);
            }
        });
    }

    /**
     * Receives the caller's viewport so Draw can restore it after rendering at the output size.
     */
    private int[] lastViewPort = new int[4];
    @Override
    public boolean Draw(int nTextureID)
    {
        boolean bRet = false;
        OnTaskExec();
        // Blending is turned off so shader output replaces framebuffer contents instead of mixing
        // with them. It is turned back on only if it was on before.
        boolean isBlend = GLES20.glIsEnabled(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, lastViewPort, 0);
        // The viewport must cover exactly the _nWidth x _nHeight area that glReadPixels reads
        // back.
        GLES20.glViewport(0, 0, _nWidth, _nHeight);
        if (mScaleFilter != null)
        {
            // The scale pass renders into a texture of the output size, and that texture's id
            // becomes the export filter's input.
            mExportFilter.Draw(mScaleFilter.DrawToTexture(nTextureID));
        }
        else
        {
            mExportFilter.Draw(nTextureID);
        }

        // Reads _nWidth*_nHeight RGBA pixels, 4 bytes each, which exactly fills mTempBuffer as
        // sized in OnSizeChanged.
        GLES20.glReadPixels(0, 0, _nWidth, _nHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mTempBuffer);
        GLES20.glViewport(lastViewPort[0], lastViewPort[1], lastViewPort[2], lastViewPort[3]);
        if (isBlend)
        {
            GLES20.glEnable(GLES20.GL_BLEND);
        }
        bRet = true;
        // Returns true whenever it returns normally; no step's result is checked.
        return bRet;
    }

    public void getOutput(byte[] out, int offset, int length)
    {
        if (mTempBuffer != null)
        {
            // Copies from the buffer's current position. A length larger than what remains throws
            // BufferUnderflowException.
            mTempBuffer.get(out, offset, length);
            // Resets the position to 0 so the next read and copy start at the front.
            mTempBuffer.clear();
        }
    }

    @Override
    public boolean Destroy()
    {
        boolean bRet = false;

        // The result reflects only the export filter. The scale filter is destroyed and cleared in
        // either case.
        bRet = mExportFilter.Destroy();
        if (mScaleFilter != null)
        {
            mScaleFilter.Destroy();
            mScaleFilter = null;
        }

        return bRet;
    }
}
