/*
 * Fetches shader source text from native code. Loading the class first loads the native library
 * and sets the cached maximum length to 0. GetShaderScript asks native code once for the maximum
 * script length and caches any positive answer. On each call it fills a fresh buffer of that size
 * and decodes the valid bytes. It returns null when either the length or the filled count is not
 * positive.
 */
package com.media.mediasdk.OpenGL.processor;

import com.media.mediasdk.jniEnv.SDKLoad;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 该类从jni层获取shader脚本
 */
class JNIShaderScript
{
    /**
     * A value of 0 means not yet known. The native query repeats on each call until it returns a
     * positive length.
     */
    private static AtomicInteger MaxLen_ShaderScript;

    static
    {
        // The native methods below need the library loaded first, so this runs before the cache is
        // set up.
        SDKLoad.Load();
        MaxLen_ShaderScript = new AtomicInteger(0);
    }

    public JNIShaderScript()
    {
    }

    private static native int GetMaxShaderScriptLen();

    private static native int GetShaderScript(int shaderType, byte[] scriptBuffer, int bufferLen);

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    public static String bytesToString(byte[] buffer, int offset, int length)
    {
        String shaderScript = null;
        // Returns null for a null or empty buffer or an out-of-range slice. For example, buffer
        // length 10 with offset 4 and length 6 decodes, while length 7 gives null.
        if (buffer != null && buffer.length > 0 && offset >= 0 && length > 0 && (offset + length <= buffer.length))
        {
            byte[] bytes = new byte[length];
            System.arraycopy(buffer, offset, bytes, 0, length);
            // Decodes with the platform default charset.
            shaderScript = new String(bytes);
        }
        return shaderScript;
    }

    public static String GetShaderScript(int shaderType)
    {
        String shaderScript = null;

        int len = 0;
        if (MaxLen_ShaderScript.get() == 0)
        {
            len = GetMaxShaderScriptLen();
            if (len > 0)
                MaxLen_ShaderScript.set(len);
        }

        len = MaxLen_ShaderScript.get();
        if (len > 0)
        {
            // A new buffer is allocated for each call, sized to the cached maximum. Native code
            // gets that length as its limit.
            byte[] scriptBuffer = new byte[len];
            int validLen = 0;
            validLen = GetShaderScript(shaderType, scriptBuffer, len);
            if (validLen > 0)
                shaderScript = bytesToString(scriptBuffer, 0, validLen);
        }
        return shaderScript;
    }
}
