/*
 * Compiles a vertex shader and a fragment shader, links them into a program, and logs the GL info
 * log when either step fails. CreateProgram calls LoadShader twice and deletes every shader object
 * it got, whether or not linking worked. Every failure comes back as id 0.
 */
package com.media.mediasdk.OpenGL.Common;

import android.opengl.GLES20;

import com.media.mediasdk.common.log.AVLog;

/**
 * Builds GL programs from shader source. Must run on a thread with a current GL context.
 */
public class ShaderUtils {
    private static final String TAG = "ShaderUtils";

    /**
     * Compiles both shaders, attaches them and links. Returns the program id, or 0 on failure.
     */
    public static int CreateProgram(String vert, String frag) {
        int ret = 0;
        int vertex = LoadShader(GLES20.GL_VERTEX_SHADER, vert);
        int fragment = LoadShader(GLES20.GL_FRAGMENT_SHADER, frag);
        // The do/while(false) gives a single exit, so the shader cleanup below runs on every path.
        do {
            // If one shader failed there is nothing to link, but the other one, if it was built,
            // is still deleted below.
            if (vertex == 0 || fragment == 0) {
                break;
            }
            int program = GLES20.glCreateProgram();
            if (program == 0) {
                break;
            }
            GLES20.glAttachShader(program, vertex);
            GLES20.glAttachShader(program, fragment);
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] != GLES20.GL_TRUE) {
                AVLog.Error(TAG, "link program:" + GLES20.glGetProgramInfoLog(program));
                // A program that failed to link is deleted here, because 0 is returned in place of
                // its id.
                GLES20.glDeleteProgram(program);
                break;
            }
            ret = program;
        } while (false);
        // The linked program keeps what it needs; the shader objects are no longer used.
        if (vertex != 0) {
            GLES20.glDeleteShader(vertex);
        }
        if (fragment != 0) {
            GLES20.glDeleteShader(fragment);
        }
        return ret;
    }

    /**
     * Returns the compiled shader id, or 0 for null source, a failed glCreateShader or a compile
     * error; a failed shader is logged and deleted first.
     */
    private static int LoadShader(int type, String source) {
        int ret = 0;
        do {
            if (source == null) {
                break;
            }
            int shader = GLES20.glCreateShader(type);
            if (shader == 0) {
                break;
            }
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] status = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] != GLES20.GL_TRUE) {
                AVLog.Error(TAG, "compile shader " + type + ":" + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                break;
            }
            ret = shader;
        } while (false);
        return ret;
    }
}
