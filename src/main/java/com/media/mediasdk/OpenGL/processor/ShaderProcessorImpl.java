/*
 * The concrete ShaderProcessor built by ShaderProcessor.CreateInstance. Its constructors accept
 * shader strings but store nothing from them.
 */
package com.media.mediasdk.OpenGL.processor;

import com.media.mediasdk.OpenGL.ITextureFilter;

/**
 * 该类提供了ShaderProcessor类的实现
 */
class ShaderProcessorImpl extends ShaderProcessor
{
    private ITextureFilter _filter = null;

    /**
     * 返回一个默认的着色器处理器
     */
    public ShaderProcessorImpl()
    {
        this(null, null);
    }

    /**
     * 初始化一个着色器处理器
     */
    public ShaderProcessorImpl(String vertexShader, String fragmentShader)
    {

    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }
}
