/*
 * Shows an image on the inside of a sphere built from rows of triangle strips, plus optional
 * rectangle or circle child controls placed on it. The image comes either from a SharedTexture or
 * from an ImageProvider read once on a worker thread. That bitmap is handed over through a
 * volatile field and uploaded on the drawing thread in onDraw, after which loaded turns true.
 * Region children are rebuilt in onUpdate only once the image is loaded and the control is
 * visible, and focus raises or lowers their alpha.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.HLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SphereImageControl extends FrameLayout {
    private static final String TAG = SphereImageControl.class.getSimpleName();
    private int positionHandle = -1;
    private int alphaHandle = -1;
    private int texCoordHandle = -1;
    private int textureHandle = -1;
    private int mvpHandle = -1;
    /**
     * Id of the texture this control uploaded itself; -1 until then, and deleted in dismiss.
     */
    private int textureId = -1;
    /**
     * Columns per row. Each adds a vertex at both of the row's latitudes, so a row strip has
     * 2·slices vertices.
     */
    private int slices = 48;
    private int rows = 48;
    private float radius = 99f;
    private ImageProvider imageProvider = null;
    /**
     * Volatile because the worker thread writes it and the drawing thread reads and recycles it.
     */
    private volatile Bitmap bitmap = null;
    private boolean loaded = false;
    /**
     * Set when a load thread starts and never cleared here, so the per-frame calls from onDraw
     * start at most one thread.
     */
    private boolean loading = false;
    private ArrayList<Region> regions = new ArrayList<>();
    private boolean regionsDirty = false;
    private SharedTexture sharedTexture = null;
    private OnControlFocus focusListener = new OnControlFocus() {
        @Override
        public void onFocusGained(Control view) {
            // A focused region goes to 0.9 alpha and an unfocused one back to 0.5, the value
            // rebuildRegions gives it at creation.
            view.setTargetAlpha(0.9f);
        }

        @Override
        public void onFocusLost(Control view) {
            view.setTargetAlpha(0.5f);
        }
    };

    public SphereImageControl() {
        super(null, null, null);
    }

    protected void loadImageAsync() {
        if (imageProvider != null && !loading) {
            loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The provider is cleared only after a successful read.
                        bitmap = imageProvider.getImage();
                        imageProvider = null;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void init() {
        super.init();
        loadImageAsync();
        initShader(
                "uniform mat4 u_MVP;\n"
                        + "attribute vec4 a_Position;\n"
                        + "attribute vec2 a_Texture;\n"
                        + "varying vec2 texCoord;\n"
                        + "void main() {\n"
                        + "    texCoord = a_Texture;\n"
                        + "    gl_Position = u_MVP * a_Position;\n"
                        + "}",
                "precision mediump float;\n"
                        + "uniform float u_Alpha;\n"
                        + "uniform sampler2D v_Texture;\n"
                        + "varying vec2 texCoord;\n"
                        + "void main() {\n"
                        + "   vec4 color = texture2D(v_Texture, texCoord);\n"
                        + "   gl_FragColor = vec4(color.rgb, u_Alpha*color.a);\n"
                        + "}"
        );
        positionHandle = GLES20.glGetAttribLocation(shaderId, "a_Position");
        texCoordHandle = GLES20.glGetAttribLocation(shaderId, "a_Texture");
        textureHandle =  GLES20.glGetUniformLocation(shaderId, "v_Texture");
        mvpHandle = GLES20.glGetUniformLocation(shaderId, "u_MVP");
        alphaHandle = GLES20.glGetUniformLocation(shaderId, "u_Alpha");
    }

    /**
     * Empty because texture coordinates are built with the vertices in buildGeometry, which
     * updateSize calls.
     */
    @Override
    public void updateTexture() {}

    public void buildGeometry(boolean withTextureCoords) {
        // The arrays leave room for 2·slices + 3 vertices per row, though each row writes
        // 2·slices. The extra space keeps the copy after the last row inside the texture array.
        int gridSize = (slices * 2 + 3) * rows;
        int index = 0, ti = 0;
        float[] vertices = new float[gridSize * 3];
        float[] texCoords = null;
        if (withTextureCoords) {
            texCoords = new float[gridSize * 2];
        }
        for (int i = 0; i < rows; i++) {
            // Latitude runs from -π/2 at row 0 to π/2 at row rows; with 48 rows the first band
            // spans -90° to -86.25°.
            float r1 = (float) (Math.PI * ((float) (i + 0) * (1.0 / (float) rows) - 0.5));
            float r2 = (float) (Math.PI * ((float) (i + 1) * (1.0 / (float) rows) - 0.5));
            float c1 = (float) Math.cos(r1);
            float c2 = (float) Math.cos(r2);
            float s1 = (float) Math.sin(r1);
            float s2 = (float) Math.sin(r2);

            int triStart = ti;
            for (int j = 0; j < slices; j++) {
                // Longitude runs from -π down to -3π in slices - 1 steps, so the last column
                // repeats the first and closes the seam while tx runs from 0 to 1.
                float ss = -((float) Math.PI) + -(2 * (float) Math.PI * j * (1.0f / (float)(slices - 1)));
                float cs = (float) Math.cos(ss);
                float sn = (float) Math.sin(ss);
                // Each column writes the point at latitude r1 first and the one at r2 second,
                // giving the zigzag a strip needs.
                vertices[index + 0] = radius * c1 * cs;
                vertices[index + 1] = radius * s1;
                vertices[index + 2] = radius * c1 * sn;
                vertices[index + 3] = radius * c2 * cs;
                vertices[index + 4] = radius * s2;
                vertices[index + 5] = radius * c2 * sn;
                if (withTextureCoords) {
                    float tx = j * (1.0f / (float)(slices - 1));
                    // v follows the row index, so the image maps to latitude bands from i / rows
                    // to (i + 1) / rows.
                    float ty1 = (i + 0) / (float) rows;
                    float ty2 = (i + 1) / (float) rows;
                    texCoords[ti++] = tx;
                    texCoords[ti++] = ty1;
                    texCoords[ti++] = tx;
                    texCoords[ti++] = ty2;
                }
                index += 6;
            }
            // the next row starts at the same position and overwrites these values
            if (withTextureCoords && ti < texCoords.length) {
                texCoords[ti] = texCoords[triStart];
                texCoords[ti + 1] = texCoords[triStart + 1];
            }
        }
        if (withTextureCoords) {
            // The buffers are allocated on the first build and refilled afterwards; the arrays'
            // length depends only on slices and rows.
            if (textureBuffer == null) {
                textureBuffer = ByteBuffer.allocateDirect(texCoords.length * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
            } else {
                textureBuffer.clear();
            }
            textureBuffer.put(texCoords);
            textureBuffer.position(0);
        }
        if (verticesBuffer == null) {
            verticesBuffer = ByteBuffer.allocateDirect(vertices.length * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            verticesBuffer.clear();
        }

        verticesBuffer.put(vertices);
        verticesBuffer.position(0);
    }

    @Override
    public void updateSize() {
        buildGeometry(true);
    }

    /**
     * No index data, because onDraw draws with glDrawArrays.
     */
    @Override
    public char[] getIndices() {
        return null;
    }

    @Override
    public int getIndicesCount() {
        return 0;
    }

    @Override
    public void dismiss() {
        sharedTexture = null;
        // Only a texture this control uploaded is deleted; for the shared texture, only this
        // reference is dropped.
        if (textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{ textureId }, 0);
        }

        super.dismiss();
    }

    @Override
    public void onDraw(float[] camera, float[] headView, float[] perspective, int eye) {
        super.onDraw(camera, headView, perspective, eye);
        int newTextureId = textureId;
        // A shared texture takes priority and is asked for its id on every frame; loaded follows
        // whether it returned one.
        if (sharedTexture != null) {
            newTextureId = sharedTexture.loadTexture();
            loaded = newTextureId != -1;
        } else if (!loaded) {
            // Nothing is drawn until the worker delivers the bitmap. The call starts loading only
            // if no thread was started yet.
            if (bitmap == null) {
                loadImageAsync();
                return;
            }
            // Uploading here keeps the GL call on the drawing thread. The bitmap is recycled right
            // after, and a failed upload leaves loaded false so the next frame retries with the
            // same bitmap.
            try {
                loadTexture(bitmap);
                bitmap.recycle();
                bitmap = null;
            } catch (Exception exception) {
                exception.printStackTrace();
                HLog.error(TAG, exception.toString());
            }
            newTextureId = textureId;
        }
        if (isVisible() && !(getAlpha() < 0.01f) && shaderId != -1 && newTextureId != -1) {
            calcModelViewProjection(camera, perspective, eye);
            GLES20.glUseProgram(shaderId);
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glEnableVertexAttribArray(texCoordHandle);

            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);
            GLES20.glUniformMatrix4fv(mvpHandle, 1, false, modelViewProjection, 0);
            GLES20.glUniform1f(alphaHandle, getAlpha());
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, newTextureId);
            GLES20.glUniform1i(textureHandle, 0);
            // Each row strip holds 2·slices vertices, the count buildGeometry writes per row, so
            // row i starts at vertex i·2·slices.
            int triCount = slices * 2;
            for (int i = 0; i < rows; i++) {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, i * triCount, triCount);
            }
        }
    }

    @Override
    public void onUpdate(long elapsedMillis) {
        // Children are neither rebuilt nor updated until the image has loaded and the control is
        // visible.
        if (isVisible() && loaded) {
            if (regionsDirty) {
                rebuildRegions();
            }
            super.onUpdate(elapsedMillis);
        }
    }

    private void rebuildRegions() {
        regionsDirty = false;
        // All children are removed first; a control is created and added only for regions whose
        // control field is still null.
        removeAllControls();
        for (Region region : regions) {
            if (region.control == null) {
                // Region width and height are scaled by the sphere radius, so 0.5 gives 49.5 units
                // at radius 99.
                float width = toPixels(radius, region.width);
                float height = toPixels(radius, region.height);
                // Moves the flat control inward by how far the sphere curves over its larger side,
                // plus 4 units. A 49.5-unit side gives a sagitta near 3.14 and r near 91.86.
                float r = radius - sagitta(Math.max(width, height)) - 4f;
                HLog.debug(TAG, "radius: " + r + "  / " + radius + "  size: " + Math.max(width, height));
                switch (region.shape) {
                    // Shape 1 becomes a circle, while 0 or any other value becomes a rectangle;
                    // both get a white tint.
                    case 1:
                        CircleControl c = new CircleControl();
                        c.setTintColor(1, 1, 1);
                        region.control = c;
                        break;
                    case 0:
                    default:
                        RectangleControl ctrl = new RectangleControl();
                        ctrl.setColor(1, 1, 1);
                        region.control = ctrl;
                        break;
                }
                // Each new child starts at alpha 0.5 with the shared focus listener and sits at
                // distance r along z after its pre-rotation.
                region.control.setPreRotation(region.tilt, region.rotation);
                region.control.setOnFocusListener(focusListener);
                region.control.setAlpha(0.5f);
                region.control.setSize(width, height);
                region.control.setPosition(0, 0, r);
                region.control.setPivot(0.5f, 0.5f);
                region.control.setSortIndex(100);
                addControl(region.control);
            }
        }
    }

    public void loadTexture(Bitmap bitmap) {
        // A null or already recycled bitmap is ignored and leaves loaded unchanged.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        textureId = GLUtils.loadTexture(bitmap);
        loaded = true;
    }

    @Override
    public void setVisible(boolean visible) {
        // Visibility is passed on to each region control that has been created.
        super.setVisible(visible);
        for (Region region : regions) {
            if (region.control != null) {
                region.control.setVisible(visible);
            }
        }
    }

    private float toPixels(float radius, double scale) {
        return (float) (radius * scale);
    }

    private float sagitta(float chord) {
        // Depth of the arc over a chord: the radius minus the distance from the centre to the
        // chord. A chord longer than the diameter makes the root NaN.
        return radius - (float)Math.sqrt(Math.pow(radius, 2) - Math.pow(chord / 2, 2));
    }

    public void setSharedTexture(SharedTexture sharedTexture) {
        this.sharedTexture = sharedTexture;
    }

    private static class Region {
        /**
         * shape selects the control type in rebuildRegions; width and height are fractions of the
         * radius; control stays null until built.
         */
        public int shape;
        public float rotation, tilt, width, height;
        public Control control;
    }
}
