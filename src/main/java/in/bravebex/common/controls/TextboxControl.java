/*
 * Draws a text string on a quad by painting it into an ARGB_4444 Bitmap, uploading that as a GL
 * texture, and shading it with tint times texture color. Setters only set a dirty flag. The next
 * onDraw drops the old bitmap, calls renderText, uploads the result and recycles the bitmap. With
 * autoWidth, the width in UI units is the text's pixel width scaled by control height over font
 * height. A nonzero border color at init adds a thin RectangleControl just past the text that
 * blinks; renderText updates textWidth, which positions it.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.text.TextUtils;

import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.HLog;

public class TextboxControl extends Control {
    private int positionLocation = -1;
    private int tintLocation = -1;
    private int textureLocation = -1;
    private int samplerLocation = -1;
    private int mvpLocation = -1;
    /**
     * Stays -1 until an upload succeeds; onDraw skips drawing while it is not positive.
     */
    private int textureId = -1;

    private String text = null;
    private boolean dirty = false;
    private boolean autoWidth = false;
    /**
     * RGB comes from setTint; the fourth slot is overwritten with the control's alpha at every
     * draw.
     */
    private float[] tint = {1, 1, 1, 1};
    private Bitmap bitmap = null;
    private boolean textureValid = false;
    private boolean centered = false;
    private int backgroundColor = 0;
    private int borderColor = 0;
    private RectangleControl border = null;
    /**
     * The border is shown for the first half of each 2 * interval cycle; with 500 ms it is visible
     * from 0 to 499 of every 1000 ms.
     */
    private long blinkInterval = 500L;
    private long blinkTime = 0L;
    /**
     * The horizontal extent of the drawn text in UI units, computed by renderText and used by
     * getBorderX.
     */
    private float textWidth = 0;
    /**
     * A fraction of the text height added to the bitmap height, split evenly above and below the
     * text.
     */
    private float padding = 0.4f;

    private final Paint paint = new Paint();

    public TextboxControl() {
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        // The 25 px text size sets only the bitmap resolution; the on-screen size follows the
        // control's height.
        paint.setTextSize(25);
    }

    public void setPadding(float padding) {
        this.padding = padding;
        dirty = true;
    }

    public void setTextColor(int textColor) {
        paint.setColor(textColor);
        dirty = true;
    }

    public String getText() {
        return text == null ? "" : text;
    }

    public void setText(String value) {
        this.text = value;
        this.dirty = true;
        // The width updates at once through measureWidth, while the bitmap waits for the next
        // draw.
        setWidth(measureWidth());
    }

    protected void renderText() {
        // A single space stands in for empty text, so an empty string is never measured or drawn.
        String renderedText = " ";

        if (!TextUtils.isEmpty(text)) {
            // Without a border, text over 100 characters is cut to 98 characters plus an ellipsis.
            if (border != null || text.length() <= 100) {
                renderedText = text;
            } else {
                renderedText = text.substring(0, 98) + "…";
            }
        }

        Rect rect = new Rect();
        paint.getTextBounds(renderedText, 0, renderedText.length(), rect);

        float textHeight = paint.descent() - paint.ascent();
        // Bitmap height in pixels: the text height plus padding relative to it.
        int bitmapHeight = (int) (padding * textHeight + 0.5f + textHeight);
        // Bitmap width may come in pixels or in UI units. In UI units the height takes part in
        // width computation due to the conversion between pixels and UI units. Width is computed
        // to fit whole text.
        int bitmapWidth;

        if (autoWidth && !rect.isEmpty()) {
            // Auto width provided. So use text width. But let the width be a bit larger for
            // better text reading.
            bitmapWidth = Math.max(rect.width(), (int) (rect.width() * bitmapHeight / textHeight + 0.5f)) + 2;
            // Calculate width in UI units from the same computed width in pixels.
            setWidth(rect.width() * getHeight() / textHeight);
        } else {
            // Compute bitmap width in pixels from the already computed width in UI units.
            bitmapWidth =  (int) (getWidth() * bitmapHeight / getHeight() + 0.5f);
        }

        bitmap = Bitmap.createBitmap(
                // protect bitmap from zero size
                Math.max(1, bitmapWidth),
                Math.max(1, bitmapHeight),
                Bitmap.Config.ARGB_4444
        );

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);

        // Using -ascent as the baseline places the top of the font at 0, and half the padding is
        // added below that; 42 and 30 give an offset of 6.
        final float y = -paint.ascent() + (bitmapHeight - textHeight)/2;

        // A bordered text wider than the bitmap is shifted left so its end meets the right edge,
        // and the border then sits at the full width. Example: bitmap 168 px and text 200 px give
        // x = -32.
        if (border != null && bitmapWidth < rect.width()) {
            canvas.drawText(renderedText, bitmapWidth - rect.width(), y, paint);
            textWidth = getWidth();
        }
        else if (centered) {
            final float x = (bitmapWidth - rect.width()) / 2f;
            canvas.drawText(
                    renderedText,
                    x,
                    y,
                    paint);
            // The text then spans the control's width up to the right edge of the centered text,
            // so the border follows that edge.
            textWidth = getWidth() * ((rect.width() + x)/ (float) bitmapWidth);
        } else {
            canvas.drawText(
                    renderedText,
                    0,
                    y,
                    paint);
            textWidth = getWidth() * (rect.width() / (float) bitmapWidth);
        }

        // Re-measures the width, because the auto-width branch above set it from a different
        // ratio.
        setWidth(measureWidth());

        if (border != null) {
            border.setX(getBorderX());
        }
    }

    @Override
    public void init() {
        super.init();

        // renderText runs before the shader exists; the bitmap it makes is uploaded on the first
        // draw, since textureValid is still false.
        renderText();
        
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
                        "uniform vec4 u_Tint;\n" +
                        "uniform sampler2D v_Texture;\n" +
                        "varying vec2 texCoord;\n" +
                        "void main() {\n" +
                        "   gl_FragColor = u_Tint*texture2D(v_Texture, texCoord);\n" +
                        "}"
        );

        positionLocation = GLES20.glGetAttribLocation(shaderId, "a_Position");
        textureLocation = GLES20.glGetAttribLocation(shaderId, "a_Texture");
        samplerLocation = GLES20.glGetUniformLocation(shaderId, "v_Texture");
        mvpLocation = GLES20.glGetUniformLocation(shaderId, "u_MVP");
        tintLocation = GLES20.glGetUniformLocation(shaderId, "u_Tint");

        // The border is created only here. setBorderColor later only shows, hides or recolors an
        // existing border.
        if (borderColor != 0) {
            border = new RectangleControl();
            // Red, green and blue are read from bits 16-23, 8-15 and 0-7; the alpha byte is
            // ignored. For example, 0xFF3366CC gives 0.2, 0.4 and 0.8.
            border.setColor(((borderColor>>16) & 0xFF)/255f, ((borderColor>>8) & 0xFF)/255f, (borderColor & 0xFF)/255f);
            border.setPosition(getBorderX(), getY(), getZ()-0.1f);
            border.setPivot(0.0f, getPivotY());
            border.setParent(parent);
            border.setAlpha(1.0f);
            border.setSize(0.1f, getHeight());
            border.init();
        }
    }

    private float getBorderX() {
        // Places the border 0.1 UI units past the end of the text.
        return getX() + textWidth + 0.1f;
    }

    @Override
    public void dismiss() {
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
        if (border != null) {
            border.dismiss();
        }
        super.dismiss();
    }

    public void setTint(float r, float g, float b) {
        tint[0] = r;
        tint[1] = g;
        tint[2] = b;
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix, float[] parentMatrix, int eyeColor) {
        super.onDraw(viewMatrix, projectionMatrix, parentMatrix, eyeColor);

        if (!isVisible() || shaderId == -1) {
            return;
        }

        // Clearing dirty before rendering means a setter called during this draw is seen on the
        // next frame.
        if (dirty) {
            textureValid = false;
            dirty = false;
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        if (!textureValid) {
            if (bitmap == null) {
                renderText();
            }

            // If the upload throws, the bitmap is neither recycled nor cleared, so the next draw
            // skips rendering and retries the upload.
            try {
                if (bitmap != null) {
                    uploadTexture(bitmap);
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                HLog.error("TextboxControl", e.toString());
            }
        }

        final int textureId = this.textureId;
        if (textureId <= 0 || getAlpha() < 0.01f) {
            return;
        }

        calcModelViewProjection(viewMatrix, parentMatrix, eyeColor);

        if (getVisibilityTestResult(eyeColor) == 0) {
            return;
        }

        GLES20.glUseProgram(shaderId);

        // Set the vertex position attribute data.
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(textureLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureLocation);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, modelViewProjection, 0);

        tint[3] = getAlpha();
        GLES20.glUniform4fv(tintLocation, 1, tint, 0);

        // Bind the texture to this unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        GLES20.glUniform1i(samplerLocation, 0);

        // Draw the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disable vertex array
        GLES20.glDisableVertexAttribArray(textureLocation);

        // The border is repositioned at each draw, because textWidth can change whenever the text
        // is rendered again.
        if (border != null && blinkTime < blinkInterval) {
            border.setPosition(getBorderX(), getY(), getZ()-0.1f);
            border.onDraw(viewMatrix, projectionMatrix, parentMatrix, eyeColor);
        }
    }

    @Override
    public void onUpdate(long elapsedTime) {
        // Nothing updates until a texture has been uploaded. The blink phase comes from the wall
        // clock, not from elapsedTime.
        if (isVisible() && textureValid) {
            super.onUpdate(elapsedTime);

            if (border != null) {
                border.onUpdate(elapsedTime);
                blinkTime = System.currentTimeMillis() % (blinkInterval * 2L);
            }
        }
    }

    /**
     * Any previous texture is deleted first. A null or recycled bitmap leaves textureId at -1 and
     * textureValid unchanged.
     */
    public void uploadTexture(Bitmap bitmap) {
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
            textureId = -1;
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            textureId = GLUtils.loadTexture(bitmap);
            textureValid = true;
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int value) {
        backgroundColor = value;
        dirty = true;
    }

    public void setBorderColor(int value) {
        borderColor = value;
        if (border != null) {
            if (borderColor != 0) {
                border.setVisible(true);
                border.setColor(((borderColor>>16) & 0xFF)/255f, ((borderColor>>8) & 0xFF)/255f, (borderColor & 0xFF)/255f);
            }
            else {
                border.setVisible(false);
            }
        }
    }

    /**
     * Only marks the text dirty; the width follows on the next renderText through measureWidth.
     */
    public void removeLastChar() {
        if (!TextUtils.isEmpty(text)) {
            text = text.substring(0, text.length() - 1);
            dirty = true;
        }
    }

    /**
     * There is no call that turns centering off.
     */
    public void setCentered() {
        centered = true;
        dirty = true;
    }

    /**
     * Returns the current width unchanged unless autoWidth is set. It applies the same truncation
     * rule as renderText but tests borderColor rather than an existing border.
     */
    public float measureWidth() {
        float result = getWidth();
        if (!autoWidth) {
            return result;
        }

        final String renderedText;
        if (!TextUtils.isEmpty(text)) {
            if (borderColor != 0 || text.length() <= 100) {
                renderedText = text;
            } else {
                renderedText = text.substring(0, 98) + "…";
            }
        }
        else {
            renderedText = "";
        }

        Rect textBounds = new Rect();
        paint.getTextBounds(renderedText, 0, renderedText.length(), textBounds);
        // Empty bounds keep the current width. Example: a bounds width of 90 px, height 1 and font
        // height 30 give 3 UI units.
        if (!textBounds.isEmpty()) {
            // divide plain text width onto font height to get the width in UI units.
            float fontHeight = paint.descent() - paint.ascent();
            result = textBounds.width() * getHeight() / fontHeight;
        }
        return result;
    }

    public boolean getAutoWidth() {
        return autoWidth;
    }

    /**
     * The widget computes auto width by the height and text size in pixels. One can precompute the
     * width without actually doing the rendering.
     */
    public void setAutoWidth(boolean autoWidth) {
        // Only stores the flag; the width is recomputed at the next setText or renderText.
        this.autoWidth = autoWidth;
    }
}
