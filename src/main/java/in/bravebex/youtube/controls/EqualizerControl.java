/*
 * Draws one quad that mixes two sprites sharing a texture into a circular level meter. Pixels
 * whose doubled distance from the quad's centre is at most the current level take the second
 * sprite's texture coordinates, and the rest take the first sprite's. init builds the shader and
 * looks up its locations. setSprites keeps copies of both sprites, setLevel turns a raw value into
 * the circle size, and onDraw binds the buffers, matrix, level and texture before drawing. Nothing
 * is drawn until both sprites are set and share one texture id.
 */
package in.bravebex.youtube.controls;

import android.opengl.GLES20;

import in.bravebex.common.components.Sprite;
import in.bravebex.common.controls.Control;

public class EqualizerControl extends Control {
    private int positionAttribute = -1;
    private int textureAttribute = -1;
    private int texture1Attribute = -1;
    private int texture2Attribute = -1;
    private int textureSampler = -1;
    private int valueUniform = -1;
    private int mvpUniform = -1;
    private Sprite firstSprite = null;
    private Sprite secondSprite = null;
    /**
     * Normalised circle size, sent as u_Value, kept within 0 to 1 by setLevel.
     */
    private float level = 0;
    /**
     * Largest raw level seen so far, starting at 10; it only grows.
     */
    private float maxLevel = 10;

    @Override
    public void init() {
        super.init();

        // In the fragment shader, a_Texture coordinates are measured against (0.5, 0.5) and the
        // distance is doubled. A u_Value of 1 therefore covers the inscribed circle, while the
        // corners, at about 1.41, always sample the first sprite's coordinates.
        initShader(
                "uniform mat4 u_MVP;\n"
                        + "attribute vec4 a_Position;\n"
                        + "attribute vec2 a_Texture;\n"
                        + "attribute vec2 a_Texture1;\n"
                        + "attribute vec2 a_Texture2;\n"
                        + "varying vec2 texCoord;\n"
                        + "varying vec2 texCoord1;\n"
                        + "varying vec2 texCoord2;\n"

                        + "void main() {\n"
                        + "    texCoord = a_Texture;\n"
                        + "    texCoord1 = a_Texture1;\n"
                        + "    texCoord2 = a_Texture2;\n"
                        + "    gl_Position = u_MVP * a_Position;\n"
                        + "}",

                "precision mediump float;\n"
                        + "uniform float u_Value;\n"
                        + "uniform sampler2D v_Texture;\n"
                        + "varying vec2 texCoord;\n"
                        + "varying vec2 texCoord1;\n"
                        + "varying vec2 texCoord2;\n"
                        + "void main() {\n"
                        + "   gl_FragColor = texture2D(v_Texture, (distance(vec2(0.5, 0.5), texCoord) * 2.0 > u_Value)?texCoord1:texCoord2);\n"
                        + "}"
        );

        // Each lookup gives -1 when the shader has no active variable with that name.
        positionAttribute = GLES20.glGetAttribLocation(shaderId, "a_Position");
        textureAttribute = GLES20.glGetAttribLocation(shaderId, "a_Texture");
        texture1Attribute = GLES20.glGetAttribLocation(shaderId, "a_Texture1");
        texture2Attribute = GLES20.glGetAttribLocation(shaderId, "a_Texture2");
        textureSampler = GLES20.glGetUniformLocation(shaderId, "v_Texture");
        mvpUniform = GLES20.glGetUniformLocation(shaderId, "u_MVP");
        valueUniform = GLES20.glGetUniformLocation(shaderId, "u_Value");
    }

    @Override
    public void updateSize() {
        super.updateSize();
        // UV size follows the control's size, and each sprite is checked for null because either
        // may be unset.
        if (firstSprite != null) {
            firstSprite.setUvSize(getWidth(), getHeight());
            firstSprite.updateVertices();
        }
        if (secondSprite != null) {
            secondSprite.setUvSize(getWidth(), getHeight());
            secondSprite.updateVertices();
        }
    }

    @Override
    public void dismiss() {
        // Only the copies made in setSprites are released here, before the base dismiss runs.
        if (firstSprite != null) firstSprite.release();
        firstSprite = null;
        if (secondSprite != null) secondSprite.release();
        secondSprite = null;
        super.dismiss();
    }

