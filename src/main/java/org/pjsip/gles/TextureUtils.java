/*
 * Creates GL_TEXTURE_2D textures, either filled from a Bitmap or with caller-given filter and wrap
 * modes. Each GL step is followed by GLError.checkError, so any GL error throws a RuntimeException
 * instead of returning a bad id. Both methods return 0 when glGenTextures yields no id. Both leave
 * the new texture bound on return.
 */
package org.pjsip.gles;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public final class TextureUtils {
    private static final String TAG = TextureUtils.class.getCanonicalName();

    /**
     * 创建图片纹理
     *
     * @return 图片纹理ID
     */
    public static int createBitmapTexture(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLError.checkError("glGenTextures"); // 检查纹理ID
        int textureId = texture[0]; // 获取创建的纹理ID
        if (textureId != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);//绑定纹理ID
            GLError.checkError("glBindTexture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLError.checkError("glActiveTexture");

            // 设置纹理过滤参数
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLError.checkError("glTexParameteri GL_TEXTURE_MIN_FILTER");
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLError.checkError("glTexParameteri GL_TEXTURE_MAG_FILTER");
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLError.checkError("glTexParameteri GL_TEXTURE_WRAP_S");
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLError.checkError("glTexParameteri GL_TEXTURE_WRAP_T");

            // Uploads the bitmap into level 0 of the bound texture, taking the format from the
            // bitmap, with border 0.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);//加载位图
            GLError.checkError("texImage2D");
            GLError.glLogI(TAG, "createBitmapTexture");
        } else {
            GLError.glLogW(TAG, "createTexture: gen textures error! " + GLES20.glGetError());
            return 0;
        }
        return textureId;
    }

    /**
     * 创建纹理
     *
     * @param minFilter 缩小过虑模式 GL_NEAREST:最临近点采样；GL_LINEAR:线性采样；
     * @param magFilter 放大过虑模式 GL_NEAREST:最临近点采样；GL_LINEAR:线性采样；
     * @param wrapS     S方向环绕模式 GL_CLAMP_TO_EDGE / GL_MIRRORED_REPEAT / GL_REPEAT
     * @param wrapT     T方向环绕模式 GL_CLAMP_TO_EDGE / GL_MIRRORED_REPEAT / GL_REPEAT
     */
    public static int create2DTexture(int minFilter, int magFilter, int wrapS, int wrapT) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLError.checkError("glGenTextures"); // 检查纹理ID
        int textureId = texture[0]; // 获取创建的纹理ID
        if (textureId != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLError.checkError("glBindTexture");

            // 设置纹理过滤参数
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
            GLError.checkError("glTexParameteri GL_TEXTURE_MIN_FILTER");
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
            GLError.checkError("glTexParameteri GL_TEXTURE_MAG_FILTER");
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, wrapS);
            GLError.checkError("glTexParameteri GL_TEXTURE_WRAP_S");
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_T, wrapT);
            GLError.checkError("glTexParameteri GL_TEXTURE_WRAP_T");

            GLError.glLogI(TAG, "create2DTexture");
        } else {
            GLError.glLogW(TAG, "createTexture: gen textures error! " + GLES20.glGetError());
            return 0;
        }
        return textureId;
    }
}
