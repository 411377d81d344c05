/*
 * Turns a sprite's atlas frame, untrimmed source size, packed source rectangle and trim ratios
 * into two direct float buffers for drawing: texture coordinates and a quad of vertices. The
 * setters only store rectangles, and prepare, updateTexCoords and updateVertices compute from
 * them, while setTrimRatio recomputes both. hasGeometry records whether the last computation found
 * a non-empty area, and isRenderable combines it with the uv size and trim limits.
 */
package in.bravebex.common.components;

import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A region of an atlas texture shared with other sprites. texCoordBuffer holds four x,y corners
 * divided by the sheet size. vertexBuffer holds four x,y,0 corners in uv units.
 */
public class Sprite {

    /**
     * May be shared by many sprites; getTextureId returns -1 while it is null.
     */
    protected SharedTexture texture = null;
    /**
     * Pixel rectangle of the packed frame on the sheet, stored by setFrame as x, y, x + w, y + h.
     */
    protected Rect frameRect = new Rect();
    /**
     * Target size of the vertex quad; setUvSize always keeps its origin at 0,0, so only its width
     * and height are used.
     */
    protected RectF uvRect = new RectF(0f, 0f, 1f, 1f);
    /**
     * Fractions of the source width and height to cut from each edge; 0.1 on a source 100 pixels
     * wide cuts 10 pixels.
     */
    protected RectF trimRatio = new RectF(0, 0, 0, 0);

    protected Rect sourceSize = new Rect();
    /**
     * Where the packed pixels sit inside the source; its gap to sourceSize is the margin the
     * computations treat as already removed.
     */
    protected Rect spriteSourceRect = new Rect();
    protected Rect sheetSize = new Rect();
    protected String name = null;
    protected boolean keepAspectRatio = true;
    /**
     * Linear rather than nearest sampling when drawn; read by SpriteControl.
     */
    protected boolean filtering = false;

    /**
     * Set once by prepare and never cleared, not even by release.
     */
    protected boolean buffersInitialized = false;
    protected boolean hasGeometry = false;
    protected FloatBuffer texCoordBuffer = null;
    protected FloatBuffer vertexBuffer = null;
    private float[] vertices = null;

    public Sprite(SharedTexture texture) {
        this.texture = texture;
    }

