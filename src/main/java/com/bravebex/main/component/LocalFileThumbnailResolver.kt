package com.bravebex.main.component

import com.bravebex.video.services.data.LocalVideoFileData
import com.bravebex.video.services.events.GetVideoMetadataRequestEvent
import com.bravebex.video.services.events.LocalVideoMetadataLoadedEvent
import de.greenrobot.event.EventBus
import java.io.Closeable

/** Resolves thumbnails for local video files */
class LocalFileThumbnailResolver(private val eventBus: EventBus) : Closeable {
    private var requestId: Int = 0
    private val callbacks = HashMap<String, ((String) -> Unit)>()

    fun register() {
        eventBus.register(this)
    }

    /**
     * Requests file's thumbnail and invokes callback when it's done
     * @param videoFileData A video file data containing path to the video file
     * @param callback Result callback that will be called on thumbnail loading success
     */
    fun resolveThumbnailForFile(videoFileData: LocalVideoFileData, callback: (thumbnailPath: String) -> Unit) {
        synchronized(callbacks) {
            requestId++
            eventBus.post(GetVideoMetadataRequestEvent(requestId, videoFileData.path))

            // When several requests for the same path overlap, their callbacks are chained, so
            // every one runs, earlier ones first.
            if (callbacks.containsKey(videoFileData.path)) {
                val previousCallback = callbacks[videoFileData.path]
                callbacks[videoFileData.path] = {
                    previousCallback?.invoke(it)
                    callback(it)
                }
            } else {
                callbacks[videoFileData.path] = callback
            }
        }
    }

    /**
     * EventBus delivers events to methods named onEvent.
     */
    fun onEvent(event: LocalVideoMetadataLoadedEvent) {
        // The callback is taken out of the map, so it runs only once.
        val callback = synchronized(callbacks) { callbacks.remove(event.pathToMedia) }

        callback?.invoke(event.metadata.thumbnailPath)
    }

    override fun close() {
        // The check allows close to be called before register, or more than once.
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }
    }
}
