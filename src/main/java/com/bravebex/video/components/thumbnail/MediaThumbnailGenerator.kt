/*
 * Writes a video thumbnail by asking the Android framework for a frame and saving it as a
 * full-quality JPEG under the given name in app-private storage.
 */
package com.bravebex.video.components.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.bravebex.runSafely
import java.io.File

class MediaThumbnailGenerator(val context: Context) : IThumbnailGenerator {

    override fun tryGenerateImage(pathToMedia: File,
                                  imageFileName: String,
                                  width: Int,
                                  height: Int): Boolean {
        // Becomes true only after the JPEG has been written and the bitmap recycled; a null frame
        // leaves it false.
        var result = false
        runSafely {
            // The frame comes at the framework's MINI_KIND size; the call returns null when no
            // frame can be extracted.
            val bitmap = ThumbnailUtils.createVideoThumbnail(pathToMedia.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)

            if (bitmap != null) {
                val outputStream = context.openFileOutput(imageFileName, Context.MODE_PRIVATE)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                outputStream.close()
                bitmap.recycle()
                result = true
            }
        }
        return result
    }
}
