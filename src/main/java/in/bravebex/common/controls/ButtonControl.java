package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import in.bravebex.common.components.SharedTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A two-state image button: the normal image, or the focused one while it has focus. The image is
 * drawn at imageScale of the control's quad, times focusedScale while focused, around the centre;
 * the hit area keeps the control's size. Without bitmaps it shows the ImageControl image.
 */
public class ButtonControl extends ImageControl {
    private final SharedTexture normalTexture = new SharedTexture();
    private final SharedTexture focusedTexture = new SharedTexture();
    private boolean hasImages = false;
    private boolean hasFocusedImage = false;
    private float focusedScale = 1f;
    private float imageScale = 1f;

    /**
     * Callers recycle the bitmaps as soon as this returns, so copies are kept until onDraw uploads
     * them. A null focused image keeps the normal one while focused; a null normal image (a
     * resource that did not decode) shows nothing.
     */
    public void setBitmaps(@Nullable Bitmap normal, @Nullable Bitmap focused) {
        normalTexture.replaceBitmap(copyOf(normal));
        hasFocusedImage = focused != null;
        if (hasFocusedImage) {
            focusedTexture.replaceBitmap(copyOf(focused));
        }
        hasImages = true;
        showImage();
    }

    @Nullable
    private static Bitmap copyOf(@Nullable Bitmap bitmap) {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    private void showImage() {
        if (hasImages) {
            setSharedTexture(isFocused() && hasFocusedImage ? focusedTexture : normalTexture);
        }
    }

    /**
     * The image's size factor while focused; 1 keeps it unchanged.
     */
    public void setFocusedScale(float focusedScale) {
        this.focusedScale = focusedScale;
        invalidateSize();
    }

    /**
     * The image's size relative to the control's quad; 1 fills it.
     */
    public void setImageScale(float imageScale) {
        this.imageScale = imageScale;
        invalidateSize();
    }

    @Override
    public void updateSize() {
        super.updateSize();
        final float scale = imageScale * (isFocused() ? focusedScale : 1f);
        final float width = getWidth();
        final float height = getHeight();
        final float left = width * (1f - scale) / 2f;
        final float top = height * (1f - scale) / 2f;
        final float[] quad = {
                left, top, 0,
                width - left, top, 0,
                left, height - top, 0,
                width - left, height - top, 0
        };
        verticesBuffer = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        verticesBuffer.put(quad);
        verticesBuffer.position(0);
    }

    @Override
    public void focus() {
        super.focus();
        showImage();
        invalidateSize();
    }

    @Override
    public void unfocus() {
        super.unfocus();
        showImage();
        invalidateSize();
    }

    @Override
    public void dismiss() {
        normalTexture.deleteTexture();
        focusedTexture.deleteTexture();
        super.dismiss();
    }
}
