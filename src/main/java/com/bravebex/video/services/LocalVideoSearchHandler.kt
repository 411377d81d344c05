/*
 * Searches local folders for video files and reads metadata for single videos, each on a
 * background executor, and posts the results back on the same EventBus. Search requests run on a
 * one-thread pool, so they run one at a time in the order they were submitted. Metadata requests
 * run on a cached pool, so several can run at once. Both kinds of job share one
 * VideoMetadataReader. A search answers with LocalVideosFoundResultEvent, and a metadata read
 * answers with LocalVideoMetadataLoadedEvent keyed by the media path.
 */
package com.bravebex.video.services

import android.content.Context
import com.bravebex.executeIfActive
import com.bravebex.video.components.LocalFolderList
import com.bravebex.video.components.VideoMetadataReader
import com.bravebex.video.services.data.LocalVideoFileData
import com.bravebex.video.services.events.FindLocalVideosRequestEvent
import com.bravebex.video.services.events.GetVideoMetadataRequestEvent
import com.bravebex.video.services.events.LocalVideoMetadataLoadedEvent
import com.bravebex.video.services.events.LocalVideosFoundResultEvent
import de.greenrobot.event.EventBus
import `in`.bravebex.common.services.IHostedHandler
import `in`.bravebex.common.utils.HLog
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LocalVideoSearchHandler(val eventBus: EventBus,
                              private val context: Context) : IHostedHandler {
    private val searchExecutor: ExecutorService
    private val metadataExecutor: ExecutorService
    /**
     * Used by threads from both executors, so it can be called concurrently.
     */
    private val metadataReader: VideoMetadataReader

    init {
        this.searchExecutor = Executors.newFixedThreadPool(1)
        // Creates threads as requests arrive and reuses idle ones, so metadata reads do not wait
        // on each other.
        this.metadataExecutor = Executors.newCachedThreadPool()
        this.metadataReader = VideoMetadataReader(context)
    }

    fun onEvent(event: FindLocalVideosRequestEvent) {
        searchExecutor.executeIfActive {
            // The capacity of 100 only presizes the list; it still grows past 100 results.
            val files = ArrayList<LocalVideoFileData>(100)

            val folders = LocalFolderList().listFolders()
            // This set lives only for one search, so duplicates are dropped within a search but
            // every new request starts empty.
            val processedFiles = HashSet<String>()
            for (folder in folders) {
                // listFiles gives null for a missing or unreadable folder, which is then skipped;
                // only direct children are listed, with no recursion.
                File(folder).listFiles()?.forEach { file ->
                    // the same file may be reachable from several folders; size, date and name identify it
                    val fileId = String.format(Locale.ENGLISH, "%d:%d:%s", file.length(), file.lastModified(), file.name)
                    if (!processedFiles.contains(fileId)) {
                        // The id is recorded before the video check, so repeated non-video files
                        // are also skipped.
                        processedFiles.add(fileId)

                        if (metadataReader.isVideoFile(file)) {
                            files.add(LocalVideoFileData(file.absolutePath, file.parentFile.absolutePath))
                        }
                    }
                }
            }

            val count = files.size
            HLog.debug(TAG, "Local videos found ($count)")

            // Posted from the search thread, with the original request attached.
            eventBus.post(LocalVideosFoundResultEvent(event, files))
        }
    }

    fun onEvent(event: GetVideoMetadataRequestEvent) {
        metadataExecutor.executeIfActive {
            val mediaFile = File(event.mediaPath)
            // Width and height come from the request and default to 512 by 384.
            val metadata = metadataReader.readMetadata(mediaFile, event.width, event.height)
            eventBus.post(LocalVideoMetadataLoadedEvent(event.mediaPath, metadata))
        }
    }

    override fun isSticky(): Boolean {
        return false
    }

    companion object {
        val TAG = LocalVideoSearchHandler::class.java.simpleName
    }
}
