/*
 * A seek bar: a two-image bar whose filled part is set by setProgress, and a selector image that
 * follows the cursor while the bar has focus. getCursorPosition gives the cursor's horizontal
 * position as a 0 to 1 fraction, or -1 when there is none, and the owner uses it to seek.
 */
package in.bravebex.common.controls;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.R;
import in.bravebex.common.framework.ResourcesManager;

@Deprecated
public class ProgressControl extends FrameLayout {

    private DoubleImageControl progressImage;
    private ImageControl selectorImage;

    public ProgressControl(ResourcesManager resourcesManager) {
        super(resourcesManager);
        setForcedFocus(true);
        setFocusEventsMode(1);
    }

    public void setProgress(int position, int duration) {
        // The fraction is clamped to [0, 1], and a zero duration gives 0, e.g. 1500 of 6000 gives
        // 0.25, and a negative duration gives 0.
        float progress = (float) Math.max(0, Math.min(1, duration == 0 ? 0 : (double) position / (double) duration));

        progressImage.setProgress(progress);
    }

    @Override
    public void init() {
        super.init();

        final Resources resources = getResourcesManager().getResources();
        Bitmap progressBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.progress_background);
        Bitmap progressSelectBitmap = BitmapFactory.decodeResource(resources, R.drawable.progress_background_select);

        float width = getWidth();
        float height = getHeight();

        float halfWidth = width / 2;
        float halfHeight = height / 2;

        // The bar height keeps the background image's aspect at the control width, e.g. a 300x20
        // image at width 15 gives 1.
        float progressHeight = width * progressBackgroundBitmap.getHeight() / progressBackgroundBitmap.getWidth();

        progressImage = new DoubleImageControl();
        progressImage.setSize(width, progressHeight);
        progressImage.setFocusable(false);
        progressImage.setPivot(0.5f, 0.5f);
        progressImage.setPosition(halfWidth, halfHeight, 0);
        progressImage.setSortIndex(sortIndex);
        progressImage.loadTextures(progressBackgroundBitmap, progressSelectBitmap);
        progressImage.setProgress(0f);

        // The bitmaps are recycled right after loadTextures, so that call must be finished with
        // them by this point.
        progressBackgroundBitmap.recycle();
        progressSelectBitmap.recycle();

        addControl(progressImage);

        selectorImage = new ImageControl();
        selectorImage.setImageProvider(new ImageProvider() {
            @Override
            public Bitmap getImage() {
                return BitmapFactory.decodeResource(resources, R.drawable.progress_selector);
            }
        });
        // The selector is 2.2 times the bar height, capped at the control height.
        float maxSize = Math.min(height, progressHeight * 2.2f);
        selectorImage.setSize(maxSize, maxSize);
        selectorImage.setSortIndex(sortIndex + 1);
        selectorImage.setPosition(halfWidth, halfHeight, -0.2f);
        selectorImage.setPivot(0.5f, 0.5f);
        selectorImage.setFocusable(false);

        addControl(selectorImage);
    }

    public double getCursorPosition() {
        Vector3d position = getCursor();
        // A z of -1 means the cursor is not on the bar; otherwise x is treated as a fraction of
        // the width, which focus multiplies by the width.
        return position.z != -1f ? position.x : -1f;
    }

    @Override
    public void focus() {
        super.focus();
        float position = (float) getCursorPosition();
        // The selector is shown only when there is a cursor position; unfocus hides it again.
        if (position != -1f) {
            selectorImage.setX(position * getWidth());
            selectorImage.setVisible(true);
        }
    }

    @Override
    public void unfocus() {
        selectorImage.setVisible(false);
        super.unfocus();
    }

}
