package in.bravebex.common.opengl;

import android.graphics.Bitmap;

/**
 * Tells an equirectangular panorama (360 x 180 degrees, so twice as wide as high) by its aspect
 * ratio.
 */
public class PanoramicPhotoRecognizer {
    /**
     * A score at or above this means panoramic: the aspect ratio is within the tolerance of 2:1.
     */
    public static final float PANORAMIC_THRESHOLD = 0.5f;

    /**
     * Returns 1 for an exact 2:1 image, falling linearly to PANORAMIC_THRESHOLD when the ratio is
     * off by tolerance (a fraction of 2:1), and to 0 at twice that.
     */
    public static float recognize(Bitmap bitmap, float tolerance) {
        final float deviation = Math.abs((float) bitmap.getWidth() / bitmap.getHeight() / 2f - 1f);
        return Math.max(0f, 1f - deviation / (2f * tolerance));
    }
}
