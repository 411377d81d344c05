/*
 * Draws a textured quad with a GLES 2.0 shader, using the focused sprite while the control has
 * focus and the normal one otherwise, tinted by the control's alpha. init compiles the shader and
 * caches its attribute and uniform locations for onDraw to use. The control releases its sprites
 * when they are replaced or on dismiss, and updateSize refits their vertices.
 */
package in.bravebex.common.controls20;

import android.opengl.GLES20;

import in.bravebex.common.components.Sprite;
import in.bravebex.common.controls.Control;

public class ButtonControl extends Control {
    /**
     * Tint passed to the shader; only its alpha component changes, set from getAlpha on each draw.
     */
    private float[] tintColor = {1, 1, 1, 1};
    /**
     * Shader locations stay -1 until init looks them up.
     */
    private int positionLocation = -1;
    private int tintLocation = -1;
    private int texCoordLocation = -1;
    private int textureLocation = -1;
    private int mvpLocation = -1;

    private Sprite normalSprite = null;
    private Sprite focusedSprite = null;

    @Override
    public void init() {
        super.init();
        String vertexShader = "uniform mat4 u_MVP;\n" +
                "uniform vec4 u_Tint;\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec2 a_Texture;\n" +
                "varying vec4 v_Color;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "    v_Color = u_Tint;\n" +
                "    texCoord = a_Texture;\n" +
                "    gl_Position = u_MVP * a_Position;\n" +
                "}";

        // Each pixel is the tint multiplied by the texture sample, so the tint's alpha scales the
        // texture's alpha.
        String fragmentShader = "precision mediump float;\n" +
                "varying vec4 v_Color;\n" +
                "uniform sampler2D v_Texture;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "   gl_FragColor = v_Color*texture2D(v_Texture, texCoord);\n" +
                "}";

        initShader(vertexShader, fragmentShader);
        positionLocation = GLES20.glGetAttribLocation(shaderId, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(shaderId, "a_Texture");
        textureLocation = GLES20.glGetUniformLocation(shaderId, "v_Texture");
        mvpLocation = GLES20.glGetUniformLocation(shaderId, "u_MVP");
        tintLocation = GLES20.glGetUniformLocation(shaderId, "u_Tint");
    }

    /**
     * Sprite vertices follow the control size, so both sprites are refreshed on every
     * size change.
     */
    @Override
    public void updateSize() {
        super.updateSize();

        if (normalSprite != null) {
            normalSprite.setUvSize(getWidth(), getHeight());
            normalSprite.updateVertices();
        }

        if (focusedSprite != null) {
            focusedSprite.setUvSize(getWidth(), getHeight());
            focusedSprite.updateVertices();
        }
    }

    /**
     * Both sprites are released and cleared before the base class dismisses, so the getters return
     * null afterwards.
     */
    @Override
    public void dismiss() {
        if (normalSprite != null) {
            normalSprite.release();
        }

        if (focusedSprite != null) {
            focusedSprite.release();
        }

        normalSprite = null;
        focusedSprite = null;
        super.dismiss();
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix, float[] parentMatrix, int visibilityRenderIndex) {
        super.onDraw(viewMatrix, projectionMatrix, parentMatrix, visibilityRenderIndex);

        // Nothing is drawn without a normal sprite, even when a focused sprite is set.
        if (normalSprite != null) {
            int textureId;

            Sprite sprite = normalSprite;
            if (focusedSprite != null && isFocused()) {
                sprite = focusedSprite;
            }
            textureId = sprite.getTextureId();

            // Drawing is skipped when the control is hidden, when alpha is below 0.01, before the
            // shader exists, or when the sprite has no texture.
            if (isVisible()
                && !(getAlpha() < 0.01f)
                && shaderId != -1
                && textureId != -1) {
                calcModelViewProjection(viewMatrix, parentMatrix, visibilityRenderIndex);
                // The model-view-projection matrix is computed first, and the visibility test for
                // this render index then decides whether to draw.
                if (getVisibilityTestResult(visibilityRenderIndex) != 0) {
                    GLES20.glUseProgram(shaderId);
                    GLES20.glEnableVertexAttribArray(positionLocation);
                    // Texture coordinates are two floats with an 8-byte stride, and positions are
                    // three tightly packed floats. The four vertices form a single triangle strip.
                    GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, sprite.getTexCoordBuffer());
                    GLES20.glEnableVertexAttribArray(texCoordLocation);
                    GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, sprite.getVertexBuffer());
                    GLES20.glUniformMatrix4fv(mvpLocation, 1, false, modelViewProjection, 0);

                    tintColor[3] = getAlpha();
                    GLES20.glUniform4fv(tintLocation, 1, tintColor, 0);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                    GLES20.glUniform1i(textureLocation, 0);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                    GLES20.glDisableVertexAttribArray(texCoordLocation);
                }
            }
        }
    }

    @Override
    public boolean isClickable() {
        // A visible button with alpha 0 is neither clickable nor focusable.
        return isVisible()
            && super.isClickable()
            && getAlpha() > 0;
    }

    @Override
    public boolean isFocusable() {
        return isVisible()
            && super.isFocusable()
            && getAlpha() > 0;
    }

    /**
     * Returns the control's own instance, which it releases on replacement or dismiss.
     */
    public Sprite getNormalSprite() {
        return normalSprite;
    }

    /**
     * Releases the previous sprite and stores a new Sprite built from the argument, so later
     * releases act on that instance rather than the caller's object. Passing null clears it.
     */
    public void setNormalSprite(Sprite normalSprite) {
        if (this.normalSprite != null) {
            this.normalSprite.release();
        }

        this.normalSprite = normalSprite == null ? null : new Sprite(normalSprite);
        invalidateSize();
    }

    public Sprite getFocusedSprite() {
        return focusedSprite;
    }

    public void setFocusedSprite(Sprite focusedSprite) {
        if (this.focusedSprite != null) {
            this.focusedSprite.release();
        }

        this.focusedSprite = focusedSprite == null ? null : new Sprite(focusedSprite);
        invalidateSize();
    }
}
