/*
 * Draws one textured quad through a shader program and forms the base of the filter chain. Create
 * compiles the program through OnCreate and sets a ready flag, which Draw and Destroy check. Draw
 * runs fixed steps, each a protected hook that subclasses override: clear, use the program and
 * drain queued GL tasks, set the matrix and size uniforms, bind the input to unit 0, draw four
 * vertices as a triangle strip, and restore state. DrawToTexture wraps Draw in an internal
 * framebuffer sized by the last SizeChanged and returns that framebuffer's texture, so the output
 * can feed the next filter. Uniform setters called from other threads are queued and applied at
 * the next draw.
 */
package com.media.mediasdk.OpenGL.gl;

import android.opengl.GLES20;

import com.media.mediasdk.OpenGL.Common.FrameBuffer;
import com.media.mediasdk.OpenGL.Common.MatrixUtils;
import com.media.mediasdk.OpenGL.Common.ShaderUtils;
import com.media.mediasdk.OpenGL.TextureFilter;
import com.media.mediasdk.OpenGL.processor.ShaderScript;
import com.media.mediasdk.common.log.AVLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 基础滤镜
 */
class BaseFilter extends TextureFilter {
    protected static String TAG = "BaseFilter";
    /**
     * Name used in log lines. Subclasses overwrite it after BaseFilter's constructor, so the
     * constructor's own log normally shows BaseFilter's TAG.
     */
    protected String Label;
    //基础滤镜
    public static final String BASE_VERT = ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Vert);
    //参数
    protected String _shader_vertex;
    protected String _shader_fragment;
    //顶点坐标缓存
    protected FloatBuffer _vertexBuffer;
    //纹理坐标缓存
    protected FloatBuffer _textureBuffer;
    /**
     * The setters below store the caller's array reference without copying it, so later edits to
     * that array reach the shader at the next draw.
     */
    protected float[] _vertexMatrix = MatrixUtils.getOriginalMatrix();
    protected float[] _textureMatrix = MatrixUtils.getOriginalMatrix();
    //Shader 属性对应的地址
    protected int _glProgram;
    /**
     * Attribute and uniform locations are looked up in OnCreate. GL returns -1 for any name the
     * shader does not declare.
     */
    protected int _glVertexCo;
    protected int _glTextureCo;
    protected int _glVertexMatrix;
    protected int _glTextureMatrix;
    protected int _glTexture;

    //当前窗口大小
    protected int _nWidth;
    protected int _nHeight;
    /**
     * These hold uniform locations for uWidth/uHeight, not sizes, and are looked up only if
     * _isShaderNeedTextureSize was true when Create ran.
     */
    protected int _nWidth_GL;
    protected int _nHeight_GL;
    /**
     * Must be set before Create, because OnCreate checks it only once, at that point.
     */
    protected boolean _isShaderNeedTextureSize = false;
    //任务列表
    protected final LinkedList<Runnable> _tasks = new LinkedList<Runnable>();
    //临时
    private FrameBuffer _frameTemp;
    //标志
    private AtomicBoolean _is_program_ready = new AtomicBoolean(false);

    /**
     * 构建方法（默认）
     */
    BaseFilter() {
        // The default filter pairs the base vertex script with the base fragment script.
        this(_FilterType_Base,
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Vert),
                ShaderScript.GetShaderScript(ShaderScript._ShaderScriptType_Base_Frag)
        );
    }

    /**
     * 构建方法（自定义）
     * @param shader_vertex  顶点着色器
     * @param shader_fragment  片段着色器
     */
    BaseFilter(String shader_vertex, String shader_fragment){
        this(_FilterType_Base, shader_vertex, shader_fragment);
    }

    /**
     * 构建方法
     * @param type  滤镜类型
     * @param shader_vertex  顶点着色器
     * @param shader_fragment  片段着色器
     */
    BaseFilter(int type, String shader_vertex, String shader_fragment){
        super(type);

        Label = TAG;

        _shader_vertex = shader_vertex;
        _shader_fragment = shader_fragment;

        //创建临时fbo对象
        _frameTemp = new FrameBuffer();

        //初始化缓冲区
        initBuffer();

        // Label here is still BaseFilter's TAG unless an initBuffer override, which runs just
        // before, has changed it.
        AVLog.Debug(TAG, "new Filter:" + Label + "(" + _type + ")");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AVLog.Debug(TAG, "delete Filter:" + Label + "(" + _type + ")");
    }

    /* 函数属性 */

    protected void initBuffer() {
        // 8 floats × 4 bytes hold four 2D vertices, one per corner of the triangle strip drawn in
        // OnDraw. The buffer is direct and native-ordered so glVertexAttribPointer can read it.
        ByteBuffer bb = ByteBuffer.allocateDirect(8 * 4);
        bb.order(ByteOrder.nativeOrder());
        _vertexBuffer = bb.asFloatBuffer();
        SetVertexCo(MatrixUtils.getOriginalVertexCo());
        ByteBuffer bb1 = ByteBuffer.allocateDirect(8 * 4);
        bb1.order(ByteOrder.nativeOrder());
        _textureBuffer = bb1.asFloatBuffer();
        SetTextureCo(MatrixUtils.getOriginalTextureCo());
    }

    @Override
    public void SetVertexCo(float[] vertexCo) {
        // clear() resets position and limit, put() writes from index 0, and position(0) rewinds so
        // GL reads from the start. An array longer than 8 floats overflows the buffer.
        _vertexBuffer.clear();
        _vertexBuffer.put(vertexCo);
        _vertexBuffer.position(0);
    }

    @Override
    public void SetTextureCo(float[] textureCo) {
        _textureBuffer.clear();
        _textureBuffer.put(textureCo);
        _textureBuffer.position(0);
    }

    @Override
    public void SetVertexBuffer(FloatBuffer vertexBuffer){
        // Replaces the reference, so any later SetVertexCo writes into the caller's buffer.
        _vertexBuffer = vertexBuffer;
    }

    @Override
    public void SetTextureBuffer(FloatBuffer textureBuffer){
        _textureBuffer = textureBuffer;
    }

    @Override
    public float[] GetVertexMatrix() {
        return _vertexMatrix;
    }

    @Override
    public float[] GetTextureMatrix() {
        return _textureMatrix;
    }

    @Override
    public void SetVertexMatrix(float[] matrix) {
        _vertexMatrix = matrix;
    }

    @Override
    public void SetTextureMatrix(float[] matrix) {
        _textureMatrix = matrix;
    }

    protected void ShaderNeedTextureSize(boolean need){
        _isShaderNeedTextureSize = need;
    }

    /* 接口属性 */

    @Override
    public final boolean Create() {
        boolean ret = false;
        // The flag is cleared first, so a failed re-create leaves Draw and Destroy as no-ops.
        _is_program_ready.set(false);
        // Null shader sources skip compilation, and Create returns false.
        if(_shader_vertex != null && _shader_fragment != null) {
            //创建staticPrrogram
            ret = OnCreate();
            if(ret) {
                _is_program_ready.set(true);
            }
        }

        AVLog.Debug(TAG, "Create Filter:" + Label + "(" + _type + ")" + "ret:" + ret);
        return ret;
    }

    @Override
    public boolean Destroy() {
        boolean ret = false;
        // Only a successfully created program is deleted, together with the temporary framebuffer.
        if(_is_program_ready.get()) {
            //销毁fbo
            _frameTemp.DestroyFrameBuffer();
            //销毁staticPrrogram
            GLES20.glDeleteProgram(_glProgram);
            _glProgram = 0;
            ret = true;
        }

        AVLog.Debug(TAG, "Destroy Filter:" + Label + "(" + _type + ")" + "ret:" + ret);
        return ret;
    }

    @Override
    public void SizeChanged(int nWidth, int nHeight) {
        // The stored size feeds both the temporary framebuffer in DrawToTexture and the
        // uWidth/uHeight uniforms.
        _nWidth = nWidth;
        _nHeight = nHeight;

        //发生变化
        OnSizeChanged(nWidth, nHeight);

        //大小改变了，之前的fbo失效，需要销毁
        _frameTemp.DestroyFrameBuffer();
    }

    @Override
    public boolean Draw(int nTextureID) {
        boolean ret = false;
        // Before a successful Create nothing is drawn and false is returned.
        if(_is_program_ready.get()) {
            //清除
            OnClear();
            //使用
            OnUseProgram();
            //扩展数据
            OnSetExpandData();
            //绑定纹理
            OnBindTexture(nTextureID);
            //绘制
            OnDraw();
            //后续还原初始化
            BackInitTexState();
            ret = true;
        }
        return ret;
    }

    /**
     * Renders into the internal framebuffer at the size from the last SizeChanged and returns that
     * framebuffer's texture. The id is returned even if Draw did nothing because Create had not
     * succeeded.
     */
    @Override
    public int DrawToTexture(int nTextureID) {
        //绑定自身的fbo
        _frameTemp.BindFrameBuffer(_nWidth, _nHeight);
        //帧回调渲染
        Draw(nTextureID);
        //帧回调后解绑
        _frameTemp.UnBindFrameBuffer();
        //返回texture给之后级联
        return _frameTemp.GetCacheTextureId();
    }

    /* 接口回调 */

    /**
     * 创建StaticProgram
     * @return
     */
    protected boolean OnCreate() {
        boolean ret = false;
        try {
            // A program id above 0 counts as success. Exceptions are printed and turn into a false
            // result.
            _glProgram = ShaderUtils.CreateProgram(_shader_vertex, _shader_fragment);
            if(_glProgram > 0){
                _glVertexCo = GLES20.glGetAttribLocation(_glProgram, "aVertexCo");
                _glTextureCo = GLES20.glGetAttribLocation(_glProgram, "aTextureCo");
                _glVertexMatrix = GLES20.glGetUniformLocation(_glProgram, "uVertexMatrix");
                _glTextureMatrix = GLES20.glGetUniformLocation(_glProgram, "uTextureMatrix");
                // Only filters that opted in, such as BaseFuncFilter, look up these size uniforms.
                if(_isShaderNeedTextureSize){
                    _nWidth_GL = GLES20.glGetUniformLocation(_glProgram, "uWidth");
                    _nHeight_GL = GLES20.glGetUniformLocation(_glProgram, "uHeight");
                }
                // The sampler location gets unit 0 in OnBindTexture.
                _glTexture = GLES20.glGetUniformLocation(_glProgram, "uTexture");
                ret = true;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 大小变化
     * @param nWidth
     * @param nHeight
     */
    protected void OnSizeChanged(int nWidth, int nHeight) {
    	
    }

    /**
     * 清除相关数据
     */
    protected void OnClear(){
        // Clears to opaque white on every draw, in whichever framebuffer is bound, screen or
        // DrawToTexture's.
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * 使用Program
     * @return
     */
    protected boolean OnUseProgram() {
        boolean ret = false;

        GLES20.glUseProgram(_glProgram);
        // Queued tasks run after glUseProgram, so their glUniform calls apply to this filter's
        // program.
        OnTaskExec();

        ret = true;
        return ret;
    }

    /**
     * 设置纹理坐标等相关数据
     * @return
     */
    protected boolean OnSetExpandData() {
        boolean ret = false;

        // Both matrices are uploaded on every draw, so a change made through the setters shows up
        // on the next frame.
        GLES20.glUniformMatrix4fv(_glVertexMatrix, 1, false, _vertexMatrix, 0);
        GLES20.glUniformMatrix4fv(_glTextureMatrix, 1, false, _textureMatrix, 0);
        //发生变化
        if(_isShaderNeedTextureSize) {
            // Sizes are sent as floats; for example, a 1280×720 size gives uWidth 1280.0 and
            // uHeight 720.0.
            GLES20.glUniform1f(_nWidth_GL, _nWidth);
            GLES20.glUniform1f(_nHeight_GL, _nHeight);
        }

        ret = true;
        return ret;
    }

    /**
     * 绑定纹理
     * @param nTextureID
     * @return
     */
    protected boolean OnBindTexture(int nTextureID) {
        boolean ret = false;

        // Unit 0 matches the value 0 written into the uTexture sampler.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, nTextureID);
        GLES20.glUniform1i(_glTexture, 0);

        ret = true;
        return ret;
    }

    /**
     * 绘制
     * @return
     */
    protected boolean OnDraw() {
        boolean ret = false;

        // Two floats per vertex with stride 0 (tightly packed). Four vertices as a triangle strip
        // cover the quad. The attributes are disabled afterward so they stay off for other
        // programs.
        GLES20.glEnableVertexAttribArray(_glVertexCo);
        GLES20.glVertexAttribPointer(_glVertexCo, 2, GLES20.GL_FLOAT, false, 0, _vertexBuffer);
        GLES20.glEnableVertexAttribArray(_glTextureCo);
        GLES20.glVertexAttribPointer(_glTextureCo, 2, GLES20.GL_FLOAT, false, 0, _textureBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(_glVertexCo);
        GLES20.glDisableVertexAttribArray(_glTextureCo);
        ret = true;

        return ret;
    }

    /**
     * 还原到初始状态
     * @return
     */
    protected boolean BackInitTexState() {
        // The base version changes nothing. FairtytableFilter overrides it to unbind its second
        // texture unit.
        boolean ret = false;

        ret = true;
        return ret;
    }

    /**
     * OpenGLES 任务
     */
    protected void OnTaskExec() {
        // Drains the whole queue on each draw, under the lock RunOnGLThread takes. Tasks that a
        // running task queues also run in this same draw.
        synchronized (_tasks) {
            while (!_tasks.isEmpty()) {
                _tasks.removeFirst().run();
            }
        }
    }

    @Override
    public void RunOnGLThread(Runnable runnable) {
        synchronized (_tasks) {
            // Only queues the task. It runs during the next Draw, inside OnUseProgram, on the
            // thread that draws.
            _tasks.addLast(runnable);
        }
    }

    /**
     * 设置float参数
     * @param location
     * @param floatValue
     */
    protected void SetFloat(final int location, final float floatValue) {
        // Captures the location and value so the uniform is written during the next draw, while
        // this program is in use.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        };
        RunOnGLThread(runnable);
    }

    /**
     * 设置vec2参数
     * @param location
     * @param arrayValue
     */
    protected void SetFloatVec2(final int location, final float[] arrayValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // glUniform2fv reads two floats, so arrayValue needs at least two elements.
                GLES20.glUniform2fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        };
        RunOnGLThread(runnable);
    }

}
