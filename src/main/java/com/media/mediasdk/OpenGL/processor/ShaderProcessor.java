/*
 * An abstract processor type whose CreateInstance returns a ShaderProcessorImpl. Like its base,
 * its constructors take shader strings but keep nothing.
 */
package com.media.mediasdk.OpenGL.processor;

/**
 * 该类的具体实现，为着色器提供了诸如特效等效果。
 */
public abstract class ShaderProcessor extends IShaderProcessor
{
    /**
     * 创建一个着色器处理器实例。
     *
     * @return 着色器处理器实例。
     */
    public static ShaderProcessor CreateInstance()
    {
        return new ShaderProcessorImpl();
    }

    /**
     * 返回一个默认的着色器处理器
     */
    public ShaderProcessor()
    {
        this(null, null);
    }

    /**
     * 初始化一个着色器处理器
     */
    public ShaderProcessor(String vertexShader, String fragmentShader)
    {

    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }
}