    @Override
    public void onDraw(final float[] viewMatrix, final float[] projectionMatrix, final float[] parentMatrix, final int eye) {
        super.onDraw(viewMatrix, projectionMatrix, parentMatrix, eye);

        // Both sprites are needed, because each one supplies one set of texture coordinates.
        if (secondSprite == null || firstSprite == null) {
            return;
        }
        final int spriteTextureId = secondSprite.getTextureId();
        // The shader samples a single texture, so drawing is skipped when the sprites use
        // different texture ids, when the control is hidden, or when there is no shader or
        // texture.
        if (spriteTextureId != firstSprite.getTextureId() || !isVisible() || shaderId == -1 || spriteTextureId == -1)
            return;

        // The model-view-projection is computed first; a visibility result of 0 then skips the GL
        // work.
        calcModelViewProjection(viewMatrix, parentMatrix, eye);

        if (getVisibilityTestResult(eye) == 0)
            return;

        GLES20.glUseProgram(shaderId);

        GLES20.glEnableVertexAttribArray(positionAttribute);

        // a_Texture takes the control's own textureBuffer for the circle test, and a_Texture1 and
        // a_Texture2 take each sprite's coordinates. A stride of 2 * 4 bytes is two floats per
        // vertex.
        GLES20.glVertexAttribPointer(
                this.textureAttribute,
                2,
                GLES20.GL_FLOAT,
                false,
                2 * 4,
                this.textureBuffer
        );

        GLES20.glVertexAttribPointer(
                this.texture1Attribute,
                2,
                GLES20.GL_FLOAT,
                false,
                2 * 4,
                this.firstSprite.getTexCoordBuffer()
        );

        GLES20.glVertexAttribPointer(
                this.texture2Attribute,
                2,
                GLES20.GL_FLOAT,
                false,
                2 * 4,
                this.secondSprite.getTexCoordBuffer()
        );

        GLES20.glEnableVertexAttribArray(textureAttribute);
        GLES20.glEnableVertexAttribArray(texture1Attribute);
        GLES20.glEnableVertexAttribArray(texture2Attribute);
        // Positions come from the first sprite's vertex buffer, as three tightly packed floats per
        // vertex.
        GLES20.glVertexAttribPointer(
                positionAttribute,
                3,
                GLES20.GL_FLOAT,
                false,
                0,
                this.firstSprite.getVertexBuffer()
        );

        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, modelViewProjection, 0);
        GLES20.glUniform1f(valueUniform, level);

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, spriteTextureId);
        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(textureSampler, 0);

        // Four vertices drawn as a triangle strip form the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(textureAttribute);
        GLES20.glDisableVertexAttribArray(texture1Attribute);
        GLES20.glDisableVertexAttribArray(texture2Attribute);
    }

    @Override
    public boolean isClickable() {
        // Clicks and focus are accepted only while the control is visible, the base class allows
        // them and alpha is above zero.
        return isVisible() && super.isClickable() && (getAlpha() > 0);
    }

    @Override
    public boolean isFocusable() {
        return isVisible() && super.isFocusable() && (getAlpha() > 0);
    }

    @Override
    public boolean isComparable() {
        return true;
    }

    /**
     * The old copies are always released first. New copies are kept, and invalidateSize is called,
     * only when both arguments are non-null, so passing a single null clears both sprites and
     * stops drawing.
     */
    public void setSprites(final Sprite sprite1, final Sprite sprite2) {
        if (firstSprite != null) firstSprite.release();
        firstSprite = null;
        if (secondSprite != null) secondSprite.release();
        secondSprite = null;
        if (sprite1 != null && sprite2 != null) {
            firstSprite = new Sprite(sprite1);
            secondSprite = new Sprite(sprite2);
            invalidateSize();
        }
    }

    /**
     * Maps the raw value linearly onto 0.2 to 1 of the largest value seen. With maxLevel at 10, an
     * input of 0 gives 0.2 and 5 gives 0.2 + 0.5 * 0.8 = 0.6. An input of 20 raises maxLevel to 20
     * and gives 1.0, after which 10 gives 0.6. A negative input can fall below 0.2 and is clamped
     * at 0.
     */
    public void setLevel(final float level) {
        this.maxLevel = Math.max(this.maxLevel, level);
        this.level = Math.max(0, Math.min(1.0f, 0.2f + level / maxLevel * 0.8f));
    }
}
