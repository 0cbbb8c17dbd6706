/*
 * Creates OpenGL ES texture names with linear filtering and edge clamping, and fills 2D textures
 * from bitmaps read from assets or resources. Each LoadTexture overload first calls
 * CreateTextureID(false), which leaves the new texture bound to GL_TEXTURE_2D, so the texImage2D
 * that follows uploads into it. The Context overloads only forward to the Resources overloads.
 * Every call needs a thread with a current GL context.
 */
package com.media.mediasdk.OpenGL.Common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;

import com.media.mediasdk.common.FileUtil;

public class TextureUtil {
	
	public static final int NO_TEXTURE		= -1;
	
	/* 函数属性 */
	
	public static int CreateTextureID(boolean oes) {
		int target = GLES20.GL_TEXTURE_2D;
		int currentapiVersion = Build.VERSION.SDK_INT;
		// Below ICE_CREAM_SANDWICH_MR1 the external OES target is never chosen, even when oes is
		// true, so the texture is set up as GL_TEXTURE_2D.
		if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			target = oes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
		}
		int[] texture = new int[1];  
        texture[0] = NO_TEXTURE;
        GLES20.glGenTextures(1, texture, 0);          
        // The name starts as NO_TEXTURE (-1). If glGenTextures leaves it that way, nothing is
        // bound or configured and -1 is returned.
        if (texture[0] >= 0) {  
        	// The texture is left bound on purpose; LoadTexture relies on this for its upload.
        	GLES20.glBindTexture(target, texture[0]);          
            GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);          
            GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);          
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);          
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);             
        }
        return texture[0];
	}
	
	public static int LoadTexture(Resources resources, String fileanme) {
		int textureId = CreateTextureID(false);
        if (textureId >= 0) {           
            Bitmap bitmap = null;
            try {
                bitmap = FileUtil.GetImageFromAssetsFile(resources, fileanme);
                // Uploads mipmap level 0 into the texture bound by CreateTextureID. A failed load
                // or upload is only printed, and the texture id is still returned.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                if (bitmap != null) {
                    // Recycling is possible here because glTexImage2D copies the pixels into GL.
                    bitmap.recycle();
                }
            }
        }else {
        	// Thrown only when no texture name was produced, not when the bitmap failed to load.
        	throw new RuntimeException("Error loading texture.");
        }
        
        return textureId;
	}
	
	public static int LoadTexture(Resources resources, int resId) {
		int textureId = CreateTextureID(false);
        if (textureId >= 0) {           
            Bitmap bitmap = null;
            try {
                bitmap = FileUtil.GetBitmapFromResource(resources, resId);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }else {
        	throw new RuntimeException("Error loading texture.");
        }
        
        return textureId;
	}
	
	public static int LoadTexture(Context context, String fileanme) {
		// A null context yields NO_TEXTURE without any GL call.
		int id = NO_TEXTURE;
		if(context != null){
			id = LoadTexture(context.getResources(), fileanme);
		}
		return id;
	}
	
	public static int LoadTexture(Context context, int resId) {
		int id = NO_TEXTURE;
		if(context != null){
			id = LoadTexture(context.getResources(), resId);
		}
		return id;
	}
	
}
