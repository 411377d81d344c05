/*
 * Draws a cube of edge size centred on the origin, texturing its six faces from one image that
 * holds all of them, laid out either six across (strip) or three by two (grid). updateSize builds
 * the 24 corner vertices, updateTexture builds the matching texture coordinates, and onDraw draws
 * each face as its own four-vertex strip. Target alpha is held back in storedAlpha until a texture
 * is available, and alpha is forced to 0 while none is. Eye 2 may use a secondary texture.
 */
package in.bravebex.common.controls;

import android.opengl.GLES20;

import in.bravebex.common.components.SharedTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SkyboxControl extends Control {
    private int positionHandle = -1;
    private int alphaHandle = -1;
    private int texCoordHandle = -1;
    private int textureHandle = -1;
    private int mvpHandle = -1;

    /**
     * Edge length of the cube; vertices sit at ±size/2 on each axis.
     */
    private float size = 200;
    private int layout = LAYOUT_GRID;
    private SharedTexture texture = null;
    private SharedTexture secondaryTexture = null;
    /**
     * Alpha to apply once a texture loads; -1 means nothing is pending.
     */
    private float storedAlpha = 0;

    private boolean useSecondaryTexture = false;

    public static int LAYOUT_STRIP = 0;
    public static int LAYOUT_GRID = 1;

    private float fraction(int value, int max) {
        return (float)value / (float)max;
    }

    @Override
    public void init() {
        super.init();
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
        // Captures the starting alpha so it goes through the same deferred path as any later
        // setTargetAlpha.
        storedAlpha = getControlAlpha();
        positionHandle = GLES20.glGetAttribLocation(shaderId, "a_Position");
        texCoordHandle = GLES20.glGetAttribLocation(shaderId, "a_Texture");
        textureHandle =  GLES20.glGetUniformLocation(shaderId, "v_Texture");
        mvpHandle = GLES20.glGetUniformLocation(shaderId, "u_MVP");
        alphaHandle = GLES20.glGetUniformLocation(shaderId, "u_Alpha");

        updateTexture();
    }

    @Override
    public void updateTexture() {
        float[] vertices;
        // Every face's cell is inset by 0.0005 on each side so sampling at the edges stays inside
        // that face's part of the image. With six cells across, the third face spans u from 2/6 +
        // 0.0005 to 3/6 - 0.0005.
        if (layout == LAYOUT_STRIP) {
            // Four (u, v) pairs per face, in the order of the vertices from updateSize. The fifth
            // face, the one at y = -size/2, lists its v values high first, unlike the others.
            vertices = new float[]{
                    fraction(0, 6) + 0.0005f, 0 + 0.0005f, fraction(1, 6) - 0.0005f, 0 + 0.0005f,
                    fraction(0, 6) + 0.0005f, 1 - 0.0005f, fraction(1, 6) - 0.0005f, 1 - 0.0005f,

                    fraction(1, 6) + 0.0005f, 0 + 0.0005f, fraction(2, 6) - 0.0005f, 0 + 0.0005f,
                    fraction(1, 6) + 0.0005f, 1 - 0.0005f, fraction(2, 6) - 0.0005f, 1 - 0.0005f,

                    fraction(2, 6) + 0.0005f, 0 + 0.0005f, fraction(3, 6) - 0.0005f, 0 + 0.0005f,
                    fraction(2, 6) + 0.0005f, 1 - 0.0005f, fraction(3, 6) - 0.0005f, 1 - 0.0005f,

                    fraction(3, 6) + 0.0005f, 0 + 0.0005f, fraction(4, 6) - 0.0005f, 0 + 0.0005f,
                    fraction(3, 6) + 0.0005f, 1 - 0.0005f, fraction(4, 6) - 0.0005f, 1 - 0.0005f,

                    fraction(4, 6) + 0.0005f, 1 - 0.0005f, fraction(5, 6) - 0.0005f, 1 - 0.0005f,
                    fraction(4, 6) + 0.0005f, 0 + 0.0005f, fraction(5, 6) - 0.0005f, 0 + 0.0005f,

                    fraction(5, 6) + 0.0005f, 0 + 0.0005f, fraction(6, 6) - 0.0005f, 0 + 0.0005f,
                    fraction(5, 6) + 0.0005f, 1 - 0.0005f, fraction(6, 6) - 0.0005f, 1 - 0.0005f
            };
        } else {
            // Grid layout: faces one to three take the top half (v 0 to 0.5) left to right, and
            // faces four to six the bottom half, again with the fifth face's v order reversed.
            vertices = new float[]{
                    fraction(0, 3) + 0.0005f, 0 + 0.0005f, fraction(1, 3) - 0.0005f, 0 + 0.0005f,
                    fraction(0, 3) + 0.0005f, 0.5f - 0.0005f, fraction(1, 3) - 0.0005f, 0.5f - 0.0005f,

                    fraction(1, 3) + 0.0005f, 0 + 0.0005f, fraction(2, 3) - 0.0005f, 0 + 0.0005f,
                    fraction(1, 3) + 0.0005f, 0.5f - 0.0005f, fraction(2, 3) - 0.0005f, 0.5f - 0.0005f,

                    fraction(2, 3) + 0.0005f, 0 + 0.0005f, fraction(3, 3) - 0.0005f, 0 + 0.0005f,
                    fraction(2, 3) + 0.0005f, 0.5f - 0.0005f, fraction(3, 3) - 0.0005f, 0.5f - 0.0005f,

                    fraction(0, 3) + 0.0005f, 0.5f + 0.0005f, fraction(1, 3) - 0.0005f, 0.5f + 0.0005f,
                    fraction(0, 3) + 0.0005f, 1 - 0.0005f, fraction(1, 3) - 0.0005f, 1 - 0.0005f,

                    fraction(1, 3) + 0.0005f, 1 - 0.0005f, fraction(2, 3) - 0.0005f, 1 - 0.0005f,
                    fraction(1, 3) + 0.0005f, 0.5f + 0.0005f, fraction(2, 3) - 0.0005f, 0.5f + 0.0005f,

                    fraction(2, 3) + 0.0005f, 0.5f + 0.0005f, fraction(3, 3) - 0.0005f, 0.5f + 0.0005f,
                    fraction(2, 3) + 0.0005f, 1 - 0.0005f, fraction(3, 3) - 0.0005f, 1 - 0.0005f
            };
        }
        // Four bytes per float in native order; the buffer is rewound so GL reads from the first
        // pair.
        textureBuffer = ByteBuffer.allocateDirect(vertices.length * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(vertices);
        textureBuffer.position(0);
    }

    @Override
    public void updateSize() {
        // Six faces of four corners each, in the order +z, +x, -z, -x, -y, +y. Each face is drawn
        // as a separate strip, so corners are repeated rather than shared between faces.
        float[] vertices = new float[]{
                -size / 2, -size / 2, size / 2,   size / 2, -size / 2, size / 2,
                -size / 2, size / 2, size / 2,    size / 2, size / 2, size / 2,
                size / 2, -size / 2, size / 2,    size / 2, -size / 2, -size / 2,
                size / 2, size / 2, size / 2,     size / 2, size / 2, -size / 2,
                size / 2, -size / 2, -size / 2,   -size / 2, -size / 2, -size / 2,
                size / 2, size / 2, -size / 2,    -size / 2, size / 2, -size / 2,

                -size / 2, -size / 2, -size / 2,  -size / 2, -size / 2, size / 2,
                -size / 2, size / 2, -size / 2,   -size / 2, size / 2, size / 2,
                -size / 2, -size / 2, size / 2,   size / 2, -size / 2, size / 2,
                -size / 2, -size / 2, -size / 2,  size / 2, -size / 2, -size / 2,
                -size / 2, size / 2, size / 2,    size / 2, size / 2, size / 2,
                -size / 2, size / 2, -size / 2,   size / 2, size / 2, -size / 2};
        // The buffer is allocated once and refilled, since every rebuild produces the same 72
        // floats.
        if (verticesBuffer == null) {
            verticesBuffer = ByteBuffer.allocateDirect(vertices.length * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            verticesBuffer.clear();
        }

        verticesBuffer.put(vertices);
        verticesBuffer.position(0);
    }

    @Override
    public void dismiss() {
        // Only the primary texture reference is dropped; eyes not using the secondary texture then
        // find no texture, get alpha 0 and are not drawn.
        texture = null;
    }

    public void setUseSecondaryTexture(boolean use) {
        useSecondaryTexture = use;
    }

    @Override
    public void onDraw(float[] camera, float[] headView, float[] perspective, int eye) {
        super.onDraw(camera, headView, perspective, eye);
        int textureId = -1;
        // Eye 2 uses the secondary texture when that is enabled; a missing or failed secondary
        // falls back to the primary.
        if (useSecondaryTexture && eye == 2) {
            textureId = (secondaryTexture != null ? secondaryTexture.loadTexture() : -1);
        }
        if (textureId == -1) {
            textureId = (texture != null ? texture.loadTexture() : -1);
        }
        // The first frame with a texture id above 0 applies the pending target alpha and marks it
        // consumed with -1. A later setTargetAlpha arms it again.
        if (textureId > 0) {
            if (storedAlpha >= 0) {
                super.setTargetAlpha(storedAlpha);
                storedAlpha = -1;
            }
        } else {
            // Without a texture the alpha drops to 0, so the cube stays transparent until its
            // image arrives.
            setAlpha(0);
        }
        if (isVisible() && shaderId != -1 && textureId != -1) {
            calcModelViewProjection(camera, perspective, eye);
            GLES20.glUseProgram(shaderId);
            GLES20.glEnableVertexAttribArray(positionHandle);

            // Texture coordinates are packed pairs, so the stride of 2 * 4 bytes matches tight
            // packing, like stride 0 for the positions.
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2*4, textureBuffer);
            GLES20.glEnableVertexAttribArray(texCoordHandle);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);
            GLES20.glUniformMatrix4fv(mvpHandle, 1, false, modelViewProjection, 0);
            GLES20.glUniform1f(alphaHandle, getAlpha());
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureHandle, 0);

            // Face i uses vertices 4i to 4i + 3; separate draws keep the faces' strips from
            // joining into each other.
            for (int i = 0; i < 6; i++) {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, i * 4, 4);
            }

            GLES20.glDisableVertexAttribArray(texCoordHandle);
        }
    }

    public void setTextures(SharedTexture texture, SharedTexture secondaryTexture) {
        this.texture = texture;
        this.secondaryTexture = secondaryTexture;
    }

    /**
     * Only stores the value. onDraw passes it to the base class once a texture is ready.
     */
    @Override
    public void setTargetAlpha(float alpha) {
        storedAlpha = alpha;
    }
}
