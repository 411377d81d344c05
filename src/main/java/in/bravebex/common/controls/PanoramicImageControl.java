/*
 * Draws an image on a vertical strip bent into part of a cylinder around the vertical axis, up to
 * a full circle. The image comes from a SharedTexture or from an ImageProvider read on a
 * background thread. That thread also scores the image with a panoramic check, and the score is
 * only logged. onDraw uploads the bitmap on the GL thread. updateGeometry turns the control's
 * aspect ratio, arcHeight and radius into an arc angle, a segment count and the vertex and texture
 * buffers. It runs from init and on each size change.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.opengl.PanoramicPhotoRecognizer;
import in.bravebex.common.utils.HLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PanoramicImageControl extends Control {
    private static final String TAG = PanoramicImageControl.class.getSimpleName();
    private int positionLocation = -1;
    private int alphaLocation = -1;
    private int texCoordLocation = -1;
    private int textureLocation = -1;
    private int mvpLocation = -1;
    private int textureId = -1;
    @Nullable
    private SharedTexture sharedTexture = null;

    /**
     * Cylinder radius in model units. The arc angle is the arc length divided by this, and a
     * change takes effect at the next updateGeometry.
     */
    private float radius = 50;
    /**
     * Height of the strip. The arc length is this times the control's width/height ratio.
     */
    private float arcHeight = 40;
    /**
     * Number of vertex columns along the arc, at least 10. onDraw draws segments*2 vertices.
     */
    private int segments = 15;

    /**
     * Angle covered by the strip in radians, capped at 2π and recomputed by updateGeometry.
     */
    private double arcAngle = Math.PI;

    @Nullable
    private ImageProvider imageProvider = null;
    @Nullable
    private volatile Bitmap bitmap = null;
    private boolean textureLoaded = false;
    /**
     * Set when a background read starts, so no second read starts. The failure path clears it so
     * that a later frame can retry.
     */
    private volatile boolean loading = false;

    public void setRadius(final float value) {
        radius = value;
    }

    public void setArcHeight(final float value) {
        arcHeight = value;
    }

    /**
     * Reads the provider on a new thread and scores the image with PanoramicPhotoRecognizer at
     * 0.1. It logs whether the score reaches PANORAMIC_THRESHOLD, then publishes the bitmap
     * through the volatile field for onDraw to upload.
     */
    protected void recognizePanoramic() {
        if (imageProvider == null || loading) return;
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap temp = imageProvider.getImage();

                    float k = PanoramicPhotoRecognizer.recognize(temp, 0.1f);

                    HLog.debug("recognize", "k: " + k + " it is " + (k >= PanoramicPhotoRecognizer.PANORAMIC_THRESHOLD ? "panoramic" : "not panoramic"));

                    // Once bitmap is non-null, onDraw uploads it instead of calling this method
                    // again.
                    bitmap = temp;
                    imageProvider = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    loading = false;
                }
            }
        }).start();
    }


    @Override
    public void init() {
        super.init();

        recognizePanoramic();

        final String vertexShaderCode =
                "uniform mat4 u_MVP;\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec2 a_Texture;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "    texCoord = a_Texture;\n" +
                "    gl_Position = u_MVP * a_Position;\n" +
                "}";

        final String fragmentShaderCode =
                "precision mediump float;\n"+
                "uniform float u_Alpha;\n" +
                "uniform sampler2D v_Texture;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "   vec4 color = texture2D(v_Texture, texCoord);\n" +
                "   gl_FragColor = vec4(color.rgb, u_Alpha*color.a);\n" +
                "}";


        initShader(vertexShaderCode, fragmentShaderCode);

        positionLocation = GLES20.glGetAttribLocation(shaderId, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(shaderId, "a_Texture");
        textureLocation = GLES20.glGetUniformLocation(shaderId, "v_Texture");
        mvpLocation = GLES20.glGetUniformLocation(shaderId, "u_MVP");
        alphaLocation = GLES20.glGetUniformLocation(shaderId, "u_Alpha");

        // Builds the mesh from the current size once the shader exists. updateSize rebuilds it
        // later.
        updateGeometry(true);
    }

    /**
     * No index data is provided; onDraw draws the strip with glDrawArrays.
     */
    @Override
    public char[] getIndices() {
        return null;
    }

    @Override
    public int getIndicesCount() {
        return 0;
    }

    /**
     * Does nothing, because updateGeometry fills textureBuffer itself.
     */
    @Override
    public void updateTexture() {

    }


    /**
     * For width 4, height 2, arcHeight 40 and radius 50, the arc length is 40*2 = 80 and the angle
     * is 80/50 = 1.6 rad. The extents are written back as width (arc length) and height
     * (arcHeight). Writing them back keeps the original ratio, so a later call yields the same
     * shape.
     */
    public void updateGeometry(boolean hasTextuure) {

        final float width = getWidth();
        final float height = getHeight();

        final float aspect = width / height;

        float ww = arcHeight;
        float hh = arcHeight * aspect;

        arcAngle = computeArc(hh);

        // For example, an arc length of 400 on radius 50 gives 8 rad. Both extents then scale by
        // 2π/8 ≈ 0.785, so the strip closes into one full circle with its ratio kept.
        if (arcAngle > 2d * Math.PI) {
            final float scale = (float) (2d * Math.PI / arcAngle);
            arcAngle = 2d * Math.PI;
            ww = ww * scale;
            hh = hh * scale;
        }

        setWidth(hh);
        setHeight(ww);

        final float y = ww / 2f;

        // About 30 segments per π radians, rounded, with a floor of 10. So 1.6 rad gives
        // (int)(15.28 + 0.5) = 15, a full circle gives 60, and 0.5 rad gives 10.
        segments = Math.max(10, (int) (0.5d + ((arcAngle * 30.0) / Math.PI)));

        float[] vertices = new float[segments * (3 * 2)];// 2 vertices a 3 floats

        float[] textureCoordinates = hasTextuure ?new float[segments * (2 * 2)] /* 2 vertices a 2 floats */ : null;

        float tx = 1f;
        final float ty = 0f;

        // Starting at (π - angle)/2 centres the arc on π/2, the +z axis. An angle of π therefore
        // runs from 0 to π.
        double angle = (Math.PI - arcAngle) / 2d;
        float px, pz;
        // Steps of angle/(segments - 1) make the last column land exactly at the far end of the
        // arc.
        double angleInc = arcAngle / (segments - 1.0);

        for (int s = 0; s < segments; s++) {

            px = (float) (radius * Math.cos(angle));
            pz = (float) (radius * Math.sin(angle));

            // Each column adds a bottom vertex and then a top vertex. That order lets the triangle
            // strip form two triangles between neighbouring columns.
            vertices[6 * s]   = px;
            vertices[6 * s + 1] = -y;
            vertices[6 * s + 2] = pz;

            vertices[6 * s + 3] = px;
            vertices[6 * s + 4] = y;
            vertices[6 * s + 5] = pz;

            if (hasTextuure) {
                // u falls from 1 at the first column to 0 at the last as the angle grows. v is 0
                // at the bottom vertex and 1 at the top.
                textureCoordinates[4 * s] = tx - (s / (float) (segments - 1.0));
                textureCoordinates[4 * s + 1] = ty;
                textureCoordinates[4 * s + 2] = tx - (s / (float) (segments - 1.0));
                textureCoordinates[4 * s + 3] = ty + 1f;
            }
            angle = angle + angleInc;
        }

        if (hasTextuure) {
            // Direct buffers in native byte order, at 4 bytes per float, as GL reads client-side
            // arrays.
            textureBuffer = ByteBuffer.allocateDirect(textureCoordinates.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            textureBuffer.put(textureCoordinates);
            textureBuffer.position(0);
        }

        verticesBuffer = ByteBuffer.allocateDirect(vertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        verticesBuffer.put(vertices);
        verticesBuffer.position(0);
    }


    /**
     * Returns the angle in radians for an arc of length arcLen on the current radius; for example
     * 80/50 gives 1.6.
     */
    private double computeArc(float arcLen) {
        //s = r * theta
        return arcLen / radius;
    }


    @Override
    public void updateSize() {
        // Rebuilds the vertex and texture buffers for the new size.
        updateGeometry(true);
    }



    @Override
    public void dismiss() {
        sharedTexture = null;

        if (textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }

        super.dismiss();
    }

    @Override
    public void onDraw(float[] view, float[] camera, float[] parentModel, int parentChangeFlag) {
        super.onDraw(view, camera, parentModel, parentChangeFlag);

        int textureIdToUse = -1;
        // A shared texture takes priority, and its id is fetched every frame. Otherwise the
        // provider bitmap is uploaded once it arrives.
        if (sharedTexture != null) {
            textureIdToUse = sharedTexture.loadTexture();
            textureLoaded = textureIdToUse != -1;
        } else if (!textureLoaded) {
            if (bitmap == null){
                recognizePanoramic();
                return;
            } else {
                try {
                    uploadBitmap(bitmap);
                    bitmap.recycle();
                    bitmap = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    HLog.error(TAG, ex.toString());
                }
            }
            textureIdToUse = textureId;
        } else {
            textureIdToUse = textureId;
        }

        // The texture path above runs before this visibility check, so the upload happens even
        // while the control is hidden.
        if (!isVisible() || getAlpha() < 0.01f || shaderId == -1 || textureIdToUse == -1) return;

        calcModelViewProjection(view, parentModel, parentChangeFlag);

        GLES20.glUseProgram(shaderId);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        // A stride of 0 means tightly packed data: 2 floats per texture coordinate and 3 per
        // position.
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);

        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, modelViewProjection, 0);

        GLES20.glUniform1f(alphaLocation, getAlpha());

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIdToUse);
        GLES20.glUniform1i(textureLocation, 0);

        // There are two vertices per column, so 15 segments draw 30 vertices, which form 28
        // triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, segments * 2);

        GLES20.glDisableVertexAttribArray(texCoordLocation);
    }

    /**
     * Must run on the GL thread. textureId is set only for a live bitmap and otherwise keeps its
     * value.
     */
    public void uploadBitmap(final Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            textureId = GLUtils.loadTexture(bitmap);
            textureLoaded = true;
        }
    }

    public void setSharedTexture(@NonNull final SharedTexture sharedTexture) {
        this.sharedTexture = sharedTexture;
    }
}
