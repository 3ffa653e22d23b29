/*
 * Base for drawing a textured quad with OpenGL ES 2.0. The constructor turns the vertex and
 * texture coordinate arrays into float buffers and works out the stride and vertex count.
 * Subclasses build their shader program in createEnv, report readiness through isAvailable and
 * draw a given texture id in onDrawFrame. The two helpers pack both arrays into one vertex buffer
 * object and then point the attributes into it.
 */
package org.pjsip.gles.texture;

import org.pjsip.gles.ShaderUtils;

import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

/**
 * 全屏四边形纹理绘制的基类：顶点/纹理坐标缓冲与 VBO
 */
public abstract class GLTexture {
    protected int program;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureBuffer;
    protected int coordsPerVertex;
    protected int vertexStride;
    protected int vertexCount;

    public GLTexture(float[] vertex, float[] texture, int coordsPerVertex) {
        this.vertexBuffer = ShaderUtils.createBuffer(vertex);
        this.textureBuffer = ShaderUtils.createBuffer(texture);
        this.coordsPerVertex = coordsPerVertex;
        // Stride is in bytes, four per float, so 2 coordinates per vertex give 8 bytes.
        this.vertexStride = coordsPerVertex * 4;
        // An 8-float vertex array with 2 coordinates per vertex gives 4 vertices.
        this.vertexCount = vertex.length / coordsPerVertex;
    }

    /**
     * 顶点数据在前（vSize 字节），纹理坐标在后（tSize 字节），返回 VBO id
     */
    protected int createVertexBufferObj(int vSize, FloatBuffer v, int tSize, FloatBuffer t) {
        int[] vbos = new int[1];
        glGenBuffers(1, vbos, 0);
        glBindBuffer(GL_ARRAY_BUFFER, vbos[0]);
        // Allocates room for both blocks with no data, so the two sub-uploads below fill it;
        // texture coordinates start at byte vSize.
        glBufferData(GL_ARRAY_BUFFER, vSize + tSize, null, GL_STATIC_DRAW);
        glBufferSubData(GL_ARRAY_BUFFER, 0, vSize, v);
        glBufferSubData(GL_ARRAY_BUFFER, vSize, tSize, t);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        return vbos[0];
    }

    protected void useVboSetVertex(int vbo, int posLoc, int texLoc, int coordsPerVertex, int texOffset, int stride) {
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glVertexAttribPointer(posLoc, coordsPerVertex, GL_FLOAT, false, stride, 0);
        // Reads texture coordinates from byte texOffset of the same buffer. Each pointer keeps the
        // buffer bound when it is set, so unbinding afterwards does not detach it.
        glVertexAttribPointer(texLoc, coordsPerVertex, GL_FLOAT, false, stride, texOffset);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    public int getProgram() {
        return program;
    }

    public abstract void createEnv();

    public abstract void onDrawFrame(int texId);

    public abstract boolean isAvailable();
}
