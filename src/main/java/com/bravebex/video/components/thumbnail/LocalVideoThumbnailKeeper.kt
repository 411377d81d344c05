/*
 * Caches thumbnail JPEGs for local media files in the app's private files directory, naming each
 * cache file after the media's absolute path. getThumbnail generates only when the cached file is
 * missing or regeneration is forced. It then tries each generator in list order under a lock, and
 * returns the cache path whether or not generation succeeded.
 */
package com.bravebex.video.components.thumbnail

import android.content.Context
import `in`.bravebex.common.utils.HLog
import java.io.File

class LocalVideoThumbnailKeeper(private val context: Context,
                                private val thumbnailGenerators: List<IThumbnailGenerator>) {

    companion object {
        private val TAG = LocalVideoThumbnailKeeper::class.java.name
    }
    private val lock: Any = Any()

    fun getThumbnail(path: File, width: Int, height: Int, forceRegenerate: Boolean = false): String {
        val imageFileName = getCacheFileName(path)
        // Generators write through openFileOutput, which targets this same filesDir, so the path
        // checked here is the one they create.
        val cacheFile = context.filesDir.resolve(imageFileName)
        if (!cacheFile.exists() || forceRegenerate) {
            synchronized(lock) {
                generateThumbnail(path, imageFileName, width, height)
            }
        }

        return cacheFile.absolutePath
    }

    fun getCacheFileName(mediaPath: File): String {
        return toSafeFileName(mediaPath.absolutePath)
    }

    fun toSafeFileName(path: String): String {
        // Every character other than an ASCII letter, digit, dot or hyphen becomes an underscore,
        // so no slash survives; for example "/sdcard/a b.mp4" becomes "_sdcard_a_b.mp4" and then
        // "_sdcard_a_b.mp4.jpg".
        val safeFileName = path.replace("""[^a-zA-Z0-9.-]""".toRegex(), "_")
        val name = if (safeFileName.length <= 123) {
            var shortName = if (safeFileName.contains("/")) safeFileName.substring(1) else safeFileName
            shortName + ".jpg"
        } else {
            // Long names are cut and suffixed with the hash of the original path
            var shortName = if (safeFileName.contains("/") || safeFileName.contains(".")) {
                safeFileName.substring(1) } else safeFileName

            shortName = shortName.take(113)
            if (shortName.contains(".")) shortName = "_" + shortName.take(116)
            // The hash string is capped at 10 characters, so the longest long-branch result is 114
            // + 10 + 4 = 128 characters.
            val hash = path.hashCode().toString().let { if (it.length > 10) it.take(10) else it }
            shortName + hash + ".jpg"
        }
        return name
    }

    private fun generateThumbnail(file: File,
                                  imageFileName: String,
                                  width: Int,
                                  height: Int) {
        var isThumbnailGenerated = false

        // The first generator that succeeds ends the loop; later ones are not called.
        for (thumbnailGenerator in thumbnailGenerators) {
            if (thumbnailGenerator.tryGenerateImage(file, imageFileName, width, height)) {
                isThumbnailGenerated = true
                break
            }
        }

        if (!isThumbnailGenerated) {
            HLog.error(TAG, "Cannot generate thumbnail for path " + file.absolutePath)
        }
    }
}
