/*
 * An abstract base with no state. The no-argument constructor passes nulls to the two-argument
 * one, which discards both shader strings.
 */
package com.media.mediasdk.OpenGL.processor;

/**
 * 该类提供处理着色器结构的数据
 */
public abstract class IShaderProcessor
{
    /**
     * 返回一个默认的着色器处理器
     */
    public IShaderProcessor()
    {
        this(null, null);
    }

    /**
     * 初始化一个着色器处理器
     */
    public IShaderProcessor(String vertexShader, String fragmentShader)
    {
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }
}