    /**
     * Shares the same SharedTexture; the rectangles are copied, so edits to one sprite leave the
     * other alone. Only the texture coordinate buffer is built here.
     */
    public Sprite(Sprite sprite) {
        this.texture = sprite.texture;
        this.frameRect = new Rect(sprite.frameRect);
        this.uvRect = new RectF(sprite.uvRect);
        this.trimRatio = new RectF(sprite.trimRatio);
        this.sourceSize = new Rect(sprite.sourceSize);
        this.spriteSourceRect = new Rect(sprite.spriteSourceRect);
        this.sheetSize = new Rect(sprite.sheetSize);
        this.keepAspectRatio = sprite.keepAspectRatio;
        this.filtering = sprite.filtering;
        this.name = sprite.name;
        prepare();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFrame(int frameX, int frameY, int frameWidth, int frameHeight) {
        frameRect.set(frameX, frameY, frameX + frameWidth, frameY + frameHeight);
    }

    public void setUvSize(float uvWidth, float uvHeight) {
        uvRect.set(0f, 0f, uvWidth, uvHeight);
    }

    public void setSourceSize(int width, int height) {
        sourceSize.set(0, 0, width, height);
    }

    public void setSpriteSourceRect(int left, int top, int width, int height) {
        spriteSourceRect.set(left, top, left + width, top + height);
    }

    /**
     * With a zero height this double division yields Infinity or NaN instead of throwing.
     */
    public double getAspectRatio() {
        return (double) sourceSize.width() / sourceSize.height();
    }

    public int getTextureId() {
        // loadTexture may upload a pending bitmap with GL calls, so this needs a current GL
        // context.
        return texture == null ? -1 : texture.loadTexture();
    }

    /**
     * Only the first call does work. Setter changes made after it need an explicit updateTexCoords.
     * An empty spriteSourceRect falls back to the whole source, meaning no transparent margin.
     */
    public void prepare() {
        if (!buffersInitialized) {
            buffersInitialized = true;

            if (spriteSourceRect.isEmpty()) {
                spriteSourceRect.set(sourceSize);
            }

            // Float.SIZE is 32 bits, so 8 * 32 / 8 gives 32 bytes: four corners of two floats
            // each.
            final int size = 8 * Float.SIZE / 8;

            texCoordBuffer = ByteBuffer.allocateDirect(size)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();

            updateTexCoords();
        }
    }

    /**
     * When texCoords are null the buffer keeps its old contents, but hasGeometry is false.
     */
    public void updateTexCoords() {
        // Allocating here lets this run before prepare or after release.
        if (texCoordBuffer == null) {
            texCoordBuffer = ByteBuffer.allocateDirect(8 * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            texCoordBuffer.clear();
        }

        final float[] texCoords = computeTexCoords();

        hasGeometry = texCoords != null;

        if (hasGeometry) {
            texCoordBuffer.put(texCoords);
            texCoordBuffer.position(0);
        }
    }

    public float[] computeTexCoords() {
        final float trimLeft = sourceSize.width() * trimRatio.left;
        final float trimRight = sourceSize.width() * trimRatio.right;
        final float trimTop = sourceSize.height() * trimRatio.top;
        final float trimBottom = sourceSize.height() * trimRatio.bottom;

        // Trim only moves an edge inward by the part not already covered by the packing margin.
        // Example: source width 100 and left ratio 0.1 give trimLeft 10; with
        // spriteSourceRect.left 4 and frame left 200, left is max(200, 206) = 206.
        float left = Math.max(frameRect.left, frameRect.left + trimLeft - spriteSourceRect.left);
        float top = Math.max(frameRect.top, frameRect.top + trimTop - spriteSourceRect.top);
        // On the right the margin is sourceSize.right minus spriteSourceRect.right; with a margin
        // of 4 and trimRight 10 the edge moves 6 pixels in, and min keeps it from moving outward.
        float right = Math.min(frameRect.right, frameRect.right + (sourceSize.right - spriteSourceRect.right) - trimRight);
        float bottom = Math.min(frameRect.bottom, frameRect.bottom + (sourceSize.bottom - spriteSourceRect.bottom) - trimBottom);

        if(!(left < right && top < bottom)) {
            return null;
        }

        // Corners run top-left, top-right, bottom-left, bottom-right; a sheet size left at zero
        // makes these Infinity or NaN.
        return new float[] {
                left  / sheetSize.width(), top / sheetSize.height(),
                right / sheetSize.width(), top / sheetSize.height(),
                left  / sheetSize.width(), bottom / sheetSize.height(),
                right / sheetSize.width(), bottom / sheetSize.height(),
        };
    }

    public void updateVertices() {
        if (vertexBuffer == null) {
            vertexBuffer = ByteBuffer.allocateDirect(12 * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            vertexBuffer.clear();
        }

        // Per-axis factors from source pixels to uv units; a 200 by 100 source in a 1 by 1 uvRect
        // gives 0.005 and 0.01.
        final double scaleX = (double) uvRect.width() / sourceSize.width();
        final double scaleY = (double) uvRect.height() / sourceSize.height();
        final float trimLeft = sourceSize.width() * trimRatio.left;
        final float trimRight = sourceSize.width() * trimRatio.right;
        final float trimTop = sourceSize.height() * trimRatio.top;
        final float trimBottom = sourceSize.height() * trimRatio.bottom;

        float left, top, right, bottom;
        // When set, each axis uses its own factor, so the source exactly fills uvRect.
        if (keepAspectRatio) {
            // Max and min pick whichever inset is deeper, the packing margin or the trim, before
            // scaling.
            left = (float) (Math.max(spriteSourceRect.left, trimLeft) * scaleX);
            top = (float) (Math.max(spriteSourceRect.top, trimTop) * scaleY);

            right = (float) (Math.min(spriteSourceRect.right, sourceSize.right - trimRight) * scaleX);
            bottom = (float) (Math.min(spriteSourceRect.bottom, sourceSize.bottom - trimBottom) * scaleY);
        } else {
            // Otherwise the smaller factor is used on both axes and the quad is centred; in the
            // 200 by 100 example the factor is 0.005, the scaled height is 0.5, deltaY is 0.25 and
            // y runs from 0.25 to 0.75.
            final double scale = Math.min(scaleX, scaleY);

            left = (float) (Math.max(spriteSourceRect.left, trimLeft) * scale);
            top = (float) (Math.max(spriteSourceRect.top, trimTop) * scale);

            right = (float) (Math.min(spriteSourceRect.right, sourceSize.right - trimRight) * scale);
            bottom = (float) (Math.min(spriteSourceRect.bottom, sourceSize.bottom - trimBottom) * scale);

            final float deltaX = (uvRect.width() - (float)(sourceSize.width() * scale)) / 2f;
            final float deltaY = (uvRect.height() - (float)(sourceSize.height() * scale)) / 2f;

            left += deltaX;
            top += deltaY;
            right += deltaX;
            bottom += deltaY;
        }

        // This overwrites the flag set by updateTexCoords, so whichever of the two runs last
        // decides it.
        hasGeometry = left < right && top < bottom;
        if (hasGeometry) {
            // We have the numbers, put the data in the buffer.
            vertices = new float[]{
                    left, top, 0.0f,
                    right, top, 0.0f,
                    left, bottom, 0.0f,
                    right, bottom, 0.0f
            };
            // getVertices returns this array. It is null before the first success and left stale
            // when a later update has no geometry.
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);
        }
    }

    public FloatBuffer getTexCoordBuffer() {
        return texCoordBuffer;
    }

    public void setSheetSize(int sheetWidth, int sheetHeight) {
        sheetSize.set(0, 0, sheetWidth, sheetHeight);
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public boolean isFiltering() {
        return filtering;
    }

    public void setFiltering(boolean filtering) {
        this.filtering = filtering;
    }

    public boolean isRenderable() {
        // Needs a non-empty uvRect, trim sums below 1 on both axes and geometry from the last
        // update; for example left 0.6 with right 0.4 fails.
        return !uvRect.isEmpty()
                && !(trimRatio.left + trimRatio.right >= 1)
                && !(trimRatio.top + trimRatio.bottom >= 1)
                && hasGeometry;
    }

    /**
     * Vertices are updated first, so hasGeometry ends up as the tex coord result.
     */
    public void setTrimRatio(float left, float top, float right, float bottom) {
        trimRatio.set(left, top, right, bottom);

        updateVertices();
        updateTexCoords();
    }

    /**
     * Drops both buffers; prepare will not rebuild them, but updateTexCoords and updateVertices
     * allocate new ones on their next call.
     */
    public void release() {
        if (vertexBuffer != null) {
            vertexBuffer.clear();
            vertexBuffer = null;
        }
        if (texCoordBuffer != null) {
            texCoordBuffer.clear();
            texCoordBuffer = null;
        }
    }

    public float[] getVertices() {
        return vertices;
    }
}
