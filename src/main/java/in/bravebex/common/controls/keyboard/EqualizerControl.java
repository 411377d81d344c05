/*
 * Draws one textured quad whose pixels come from one of two sprites that share a texture. A circle
 * centred on the quad shows the second sprite, and the area outside it shows the first; the
 * progress value sets the circle's radius. init compiles the shader and looks up its locations,
 * and setSprites supplies the sprite pair. setProgress scales an input level into the shader's
 * threshold. onDraw binds everything and draws only when both sprites, the shader and a shared
 * texture are ready.
 */
package in.bravebex.common.controls.keyboard;

import android.opengl.GLES20;

import in.bravebex.common.components.Sprite;
import in.bravebex.common.controls.Control;

public class EqualizerControl extends Control {
    /**
     * All attribute and uniform locations stay -1 until init has compiled the shader and looked
     * them up.
     */
    private int positionLocation = -1;
    private int textureLocation = -1;
    private int texture1Location = -1;
    private int texture2Location = -1;
    private int samplerLocation = -1;
    private int valueLocation = -1;
    private int mvpLocation = -1;
    private Sprite firstSprite = null;
    private Sprite secondSprite = null;
    /**
     * Threshold sent to u_Value, kept within 0..1 by setProgress. At 0, every fragment except the
     * exact centre uses the first sprite's coordinates.
     */
    private float progress = 0f;
    /**
     * Largest level seen so far, starting at 10. It only grows, so the division in setProgress
     * never has a zero divisor.
     */
    private float maxProgress = 10f;


    @Override
    public void init() {
        super.init();
        // The vertex shader passes three coordinate sets through unchanged: the quad's own
        // coordinates for the circle test, and one set from each sprite for sampling.
        String v = "" +
                "uniform mat4 u_MVP;\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec2 a_Texture;\n" +
                "attribute vec2 a_Texture1;\n" +
                "attribute vec2 a_Texture2;\n" +
                "varying vec2 texCoord;\n" +
                "varying vec2 texCoord1;\n" +
                "varying vec2 texCoord2;\n" +
                "void main() {\n" +
                "    texCoord = a_Texture;\n" +
                "    texCoord1 = a_Texture1;\n" +
                "    texCoord2 = a_Texture2;\n" +
                "    gl_Position = u_MVP * a_Position;\n" +
                "}";
        // The fragment shader compares twice the distance from the quad's centre with u_Value.
        // With u_Value 0.6, a fragment at distance 0.4 gives 0.8 > 0.6 and samples at the first
        // sprite's coordinates. A fragment at distance 0.2 gives 0.4 and samples at the second's.
        // With u_Value 1 the circle reaches the edge midpoints, but corners (distance about 0.71)
        // still show the first sprite.
        String f = "" +
                "precision mediump float;\n" +
                "uniform float u_Value;\n" +
                "uniform sampler2D v_Texture;\n" +
                "varying vec2 texCoord;\n" +
                "varying vec2 texCoord1;\n" +
                "varying vec2 texCoord2;\n" +
                "void main() {\n" +
                "   gl_FragColor = texture2D(v_Texture, (distance(vec2(0.5, 0.5), texCoord) * 2.0 > u_Value)?texCoord1:texCoord2);\n" +
                "}";

        initShader(v, f);

        // These names must match the shader sources above, since GL returns -1 for a name it
        // cannot find.
        positionLocation = GLES20.glGetAttribLocation(shaderId, "a_Position");
        textureLocation = GLES20.glGetAttribLocation(shaderId, "a_Texture");
        texture1Location = GLES20.glGetAttribLocation(shaderId, "a_Texture1");
        texture2Location = GLES20.glGetAttribLocation(shaderId, "a_Texture2");

        samplerLocation = GLES20.glGetUniformLocation(shaderId, "v_Texture");
        mvpLocation = GLES20.glGetUniformLocation(shaderId, "u_MVP");
        valueLocation = GLES20.glGetUniformLocation(shaderId, "u_Value");
    }

    @Override
    public void updateSize() {
        super.updateSize();
        if(firstSprite != null) {
            // Each sprite gets its UV size from the control's current width and height and then
            // rebuilds its vertex data from it.
            firstSprite.setUvSize(this.getWidth(), this.getHeight());
            firstSprite.updateVertices();
        }
        if(secondSprite != null) {
            secondSprite.setUvSize(this.getWidth(), this.getHeight());
            secondSprite.updateVertices();
        }
    }

