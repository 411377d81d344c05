/*
 * Draws video frames from an external OES texture that a SurfaceTexture fills, either on a flat
 * quad or, for video type 2, on a sphere of radius 99. init creates the texture, the shader and
 * the SurfaceTexture, and the owning player writes decoded frames into that SurfaceTexture.
 * onUpdate takes in the newest frame. updateTexture builds one texture-coordinate buffer for each
 * eye to match the stereo layout, and updateSize builds the sphere vertices for 360 video. onDraw
 * binds everything and draws triangle strips, choosing the coordinate buffer by eye.
 */
package in.bravebex.common.controls;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;

import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.HLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class PlayerDisplayControl extends Control {

    /**
     * Shader attribute and uniform locations; they stay -1 until init finds them.
     */
    private int positionLocation = -1;
    private int texCoordLocation = -1;
    private int textureLocation = -1;

    private int mvpLocation = -1;
    /**
     * -1 means no texture exists; onDraw and onUpdate skip all work in that state, and dismiss
     * sets it back to -1.
     */
    private int textureId = -1;

    /**
     * Coordinates for eye 1; textureBufferRight is used for every other eye value. They are the
     * same coordinates in mono mode.
     */
    private FloatBuffer textureBuffer = null;
    private FloatBuffer textureBufferRight = null;

    // 0: mono, 1: over/under, 2: side by side
    private int stereoMode = 0;

    private SurfaceTexture surfaceTexture = null;
    // 2 is the 360-degree (sphere) video type
    private int videoType = 0;

    /**
     * The sphere is split into 48 latitude rows of 48 columns, each row drawn as one strip of 96
     * vertices.
     */
    private int gridColumns = 48;
    private int gridRows = 48;
    private float radius = 99f;

    @Override
    public void init() {
        super.init();

        // The texture must exist before the SurfaceTexture that is created from its id at the end
        // of init.
        createTexture();

        String vertex =
                "uniform mat4 u_MVP;\n" +
                        "attribute vec4 a_Position;\n" +
                        "attribute vec2 a_Texture;\n" +
                        "varying vec2 texCoord;\n" +
                        "void main() {\n" +
                        "    texCoord = a_Texture;\n" +
                        "    gl_Position = u_MVP * a_Position;\n" +
                        "}";

        String fragment =
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "uniform samplerExternalOES v_Texture;\n" +
                        "varying vec2 texCoord;\n" +
                        "void main() {\n" +
                        "    gl_FragColor = texture2D(v_Texture, texCoord);\n" +
                        "}";

        initShader(vertex, fragment);

        positionLocation = GLES20.glGetAttribLocation(shaderId, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(shaderId, "a_Texture");
        textureLocation = GLES20.glGetUniformLocation(shaderId, "v_Texture");
        mvpLocation = GLES20.glGetUniformLocation(shaderId, "u_MVP");

        // This must follow createTexture, since it wraps the texture id.
        surfaceTexture = new SurfaceTexture(textureId);
    }

    @Override
    public void updateTexture() {
        // For 360 video each column adds two coordinates to the row's strip, (u, v top) and (u, v
        // bottom), which matches buildSphere's two vertices per column. u runs from 0 to 1 across
        // the columns, e.g. column 47 of 48 gives 1. Only over/under (mode 1) is split into
        // halves; any other mode maps the full frame to both eyes.
        if (videoType == 2) {
            float theta1,theta2,theta3;
            int i, j;
            // Sized with some slack: (48*2+3)*48*2 = 9504 floats, while the strips use 48*48*4 =
            // 9216.
            int bufsize = (gridColumns*2+3)*gridRows*2;
            float[] array = new float[bufsize];
            float[] array2 = null;
            if (stereoMode == 1) array2 = new float[bufsize];
            int tvaddptr, rowStart = 0;

            for (j=0;j<gridRows;j++) {
                tvaddptr = rowStart;
                for (i=0;i<gridColumns;i++) {
                    theta1 = i * (1/(float)(gridColumns - 1));
                    theta2 = (float)(j + 0) / (float)(gridRows);
                    theta3 = (float)(j + 1) / (float)(gridRows);

                    // Over/under gives both eyes v halved into 0 to 0.5; the second array is then
                    // moved down by 0.5 into the other half of the frame.
                    if (stereoMode == 1) {

                        array[tvaddptr + 0] = theta1;
                        array2[tvaddptr + 0] = theta1;
                        array[tvaddptr + 1] = theta2 / 2f;
                        array2[tvaddptr + 1] = theta2 / 2f;
                        array[tvaddptr + 2] = theta1;
                        array2[tvaddptr + 2] = theta1;
                        array[tvaddptr + 3] = theta3 / 2f;
                        array2[tvaddptr + 3] = theta3 / 2f;

                        array2[tvaddptr+1] += 0.5f;
                        array2[tvaddptr+3] += 0.5f;
                    } else {
                        array[tvaddptr + 0] = theta1;
                        array[tvaddptr + 1] = theta2;
                        array[tvaddptr + 2] = theta1;
                        array[tvaddptr + 3] = theta3;
                    }

                    tvaddptr += 4;
                }

                // repeat the row's first coordinate after its last one
                if (tvaddptr < array.length) {
                    array[tvaddptr + 0] = array[rowStart + 0];
                    array[tvaddptr + 1] = array[rowStart + 1];
                }

                if (array2 != null && tvaddptr < array2.length) {
                    array2[tvaddptr + 0] = array2[rowStart + 0];
                    array2[tvaddptr + 1] = array2[rowStart + 1];
                }

                // the next row starts right after this row's strip
                rowStart = tvaddptr;

            }

            textureBuffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

            textureBuffer.put(array);
            textureBuffer.position(0);


            textureBufferRight = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Without a second array both eyes share the same coordinates.
            textureBufferRight.put(array2==null?array:array2);
            textureBufferRight.position(0);
        } else {
            // A flat quad has 4 vertices of 2 floats each, at 4 bytes per float.
            textureBuffer = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            textureBufferRight = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();


            switch (stereoMode) {
                // Over/under: eye 1 samples the top half of v and the other eye the bottom half.
                // Vertex order (0,0),(1,0),(0,1),(1,1) follows the triangle-strip order of the
                // quad.
                case 1: {

                    float[] array = new float[] {
                            0, 0,
                            1, 0,
                            0, 0.5f,
                            1, 0.5f};

                    textureBuffer.put(array);
                    array = new float[] {
                            0, 0.5f,
                            1, 0.5f,
                            0, 1,
                            1, 1};
                    textureBufferRight.put(array);
                    break;
                }
                // Side by side: each eye takes half of the u range across the full height.
                case 2: {
                    float[] array = new float[] {
                            0, 0,
                            0.5f, 0,
                            0, 1,
                            0.5f, 1};
                    textureBuffer.put(array);
                    array = new float[] {
                            0.5f, 0,
                            1, 0,
                            0.5f, 1,
                            1, 1};
                    textureBufferRight.put(array);

                    break;
                }
                case 0: {
                    float[] array = new float[] {
                            0, 0,
                            1, 0,
                            0, 1,
                            1, 1};
                    textureBuffer.put(array);
                    textureBufferRight.put(array);
                }
            }
            // Rewinds the buffers so GL reads from the first coordinate.
            textureBuffer.position(0);
            textureBufferRight.position(0);
        }
    }

    private void createTexture() {
        textureId = GLUtils.createTexture();
        // Filtering and wrap are set on the external OES target, which is the target this shader
        // samples with samplerExternalOES.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

        // On this manufacturer's devices any queued GL error codes are drained and logged here, so
        // they do not show up in later error checks.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            int err;
            while ((err = GLES20.glGetError()) != 0) {
                HLog.debug("samsung", "implementation defect glError " + err);
            }
        }
    }

    /**
     * Longitude goes from -π to -3π, a full turn in the negative direction, across the 48 columns,
     * and latitude goes from -π/2 to π/2 across the rows. Each column gives one vertex on the
     * row's lower edge and one on its upper edge, (r·cos lat·cos lon, r·sin lat, r·cos lat·sin
     * lon), so the vertex order matches updateTexture's coordinates.
     */
    public void buildSphere() {
        // Sized with slack: (96+3)*48*3 = 14256 floats, while 48*48*6 = 13824 are written.
        float[] array = new float[(gridColumns * 2 + 3) * gridRows * 3];

        float theta1,theta2,theta3;
        int i, j;

        int tvaddptr = 0;
        for (j=0;j<gridRows;j++) {
            theta2 = (float)(Math.PI * ((float)(j + 0) * (1.0 / (float)(gridRows)) - 0.5f));
            theta3 = (float)(Math.PI * ((float)(j + 1) * (1.0 / (float)(gridRows)) - 0.5f));


            float c2 = (float) Math.cos(theta2);
            float s2 = (float) Math.sin(theta2);
            float c3 = (float) Math.cos(theta3);
            float s3 = (float) Math.sin(theta3);


            for (i = 0; i < gridColumns; i++) {
                theta1 = -3.1415927f + -6.2831855f * i * (1.0f / (float) (gridColumns - 1));

                float c1 = (float) Math.cos(theta1);
                float s1 = (float) Math.sin(theta1);

                array[tvaddptr + 0] = (radius * c2 * c1);
                array[tvaddptr + 1] = (radius * s2);
                array[tvaddptr + 2] = (radius * c2 * s1);
                array[tvaddptr + 3] = (radius * c3 * c1);
                array[tvaddptr + 4] = (radius * s3);
                array[tvaddptr + 5] = (radius * c3 * s1);
                tvaddptr += 6;
            }

        }

        verticesBuffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        verticesBuffer.put(array);
        verticesBuffer.position(0);
    }

    @Override
    public void updateSize() {
        // 360 video draws the sphere without indices, using glDrawArrays in onDraw, so any index
        // data is cleared.
        if (videoType == 2) {
            buildSphere();
            setIndices(null);
            setIndicesCount(0);
        } else {
            super.updateSize();
        }
    }
    @Override
    public void dismiss() {
        // Frees the GL texture, then the SurfaceTexture that feeds it.
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        textureId = -1;
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        super.dismiss();
    }

    @Override
    public void onDraw(float[] modelView, float[] camera, float[] projection, int eye) {
        super.onDraw(modelView, camera, projection, eye);

        if (textureId != -1 && isVisible() && shaderId != -1) {
            calcModelViewProjection(modelView, projection, eye);

            // The sphere is drawn without the visibility test that a flat quad must pass.
            if (videoType == 2 || getVisibilityTestResult(eye) != 0) {

                GLES20.glUseProgram(shaderId);
                GLES20.glEnableVertexAttribArray(positionLocation);

                // A stride of 8 bytes is two floats per coordinate. Eye 1 reads the left/top
                // buffer and any other eye reads the right one.
                GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, eye == 1 ? textureBuffer : textureBufferRight);
                GLES20.glEnableVertexAttribArray(texCoordLocation);

                // A stride of 0 means tightly packed xyz positions, whether from the sphere or the
                // inherited quad.
                GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);

                GLES20.glUniformMatrix4fv(mvpLocation, 1, false, modelViewProjection, 0);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

                // Points the sampler at texture unit 0, where the video texture was just bound.
                GLES20.glUniform1i(textureLocation, 0);

                if (videoType == 2) {
                    // Draws one strip per latitude row; row i starts at vertex i*96, which matches
                    // the order in which buildSphere writes the rows.
                    int columnVertexCount = gridColumns * 2;
                    for (int i = 0; i < gridRows; i++) {
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, i * columnVertexCount, columnVertexCount);
                    }
                } else {
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                }

                GLES20.glDisableVertexAttribArray(texCoordLocation);
            }
        }
    }

    @Override
    public void onUpdate(long timeDelta) {
        // New frames are taken only while the display is visible and its alpha is at least 0.01;
        // otherwise the texture keeps its last frame.
        if (textureId != -1 && isVisible() && !(getAlpha() < 0.01f)) {
            if (surfaceTexture != null) surfaceTexture.updateTexImage();
            super.onUpdate(timeDelta);
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Rebuilds texture coordinates only when the mode changes.
     */
    public void setStereoMode(int mode) {
        if (this.stereoMode != mode) {
            this.stereoMode = mode;
            invalidateTexture();
        }
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
        // -1 matches no real mode, so the next setStereoMode call always invalidates the texture.
        stereoMode = -1;
    }

    /**
     * Geometry is drawn with glDrawArrays, so no index buffer is supplied.
     */
    @Override
    public char[] getIndices() {
        return null;
    }

    @Override
    public int getIndicesCount() {
        return 0;
    }

}
