/*
 * Draws a given GL texture as a quad into a viewport sized for an encoder surface, using a
 * pass-through shader. createEnv builds the program and a vertex buffer object. updateSurface
 * fixes the viewport size from the sensor orientation. onDrawFrame then draws one frame.
 * isAvailable becomes true only once createEnv has produced a program and updateSurface has run,
 * and drawing needs both.
 */
package org.pjsip.gles.texture;

import android.util.Size;

import org.pjsip.gles.ShaderUtils;

import static android.opengl.GLES20.*;
import static org.pjsip.gles.GLError.glLogV;
import static org.pjsip.gles.ShaderUtils.TEXTURE_DATA;

public class VideoEncodeTexture extends GLTexture {

    private static final String TAG = VideoEncodeTexture.class.getCanonicalName();

    /**
     * Viewport size read by onDrawFrame; it stays null until updateSurface runs.
     */
    private Size surfaceSize;
    private int vPositionLoc;
    private int fPositionLoc;
    private int uTextureSamplerLoc;

    /**
     * Buffer object id for the vertex and texture coordinates, created in createEnv.
     */
    private int vboId;
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 v_Position;//顶点位置\n" +
            "attribute vec2 f_Position;//纹理位置\n" +
            "varying vec2 v_texPosition;//纹理位置  与fragment_shader交互\n" +
            "void main() {\n" +
            "  v_texPosition = f_Position;\n" +
            "  gl_Position = v_Position;\n" +
            "}";

    private static final String FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require //申明使用扩展纹理\n" +
            "precision mediump float;//精度 为float\n" +
            "varying vec2 v_texPosition;//纹理位置  接收于vertex_shader\n" +
            "uniform sampler2D  uTextureSampler;\n" +
            "void main() {\n" +
            "  gl_FragColor=texture2D(uTextureSampler, v_texPosition);\n" +
            "}";

    public VideoEncodeTexture() {
        super(ShaderUtils.VERTEX_DATA, ShaderUtils.TEXTURE_DATA, 2);
    }

    @Override
    public void createEnv() {
        // A result of zero or less counts as failure. The locations and the buffer are then left
        // unset, and isAvailable stays false.
        program = ShaderUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (program > 0) {
            vPositionLoc = glGetAttribLocation(program, "v_Position");
            fPositionLoc = glGetAttribLocation(program, "f_Position");
            uTextureSamplerLoc = glGetUniformLocation(program, "uTextureSampler");

            // Sizes are in bytes, four per float in each coordinate array.
            vboId = createVertexBufferObj(
                    ShaderUtils.VERTEX_DATA.length * 4, vertexBuffer,
                    TEXTURE_DATA.length * 4, textureBuffer);
        }
    }

    /**
     * Orders the two sides so the long side follows the orientation: for 1 or 3 the width is the
     * larger side, otherwise the height is. For example, orientation 1 with 720x1280 gives
     * 1280x720, and orientation 0 with 1280x720 gives 720x1280. Equal sides give the same size in
     * either branch.
     */
    public void updateSurface(int sensorOrientation, int surfaceWidth, int surfaceHeight){
        // 1、3 为横屏旋转（90°、270°）
        if (sensorOrientation==1||sensorOrientation==3){
            if (surfaceWidth>surfaceHeight){
                surfaceSize = new Size(surfaceWidth,surfaceHeight);
            }else {
                surfaceSize = new Size(surfaceHeight,surfaceWidth);
            }
        }else {
            if (surfaceHeight>surfaceWidth){
                surfaceSize = new Size(surfaceWidth,surfaceHeight);
            }else {
                surfaceSize = new Size(surfaceHeight,surfaceWidth);
            }
        }
    }

    @Override
    public void onDrawFrame(int texId) {
        // Reads surfaceSize, so updateSurface must have run before the first frame.
        glViewport(0,0,surfaceSize.getWidth(),surfaceSize.getHeight());
        glLogV(TAG, "onDrawFrame");

        // 清屏
        glClearColor(0, 0, 0, 1.0f);
        // Clears to opaque black before each draw.
        glClear(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT);

        glUseProgram(program);
        glBindTexture(GL_TEXTURE_2D, texId);

        glEnableVertexAttribArray(vPositionLoc);
        glEnableVertexAttribArray(fPositionLoc);

        useVboSetVertex(vboId, vPositionLoc, fPositionLoc,
                coordsPerVertex, ShaderUtils.VERTEX_DATA.length * 4,
                vertexStride
        );
        //渲染
        glDrawArrays(GL_TRIANGLE_STRIP, 0, vertexCount);

        // Disabling the arrays and unbinding the texture undoes this draw's bindings, so later
        // drawing on the same context does not inherit them.
        glDisableVertexAttribArray(vPositionLoc);
        glDisableVertexAttribArray(fPositionLoc);
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    @Override
    public boolean isAvailable() {
        return program > 0&&surfaceSize!=null;
    }
}
