package org.pjsip.gles.texture;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.Matrix;
import android.util.Size;
import android.view.Surface;

import org.pjsip.gles.ShaderUtils;
import org.pjsip.gles.TextureUtils;

import static android.opengl.GLES20.*;

/**
 * 摄像头 OES 纹理经旋转矩阵画入 FBO 的 2D 纹理；创建时生成摄像头用的 SurfaceTexture 并通知监听者
 */
public class CameraFboTexture extends GLTexture {
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 v_Position;\n" +
            "attribute vec2 f_Position;\n" +
            "uniform mat4 uMatrix;\n" +
            "varying vec2 v_texPosition;\n" +
            "void main() {\n" +
            "  v_texPosition = f_Position;\n" +
            "  gl_Position = uMatrix * v_Position;\n" +
            "}";
    private static final String FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 v_texPosition;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, v_texPosition);\n" +
            "}";

    public interface OnSurfaceRenderListener {
        void onOesSurfaceCreated(SurfaceTexture surfaceTexture);
    }

    private final float[] matrix = new float[16];
    private OnSurfaceRenderListener renderListener;
    private SurfaceTexture.OnFrameAvailableListener frameAvailableListener;
    private SurfaceTexture surfaceTexture;
    private Size previewSize;
    private int width;
    private int height;
    private int oesTextureId;
    private int fboId;
    private int fboTextureId;
    private int vboId;
    private int vPositionLoc;
    private int fPositionLoc;
    private int uMatrixLoc;

    public CameraFboTexture(int displayRotation, Size previewSize) {
        super(ShaderUtils.VERTEX_DATA, ShaderUtils.FBO_TEXTURE_DATA, 2);
        this.previewSize = previewSize;
        setFboSize(displayRotation, previewSize.getWidth(), previewSize.getHeight());
        Matrix.setIdentityM(matrix, 0);
    }

    private void setFboSize(int rotation, int w, int h) {
        boolean landscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        width = landscape ? Math.max(w, h) : Math.min(w, h);
        height = landscape ? Math.min(w, h) : Math.max(w, h);
    }

    public void setOnSurfaceRenderListener(OnSurfaceRenderListener listener) {
        this.renderListener = listener;
    }

    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        this.frameAvailableListener = listener;
    }

    @Override
    public void createEnv() {
        program = ShaderUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (program <= 0) {
            return;
        }
        vPositionLoc = glGetAttribLocation(program, "v_Position");
        fPositionLoc = glGetAttribLocation(program, "f_Position");
        uMatrixLoc = glGetUniformLocation(program, "uMatrix");
        vboId = createVertexBufferObj(ShaderUtils.VERTEX_DATA.length * 4, vertexBuffer,
                ShaderUtils.FBO_TEXTURE_DATA.length * 4, textureBuffer);

        int[] ids = new int[1];
        glGenTextures(1, ids, 0);
        oesTextureId = ids[0];
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        glGenFramebuffers(1, ids, 0);
        fboId = ids[0];
        fboTextureId = TextureUtils.create2DTexture(GL_LINEAR, GL_LINEAR, GL_CLAMP_TO_EDGE, GL_CLAMP_TO_EDGE);
        allocFboTexture();

        surfaceTexture = new SurfaceTexture(oesTextureId);
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        if (frameAvailableListener != null) {
            surfaceTexture.setOnFrameAvailableListener(frameAvailableListener);
        }
        if (renderListener != null) {
            renderListener.onOesSurfaceCreated(surfaceTexture);
        }
    }

    private void allocFboTexture() {
        if (fboTextureId == 0) {
            return;
        }
        glBindTexture(GL_TEXTURE_2D, fboTextureId);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        glBindFramebuffer(GL_FRAMEBUFFER, fboId);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, fboTextureId, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    public void onDrawFrame() {
        onDrawFrame(oesTextureId);
    }

    @Override
    public void onDrawFrame(int texId) {
        if (!isAvailable()) {
            return;
        }
        glBindFramebuffer(GL_FRAMEBUFFER, fboId);
        glViewport(0, 0, width, height);
        glClearColor(0, 0, 0, 1.0f);
        glClear(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT);
        glUseProgram(program);
        glUniformMatrix4fv(uMatrixLoc, 1, false, matrix, 0);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        glEnableVertexAttribArray(vPositionLoc);
        glEnableVertexAttribArray(fPositionLoc);
        useVboSetVertex(vboId, vPositionLoc, fPositionLoc, coordsPerVertex,
                ShaderUtils.VERTEX_DATA.length * 4, vertexStride);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, vertexCount);
        glDisableVertexAttribArray(vPositionLoc);
        glDisableVertexAttribArray(fPositionLoc);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    @Override
    public boolean isAvailable() {
        return program > 0 && fboTextureId != 0;
    }

    /**
     * 尚未创建时为 0
     */
    public int getFboTextureId() {
        return fboTextureId;
    }

    public void updateSurface(int rotation, int w, int h) {
        previewSize = new Size(w, h);
        setFboSize(rotation, w, h);
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(w, h);
        }
        allocFboTexture();
    }

    public void resetMatrix() {
        Matrix.setIdentityM(matrix, 0);
    }

    public void setAngle(int angle, float x, float y, float z) {
        Matrix.rotateM(matrix, 0, angle, x, y, z);
    }
}
