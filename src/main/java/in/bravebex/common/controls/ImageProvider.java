/*
 * Supplies a bitmap on demand. The image controls call getImage from a background thread.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;

public abstract class ImageProvider {
    public abstract Bitmap getImage();
}
