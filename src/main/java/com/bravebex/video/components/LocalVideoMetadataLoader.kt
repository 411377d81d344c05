/*
 * Requests video metadata over an event bus and routes each answer back to the callback registered
 * for the same file path. A call to loadMetadataForFile stores the callback under the path and
 * posts a request event. When a loaded event arrives, onEvent looks up that path, removes the
 * callback and invokes it. register must run before answers arrive, and close detaches the loader
 * from the bus.
 */
package com.bravebex.video.components

import com.bravebex.video.services.data.LocalVideoFileData
import com.bravebex.video.services.data.LocalVideoFileMetadata
import com.bravebex.video.services.events.GetVideoMetadataRequestEvent
import com.bravebex.video.services.events.LocalVideoMetadataLoadedEvent

import de.greenrobot.event.EventBus

import java.io.Closeable
import java.util.HashMap

class LocalVideoMetadataLoader(private val eventBus: EventBus) : Closeable {
    private var requestCounter: Int = 0
    private val callbacks = HashMap<String, ((LocalVideoFileMetadata) -> Unit)>()

    fun register() {
        eventBus.register(this)
    }

    fun loadMetadataForFile(videoFileData: LocalVideoFileData, callback: (LocalVideoFileMetadata) -> Unit) {
        synchronized(callbacks) {
            // Counts every request, repeats for a path included, so each posted event carries a
            // new number.
            requestCounter++
            if (callbacks.containsKey(videoFileData.path)) {
                // A repeat request for a pending path wraps both callbacks, so one answer for
                // "/a.mp4" invokes the first callback and then the second.
                val oldCallback = callbacks[videoFileData.path]
                callbacks[videoFileData.path] = { metaData ->
                    oldCallback?.invoke(metaData)
                    callback.invoke(metaData)
                }
            } else {
                callbacks[videoFileData.path] = callback
            }
            eventBus.post(
                GetVideoMetadataRequestEvent(
                    requestCounter,
                    videoFileData.path
                )
            )
        }
    }

    @Suppress("UNUSED")
    fun onEvent(event: LocalVideoMetadataLoadedEvent) {
        // The entry is removed under the lock, but the callback runs after the lock is released;
        // an answer for a path with no entry does nothing.
        synchronized(callbacks) { callbacks.remove(event.pathToMedia) }?.invoke(event.metadata)
    }

    override fun close() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }
    }
}
