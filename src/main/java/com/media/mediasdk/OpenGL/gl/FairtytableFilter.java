/*
 * Base filter whose fragment shader samples the input on unit 0 and a second texture on unit 1
 * through the inputImageTexture2 uniform. The second texture is loaded with
 * ShaderScript.LoadFilterTexture for FAIRTYABLE during OnCreate. Each draw binds it after the
 * input texture, then BackInitTexState unbinds unit 1 and makes unit 0 active again. Destroy
 * deletes the program first and then this texture.
 */
package com.media.mediasdk.OpenGL.gl;

import android.opengl.GLES20;

import com.media.mediasdk.OpenGL.Common.TextureUtil;
import com.media.mediasdk.OpenGL.filterHelper.FilterType;
import com.media.mediasdk.OpenGL.processor.ShaderScript;

/**
 * 纹理类型：GLES20.GL_TEXTURE_2D
 */
class FairtytableFilter extends BaseFilter {
    protected static String TAG = "FairtytableFilter";

    public static final String FairtyTable_Frag = ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_FairtyTable_Frag);
    //贴图ID
    public int mFairtyableTextureUniform;
    /**
     * Stays NO_TEXTURE until OnCreate loads it and again after Destroy. While it is NO_TEXTURE,
     * binding and unbinding of unit 1 are skipped.
     */
    public int mFairtyableTexture = TextureUtil.NO_TEXTURE;

    /**
     * 构建方法（默认）
     */
    FairtytableFilter() {
        super(_FilterType_FairtyTable, BASE_VERT, FairtyTable_Frag);

        Label = TAG;
    }

    /**
     * 创建StaticProgram
     * @return
     */
    @Override
    protected boolean OnCreate() {
        boolean ret = false;
        if(super.OnCreate()){
        //获取自定义参数
        mFairtyableTextureUniform = GLES20.glGetUniformLocation(_glProgram, "inputImageTexture2");

        // Loaded inside Create, which runs with the GL context current. If the load returns
        // NO_TEXTURE, draws simply leave unit 1 unbound.
        mFairtyableTexture = ShaderScript.LoadFilterTexture(FilterType.FAIRTYABLE, 0);
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean Draw(int nTextureID) {
        boolean ret = false;
        ret = super.Draw(nTextureID);
        return ret;
    }

    @Override
    protected boolean OnBindTexture(int textureId) {
        boolean ret = false;
        if(super.OnBindTexture(textureId)) {
            //调用自定义参数
            if(mFairtyableTexture != TextureUtil.NO_TEXTURE) {
                // Unit 1 keeps the input texture on unit 0 in place, and the sampler value 1
                // points the shader at it.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFairtyableTexture);
                GLES20.glUniform1i(mFairtyableTextureUniform, 1);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * 回复到初始化的状态
     * @return
     */
    @Override
    protected boolean BackInitTexState() {
        boolean ret = false;
        if(mFairtyableTexture != TextureUtil.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // Makes unit 0 active again, which is the unit the base filter's binding code works
            // on.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }

        ret = true;
        return ret;
    }

    @Override
    public boolean Destroy() {
        boolean ret = false;
        // The texture is deleted only if the base program was created; otherwise it is left as is.
        if(super.Destroy()){
            //销毁贴图
            int[] textures = new int[]{mFairtyableTexture};
            GLES20.glDeleteTextures(1, textures, 0);
            mFairtyableTexture = TextureUtil.NO_TEXTURE;
            ret = true;
        }
        return ret;
    }
}
