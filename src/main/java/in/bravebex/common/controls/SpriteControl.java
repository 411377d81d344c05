/*
 * Draws a Sprite as one textured quad, with a fragment shader that multiplies the texture's alpha
 * by the control's alpha. init compiles the shader and caches its attribute and uniform locations,
 * and onDraw stays silent until that has happened. setSprite stores a new Sprite built from the
 * given one, and setClipping passes trim ratios to that instance. setKeepAspect and setFiltering
 * only flag a size change; updateSize is where filtering, aspect and UV size are copied to the
 * sprite and its vertices rebuilt. onDraw then binds the sprite's buffers and texture and draws
 * four strip vertices.
 */
package in.bravebex.common.controls;

import android.graphics.RectF;
import android.opengl.GLES20;

import in.bravebex.common.components.Sprite;

public class SpriteControl extends Control {
    /**
     * Each location stays -1 until init looks it up in the compiled program.
     */
    private int positionLocation = -1;
    private int alphaLocation = -1;
    private int textureLocation = -1;
    private int samplerLocation = -1;
    private int mvpLocation = -1;

    /**
     * Kept so that a sprite set after setClipping still receives the same trim ratio in setSprite.
     */
    protected RectF bounds = new RectF(0, 0, 0, 0);
    protected boolean filtering = true;
    protected boolean keepAspect = true;

    /**
     * While null, onDraw returns early and getVertices falls back to the base control's vertices.
     */
    private Sprite sprite = null;

    public void init() {
        super.init();

        initShader(
                "uniform mat4 u_MVP;\n" +
                        "attribute vec4 a_Position;\n" +
                        "attribute vec2 a_Texture;\n" +
                        "varying vec2 texCoord;\n" +
                        "void main() {\n" +
                        "    texCoord = a_Texture;\n" +
                        "    gl_Position = u_MVP * a_Position;\n" +
                        "}",
                "precision mediump float;\n" +
                        "uniform float u_Alpha;\n" +
                        "uniform sampler2D v_Texture;\n" +
                        "varying vec2 texCoord;\n" +
                        "void main() {\n" +
                        "   vec4 color = texture2D(v_Texture, texCoord);\n" +
                        "   gl_FragColor = vec4(color.rgb, u_Alpha*color.a);\n" +
                        "}"
        );

        positionLocation = GLES20.glGetAttribLocation(shaderId, "a_Position");
        textureLocation = GLES20.glGetAttribLocation(shaderId, "a_Texture");
        samplerLocation = GLES20.glGetUniformLocation(shaderId, "v_Texture");
        mvpLocation = GLES20.glGetUniformLocation(shaderId, "u_MVP");
        alphaLocation = GLES20.glGetUniformLocation(shaderId, "u_Alpha");
    }

    /**
     * Empty because the texture is read from the sprite through getTextureId at every draw.
     */
    @Override
    public void updateTexture() {
    }

    @Override
    public void updateSize() {
        super.updateSize();
        // The UV size is taken from the control's current width and height, so vertices are
        // rebuilt after the base has updated the size.
        if (sprite != null) {
            sprite.setFiltering(filtering);
            sprite.setKeepAspectRatio(keepAspect);
            sprite.setUvSize(getWidth(), getHeight());
            sprite.updateVertices();
        }
    }

    @Override
    public float[] getVertices() {
        return sprite != null ? sprite.getVertices() : super.getVertices();
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix, float[] parentMatrix, int eyeColor) {
        super.onDraw(viewMatrix, projectionMatrix, parentMatrix, eyeColor);

        if (!isVisible() || shaderId == -1 || sprite == null || !sprite.isRenderable()) {
            return;
        }

        final int textureId = sprite.getTextureId();
        final float alpha = getAlpha();

        // Alpha below 0.01 counts as invisible; for example, alpha 0.005 skips all GL work for
        // this frame.
        if (textureId == -1 || alpha < 0.01f) {
            return;
        }

        calcModelViewProjection(viewMatrix, parentMatrix, eyeColor);

        if (getVisibilityTestResult(eyeColor) == 0) {
            return;
        }

        GLES20.glUseProgram(shaderId);

        // Set the vertex position attribute data.
        GLES20.glEnableVertexAttribArray(positionLocation);
        // The stride 2 * 4 is two floats of four bytes per texture coordinate. The position
        // pointer below uses stride 0, meaning three tightly packed floats.
        GLES20.glVertexAttribPointer(
                textureLocation,
                2,
                GLES20.GL_FLOAT,
                false,
                2 * 4,
                sprite.getTexCoordBuffer()
        );
        GLES20.glEnableVertexAttribArray(textureLocation);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, modelViewProjection, 0);
        GLES20.glVertexAttribPointer(
                positionLocation,
                3,
                GLES20.GL_FLOAT,
                false,
                0,
                sprite.getVertexBuffer()
        );
        GLES20.glUniform1f(alphaLocation, alpha);

        // Bind the texture to this unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Filters are set on the bound texture at every draw, so the sprite's current filtering
        // flag replaces whatever parameters the texture had.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Textures are uploaded with nearest filtering; a filtering sprite samples linearly.
        final int filter = sprite.isFiltering() ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);

        // Sampler unit 0 matches the GL_TEXTURE0 unit activated above.
        GLES20.glUniform1i(samplerLocation, 0);

        // Draw the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disable vertex array
        GLES20.glDisableVertexAttribArray(textureLocation);
    }

    public void setSprite(Sprite value) {
        if (value != null) {
            // Filtering and trim are applied to the new instance, not to the caller's object.
            // Clearing with null does not invalidate the size.
            sprite = new Sprite(value);
            sprite.setFiltering(filtering);
            sprite.setTrimRatio(bounds.left, bounds.top, bounds.right, bounds.bottom);
            invalidateSize();
        } else {
            sprite = null;
        }
    }

    public String getSpriteName() {
        return sprite == null ? null : sprite.getName();
    }

    public Sprite getSprite() {
        return sprite;
    }

    public void setKeepAspect(boolean keepAspect) {
        // The size change is flagged only when the value actually changes, so repeated calls with
        // the same value cost nothing.
        if (this.keepAspect != keepAspect) {
            this.keepAspect = keepAspect;
            setSizeChanged(true);
        }
    }

    public void setFiltering(boolean filtering) {
        if (this.filtering != filtering) {
            this.filtering = filtering;
            setSizeChanged(true);
        }
    }

    /**
     * Bounds are stored even with no sprite, so a later setSprite applies them. Unlike filtering,
     * clipping reaches an existing sprite immediately.
     */
    public void setClipping(float left, float top, float right, float bottom) {
        bounds.set(left, top, right, bottom);
        if (sprite != null) {
            sprite.setTrimRatio(left, top, right, bottom);
        }
    }
}
