/*
 * Makes a thumbnail by letting LibVLC parse the media and render a frame of the requested size as
 * raw pixels, then encodes them as a JPEG in app-private storage. Each call holds an instance
 * lock, obtains a VLC instance and releases the media, the instance and VLCInstance before
 * encoding. An IOException is printed and reported as false; any other exception is rethrown after
 * the same releases.
 */
package com.bravebex.video.components.thumbnail

import android.content.Context
import android.graphics.Bitmap
import `in`.bravebex.media.VLCInstance
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.util.VLCUtil
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

class VlcThumbnailGenerator(private val context: Context) : IThumbnailGenerator {

    private val lock: Any = Any()

    override fun tryGenerateImage(pathToMedia: File, imageFileName: String, width: Int, height: Int): Boolean {

        synchronized(lock) {
            val mp = pathToMedia.absolutePath
            var media: Media? = null
            var libvlc: LibVLC? = null
            try {
                libvlc = VLCInstance.getInstance(context)
                media = Media(libvlc, mp)
                media.parse()

                val thumbnail = VLCUtil.getThumbnail(
                    media,
                    width,
                    height
                )
                // Released before the null check so VLC resources are freed on both the success
                // and the empty-result paths.
                media.release()
                libvlc.release()
                VLCInstance.release()
                if (thumbnail != null) {
                    // Raw ARGB pixels from VLC are encoded into a JPEG file
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    // The buffer must hold width × height × 4 bytes; for 320 × 180 that is 230,400
                    // bytes.
                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(thumbnail))
                    val outputStream = context.openFileOutput(imageFileName, Context.MODE_PRIVATE)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    outputStream.close()
                    bitmap.recycle()
                    return true
                }
            } catch (e: IOException) {
                media?.release()
                libvlc?.release()
                VLCInstance.release()
                e.printStackTrace()
            } catch (e: Exception) {
                media?.release()
                libvlc?.release()
                VLCInstance.release()
                throw e
            }
        }
        // Reached when VLC returned no pixels or an IOException was caught.
        return false
    }

}
