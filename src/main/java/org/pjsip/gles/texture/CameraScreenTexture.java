package org.pjsip.gles.texture;

import org.pjsip.gles.ShaderUtils;

import static android.opengl.GLES20.*;

/**
 * 把 FBO 的 2D 纹理画到预览窗口
 */
public class CameraScreenTexture extends GLTexture {
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 v_Position;\n" +
            "attribute vec2 f_Position;\n" +
            "varying vec2 v_texPosition;\n" +
            "void main() {\n" +
            "  v_texPosition = f_Position;\n" +
            "  gl_Position = v_Position;\n" +
            "}";
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 v_texPosition;\n" +
            "uniform sampler2D uTextureSampler;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(uTextureSampler, v_texPosition);\n" +
            "}";

    private int vPositionLoc;
    private int fPositionLoc;
    private int vboId;
    private int width;
    private int height;

    public CameraScreenTexture() {
        // Two floats per vertex, so vertexCount is VERTEX_DATA.length / 2 and vertexStride is 8
        // bytes.
        super(ShaderUtils.VERTEX_DATA, ShaderUtils.TEXTURE_DATA, 2);
    }

    @Override
    public void createEnv() {
        program = ShaderUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (program > 0) {
            vPositionLoc = glGetAttribLocation(program, "v_Position");
            fPositionLoc = glGetAttribLocation(program, "f_Position");
            // One VBO holds the position floats first and the texture coordinates after them.
            // Sizes are float counts times 4 bytes. If linking fails, no VBO is created.
            vboId = createVertexBufferObj(ShaderUtils.VERTEX_DATA.length * 4, vertexBuffer,
                    ShaderUtils.TEXTURE_DATA.length * 4, textureBuffer);
        }
    }

    public void updateSurface(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void onDrawFrame(int texId) {
        // Width and height come from updateSurface and stay 0 until it is called, so isAvailable
        // must be checked before drawing.
        glViewport(0, 0, width, height);
        glClearColor(0, 0, 0, 1.0f);
        glClear(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT);
        glUseProgram(program);
        glBindTexture(GL_TEXTURE_2D, texId);
        glEnableVertexAttribArray(vPositionLoc);
        glEnableVertexAttribArray(fPositionLoc);
        // The texture coordinates start at the byte size of the position block, the same offset
        // used when the VBO was filled.
        useVboSetVertex(vboId, vPositionLoc, fPositionLoc, coordsPerVertex,
                ShaderUtils.VERTEX_DATA.length * 4, vertexStride);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, vertexCount);
        glDisableVertexAttribArray(vPositionLoc);
        glDisableVertexAttribArray(fPositionLoc);
        // Unbinding leaves no texture bound for later draws on this context.
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    @Override
    public boolean isAvailable() {
        // Drawing needs a linked program and a nonzero surface size.
        return program > 0 && width > 0 && height > 0;
    }
}