    @Override
    public void dismiss() {
        // Releases the Sprite instances this control created in setSprites, before the base class
        // dismisses.
        if(firstSprite != null) {
            firstSprite.release();
        }
        firstSprite = null;
        if(secondSprite != null) {
            secondSprite.release();
        }
        secondSprite = null;
        super.dismiss();
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] modelMatrix, float[] projectionMatrix, int index) {
        super.onDraw(viewMatrix, modelMatrix, projectionMatrix, index);

        if(secondSprite == null || firstSprite == null) {
            return;
        }

        int texId = secondSprite.getTextureId();

        // The shader samples a single texture with either coordinate set, so both sprites must use
        // the same texture id. A mismatch, a hidden control, a missing shader or a texture id of
        // -1 skips the draw.
        if (texId != firstSprite.getTextureId() || !isVisible() || shaderId == -1 || texId == -1) {
            return;
        }

        // Calculate the combined model view projection matrix
        calcModelViewProjection(viewMatrix, projectionMatrix, index);

        // Skip drawing when the visibility test fails
        if (getVisibilityTestResult(index) == 0) {
            return;
        }

        // Tell OpenGL to use this program when rendering.
        GLES20.glUseProgram(shaderId);

        GLES20.glEnableVertexAttribArray(positionLocation);
        // a_Texture reads the control's own textureBuffer, the coordinates the circle test uses.
        // The stride 2 * 4 is two floats of four bytes each.
        GLES20.glVertexAttribPointer(textureLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer);
        GLES20.glVertexAttribPointer(texture1Location, 2, GLES20.GL_FLOAT, false, 2 * 4, firstSprite.getTexCoordBuffer());
        GLES20.glVertexAttribPointer(texture2Location, 2, GLES20.GL_FLOAT, false, 2 * 4, secondSprite.getTexCoordBuffer());

        // Enable vertex arrays
        GLES20.glEnableVertexAttribArray(textureLocation);
        GLES20.glEnableVertexAttribArray(texture1Location);
        GLES20.glEnableVertexAttribArray(texture2Location);

        // Prepare the vertex position data
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, firstSprite.getVertexBuffer());

        // Apply a ModelView Projection transformation
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, modelViewProjection, 0);
        // progress has already been clamped to 0..1 by setProgress.
        GLES20.glUniform1f(valueLocation, progress);

        // Prepare the texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);

        // Set the sampler to texture unit 0
        GLES20.glUniform1i(samplerLocation, 0);

        // Draw the quad
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(textureLocation);
        GLES20.glDisableVertexAttribArray(texture1Location);
        GLES20.glDisableVertexAttribArray(texture2Location);
    }


    @Override
    public boolean isClickable() {
        // Input is accepted only while the control is visible and its alpha is above zero, on top
        // of the base class rules.
        return isVisible() && super.isClickable() && getAlpha() > 0;
    }

    @Override
    public boolean isFocusable() {
        return isVisible() && super.isFocusable() && getAlpha() > 0;
    }

    @Override
    public boolean isComparable() {
        return true;
    }

    /**
     * Releases any previous pair first, so an earlier pair is never leaked. If either argument is
     * null, both fields stay null and onDraw draws nothing. Otherwise the control keeps new Sprite
     * instances built from the arguments and releases them itself in dismiss or on the next call.
     */
    public void setSprites(Sprite firstSprite, Sprite secondSprite) {
        if(this.firstSprite != null) {
            this.firstSprite.release();
            this.firstSprite = null;
        }
        if(this.secondSprite != null) {
            this.secondSprite.release();
            this.secondSprite = null;
        }

        if(firstSprite == null || secondSprite == null) {
            return;
        }

        this.firstSprite = new Sprite(firstSprite);
        this.secondSprite = new Sprite(secondSprite);

        invalidateSize();
    }

    // Maps the level onto 0.2..1 relative to the highest level seen so far
    public void setProgress(float progress) {
        maxProgress = Math.max(maxProgress, progress);
        // Worked example with the starting maximum of 10: level 5 gives 0.2 + 0.5 * 0.8 = 0.6.
        // Level 20 raises the maximum to 20 and gives 1.0. Level -5 gives -0.2, which is clamped
        // to 0.
        this.progress = Math.max(0, Math.min(1f, 0.2f + progress / maxProgress * 0.8f));
    }
}
