/*
 * Draws a bitmap as a textured quad with OpenGL ES 2.0, faded by the control's alpha. The image
 * comes from a SharedTexture, which is asked for a texture id on each frame, or else from an
 * ImageProvider read on a background thread. The decoded bitmap passes to the draw thread through
 * a volatile field, is uploaded there into a texture this control deletes on dismiss, and is then
 * recycled. init must run on the GL thread before drawing, because it builds the shader and looks
 * up the attribute and uniform locations.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.HLog;

public class ImageControl extends Control {
    private int positionLocation = -1;
    private int alphaLocation = -1;
    private int texCoordLocation = -1;
    private int textureLocation = -1;
    private int mvpLocation = -1;
    /**
     * A value of -1 means no texture exists. Only uploadBitmap replaces it, and it deletes the
     * previous texture first.
     */
    private int textureId = -1;
    @Nullable
    private SharedTexture sharedTexture = null;
    @Nullable
    private ImageProvider imageProvider = null;
    @Nullable
    private volatile Bitmap bitmap = null;
    /**
     * setImageProvider clears this so that onDraw takes the provider path again. It becomes true
     * once a bitmap is uploaded or the shared texture returns an id.
     */
    private volatile boolean textureLoaded = false;
    /**
     * Guarded by this object's lock. It is true while a background read runs, so the per-frame
     * calls from onDraw start at most one thread.
     */
    private boolean loading = false;

    /**
     * Starts at most one background load. It does nothing without a provider or while a load is
     * running. After a read, successful or not, the provider is cleared, so later calls do nothing
     * until setImageProvider is called again.
     */
    protected synchronized void loadImageAsync() {
        if (imageProvider == null || loading) return;
        loading = true;
        // Captured so that the worker can check afterwards whether setImageProvider swapped in
        // another provider meanwhile. In that case the result is dropped and the newer provider is
        // kept for the next read.
        final ImageProvider provider = imageProvider;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap image = provider.getImage();
                    synchronized (ImageControl.this) {
                        if (imageProvider == provider) {
                            bitmap = image;
                            imageProvider = null;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    synchronized (ImageControl.this) {
                        if (imageProvider == provider) imageProvider = null;
                    }
                } finally {
                    // Runs on both paths, so a later call can start a read for a provider set
                    // during this one.
                    synchronized (ImageControl.this) {
                        loading = false;
                    }
                }
            }
        }).start();
    }

    @Override
    public void init() {
        super.init();

        // Starting the read first lets decoding overlap shader setup. The bitmap is uploaded
        // later, in onDraw, on the GL thread.
        loadImageAsync();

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

        // A shaderId of -1 means no usable program, so the frame is skipped.
        if (!isVisible() || shaderId == -1) return;

        int textureIdToUse = -1;

        // A shared texture takes priority over the provider path. Its id is fetched every frame,
        // and textureLoaded follows the result.
        if (sharedTexture != null) {
            textureIdToUse = sharedTexture.loadTexture();
            textureLoaded = textureIdToUse != -1;
        } else if (!textureLoaded) {
            if (bitmap == null){
                // With no bitmap yet, this makes sure a read is running and skips the frame.
                // Drawing starts once the worker stores the bitmap.
                loadImageAsync();
                return;
            } else {
                try {
                    uploadBitmap(bitmap);
                    // The pixels now live in the GL texture, so the bitmap memory is freed at
                    // once. If the upload throws, the bitmap is kept and the upload is retried on
                    // the next frame.
                    bitmap.recycle();
                    bitmap = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    HLog.error("ImageControl", ex.toString());
                }
            }
            textureIdToUse = textureId;
        } else {
            textureIdToUse = textureId;
        }

        if (textureIdToUse == -1) return;

        // A nearly transparent control is skipped without touching GL state.
        if (getAlpha() < 0.01f) return;

        calcModelViewProjection(view, parentModel, parentChangeFlag);

        // A result of 0 from the visibility test means no draw call is issued this frame.
        if (getVisibilityTestResult(parentChangeFlag) == 0) return;

        GLES20.glUseProgram(shaderId);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // A stride of 8 bytes is two 4-byte floats per coordinate pair, which is the same layout
        // as tightly packed data.
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);

        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, modelViewProjection, 0);

        GLES20.glUniform1f(alphaLocation, getAlpha());

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIdToUse);
        GLES20.glUniform1i(textureLocation, 0);

        // Four vertices as a triangle strip form the two triangles of the quad in verticesBuffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(texCoordLocation);
    }

    /**
     * Must run on the GL thread. Any earlier texture is deleted first, so a second call replaces
     * the image. A null or recycled bitmap leaves textureId at -1 and textureLoaded unchanged.
     */
    public void uploadBitmap(final Bitmap bitmap) {
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            textureId = GLUtils.loadTexture(bitmap);
            textureLoaded = true;
        }
    }

    public void setSharedTexture(@NonNull final SharedTexture sharedTexture) {
        this.sharedTexture = sharedTexture;
    }

    /**
     * Clearing textureLoaded sends onDraw back to the provider path. A read for this provider
     * starts on the next frame once no other read is running.
     */
    public synchronized void setImageProvider(@NonNull final ImageProvider imageProvider) {
        textureLoaded = false;
        this.imageProvider = imageProvider;
    }
}
