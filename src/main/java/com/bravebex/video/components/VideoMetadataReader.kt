/*
 * Reads a local video's title and duration through LibVLC and attaches a thumbnail from a
 * thumbnail keeper. readMetadata takes the shared VLC instance, parses the media with audio,
 * subtitles and on-screen display turned off, and releases the media, the library handle and the
 * instance. It then returns the metadata with the keeper's thumbnail. isVideoFile decides whether
 * a file is a video by checking its extension against LibVLC's list of video extensions.
 */
package com.bravebex.video.components

import android.content.Context

import com.bravebex.video.components.thumbnail.IThumbnailGenerator
import com.bravebex.video.components.thumbnail.LocalVideoThumbnailKeeper
import com.bravebex.video.components.thumbnail.MediaThumbnailGenerator
import com.bravebex.video.components.thumbnail.VlcThumbnailGenerator
import com.bravebex.video.services.data.LocalVideoFileMetadata

import `in`.bravebex.media.VLCInstance

import java.io.File

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.util.Extensions

class VideoMetadataReader(private val context: Context) {
    /**
     * Both generators are passed to the keeper in this order: media first, then VLC.
     */
    private val thumbnailKeeper: LocalVideoThumbnailKeeper =
        LocalVideoThumbnailKeeper(
            context, listOf<IThumbnailGenerator>(
                MediaThumbnailGenerator(context),
                VlcThumbnailGenerator(context)
            )
        )

    fun readMetadata(
        file: File,
        thumbnailWidth: Int,
        thumbnailHeight: Int
    ): LocalVideoFileMetadata {
        val filePath = file.absolutePath
        // Locking on the keeper means only one call at a time in this reader, covering both
        // parsing and thumbnail generation.
        synchronized(thumbnailKeeper) {
            var libVLC: LibVLC? = null
            var media: Media? = null
            // Becomes true once the VLC objects are released, so an exception from getThumbnail
            // does not release them a second time.
            var released = false
            try {
                libVLC = VLCInstance.getInstance(context)
                media = Media(libVLC, filePath)
                media.addOption(":no-audio")
                media.addOption(":no-spu")  // subtitles
                media.addOption(":no-osd")  // on-screen display
                media.parse()

                val metaTitle = media.getMeta(Media.Meta.Title)
                // An empty or missing title falls back to the file name, so "clip.mp4" becomes
                // "clip".
                val videoTitle =
                    if (metaTitle.isNullOrEmpty()) file.nameWithoutExtension else metaTitle
                val duration = media.duration
                // These are released before the thumbnail is requested, so the keeper runs without
                // this reader's VLC objects held.
                media.release()
                libVLC.release()
                VLCInstance.release()
                released = true
                return LocalVideoFileMetadata(
                    videoTitle,
                    duration,
                    thumbnailKeeper.getThumbnail(
                        file,
                        thumbnailWidth,
                        thumbnailHeight
                    )
                )
            } catch (e: Exception) {
                // Releases whatever was created and not yet released, then rethrows to the caller.
                if (!released) {
                    media?.release()
                    libVLC?.release()
                    VLCInstance.release()
                }
                throw e
            }
        }
    }

    fun isVideoFile(file: File): Boolean {
        // A name with no dot yields the whole name, so "movie" is checked as ".movie". Only a name
        // ending in a dot gives an empty extension. "clip.MP4" becomes ".mp4".
        val fileExtension = file.name.substringAfterLast('.').toLowerCase()
        return if (fileExtension.isEmpty()) {
            false
        } else {
            Extensions.VIDEO.contains(".$fileExtension")
        }
    }
}
