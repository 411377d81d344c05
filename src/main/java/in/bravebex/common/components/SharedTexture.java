/*
 * Stages a bitmap, turns it into a GL texture on demand and keeps the resulting id, with every
 * method synchronized on the instance. setBitmap and replaceBitmap swap the staged bitmap and
 * recycle the old one when recycleBitmaps is set. When a bitmap is staged, loadTexture deletes the
 * earlier texture, uploads the bitmap and drops it, so later calls just return the stored id.
 */
package in.bravebex.common.components;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import in.bravebex.common.opengl.GLUtils;

public class SharedTexture {

    public Bitmap bitmap = null;
    public int textureId = -1;
    public boolean recycleBitmaps = true;

    public synchronized void setBitmap(Bitmap newBitmap, boolean recycle) {
        replaceBitmap(newBitmap);
        // The flag changes after the swap, so whether the old bitmap is recycled depends on the
        // previous setting.
        recycleBitmaps = recycle;
    }

    public synchronized void replaceBitmap(Bitmap newBitmap) {
        try {
            if (recycleBitmaps && this.bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        bitmap = newBitmap;
    }


    public synchronized int loadTexture() {
        if (bitmap != null) {
            deleteTexture();
            if (!bitmap.isRecycled()) {
                try {
                    textureId = GLUtils.loadTexture(bitmap);

                    if(recycleBitmaps) {
                        bitmap.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                bitmap = null;
            }
        }
        return textureId;
    }

    public synchronized void deleteTexture() {
        if (this.textureId != -1) {
            int[] textures = new int[1];
            textures[0] = this.textureId;

            GLES20.glDeleteTextures(1, textures, 0);
        }

        this.textureId = -1;
    }
}
