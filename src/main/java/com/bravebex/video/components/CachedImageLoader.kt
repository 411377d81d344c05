/*
 * Loads bitmaps from file paths. It serves them from an in-memory cache when it can and otherwise
 * decodes them on a three-thread pool. A cache hit calls the callback at once on the caller's
 * thread. A miss calls it later on a pool thread, or never if the file is missing or cannot be
 * decoded. All tasks share the cache, so writes to it are guarded by locking on it.
 */
package com.bravebex.video.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bravebex.executeIfActive
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.common.utils.MemoryCache
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CachedImageLoader {

    companion object {
        private val tag = MemoryCache::class.java.name
    }

    private val memoryCache = MemoryCache()
    /**
     * Up to three files decode at once, and further requests wait their turn.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)

    fun loadImage(path: String, callback: (Bitmap) -> Unit) {
        val cachedBitmap = memoryCache.get(path)
        if (cachedBitmap != null) {
            callback(cachedBitmap)
            return
        }

        executor.executeIfActive {
            HLog.debug(tag, "Cache miss $path")
            val file = File(path)
            if (file.exists()) {
                val bitmap = BitmapFactory.decodeFile(path)
                if (bitmap != null) {
                    // Another task may have cached the same path meanwhile; keep the first one.
                    val cachedBitmap =
                        synchronized(memoryCache) {
                            var resultBitmap = memoryCache[path]
                            if (resultBitmap == null) {
                                resultBitmap = bitmap
                                memoryCache.put(path, bitmap)
                            }
                            resultBitmap
                        }

                    callback(cachedBitmap)
                } else {
                    HLog.error(tag, "Bitmap is null for $path")
                }
            } else {
                HLog.error(tag, "Bitmap file $path doesn't exist")
            }
        }
    }
}
