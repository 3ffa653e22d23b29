/*
 * Loads shader source from raw resources or assets, compiles and links it into a GL program, and
 * builds direct float buffers for vertex data. Each createProgram overload reads the two sources
 * and then uses the String version, which returns 0 on any failure. GL calls here need a current
 * GL context on the calling thread.
 */
package org.pjsip.gles;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 工具类
 */
public final class ShaderUtils {
    private static final String TAG = ShaderUtils.class.getCanonicalName();

    /**
     * Full-screen quad corners in clip space, in the order bottom-left, bottom-right, top-left,
     * top-right.
     */
    public static final float[] VERTEX_DATA = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };

    /**
     * Pairs each corner above with a texture coordinate flipped in v, so vertex (-1,-1) samples
     * (0,1).
     */
    public static final float[] TEXTURE_DATA = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };

    /**
     * Pairs each corner one to one without a flip, so vertex (-1,-1) samples (0,0).
     */
    public static final float[] FBO_TEXTURE_DATA = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };

    /**
     * 创建渲染程序
     */
    public static int createProgram(Context context, int vertId, int fragId) {
        return createProgram(readRawTxt(context, vertId), readRawTxt(context, fragId));
    }

    //读取res.raw下的文件内容
    private static String readRawTxt(Context context, int srcId) {
        InputStream inputStream = context.getResources().openRawResource(srcId);
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuffer sb = new StringBuffer();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 创建渲染程序
     */
    public static int createProgram(Resources res, String vertId, String fragId) {
        return createProgram(loadFromAssetsFile(vertId, res), loadFromAssetsFile(fragId, res));
    }

    //读取文件内容
    public static String loadFromAssetsFile(String fileName, Resources res) {
        StringBuilder result = new StringBuilder();
        try {
            InputStream is = res.getAssets().open(fileName);
            int ch;
            byte[] buffer = new byte[1024];
            while (-1 != (ch = is.read(buffer))) {
                result.append(new String(buffer, 0, ch));
            }
        } catch (Exception e) {
            return null;
        }
        return result.toString().replaceAll("\\r\\n", "\n");
    }

    /**
     * 创建program
     */
    public static int createProgram(String vertexCode, String fragCode) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexCode);
        if (vertexShader == 0) {
            return 0;
        }

        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragCode);
        if (fragmentShader == 0) {
            return 0;
        }

        int programHandle = GLES20.glCreateProgram();

        if (programHandle != 0) {
            GLES20.glAttachShader(programHandle, vertexShader);
            GLES20.glAttachShader(programHandle, fragmentShader);
            GLES20.glLinkProgram(programHandle);
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // On link failure, the info log is written, the program is deleted and 0 is returned.
            if (linkStatus[0] != GLES20.GL_TRUE) { // 若链接失败则报错并删除程序
                Log.e(TAG, "Could not link program:" + GLES20.glGetProgramInfoLog(programHandle));
                GLES20.glDeleteProgram(programHandle);
                programHandle = 0;
            }
        } else {
            GLError.glLogW(TAG, "createProgram : create program error!");
        }
        return programHandle;
    }

    /**
     * 加载shader
     */
    public static int loadShader(int type, String shaderCode) {
        final int shaderHandle = GLES20.glCreateShader(type); // 创建shader

        if (shaderHandle != 0) {
            GLES20.glShaderSource(shaderHandle, shaderCode);
            GLES20.glCompileShader(shaderHandle);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) { // 若编译失败则显示错误日志并删除此shader
                Log.e(TAG, "Could not compile shader " + type + ":\n" + GLES20.glGetShaderInfoLog(shaderHandle));
                GLES20.glDeleteShader(shaderHandle);
                return 0;
            }
        } else {
            GLError.glLogI(TAG, "Shader Create Error : type=" + type + ", error: " + GLES20.glGetError() + ", sourceCode:\n" + shaderCode);
        }

        return shaderHandle;
    }

    /**
     * 获取图形的顶点缓冲数据
     */
    public static FloatBuffer createBuffer(float[] vertexData) {
        FloatBuffer vertexBuffer;
        // a float has 4 bytes so we allocate for each coordinate 4 bytes
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertexData.length * 4);
        vertexByteBuffer.order(ByteOrder.nativeOrder());

        // allocates the memory from the byte buffer
        vertexBuffer = vertexByteBuffer.asFloatBuffer();

        // fill the vertexBuffer with the vertices
        vertexBuffer.put(vertexData);

        // set the cursor position to the beginning of the buffer
        vertexBuffer.position(0);
        return vertexBuffer;
    }
}
