/*
 * Supplies a grid menu with one ViewControl per local video: createItem builds a transparent
 * control from the video_item layout, bindItem fills it from the videos list, and recycleItem
 * resets it for reuse. A video that already carries metadata gets its title and thumbnail at once.
 * Otherwise its file name stands in as the title and onMetadataRequest is called with its path,
 * with the control remembered under that path. The grid uses one to three columns, depending on
 * the list size, and always five rows.
 */
package com.bravebex.video.scenes

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.bravebex.runSafely
import com.bravebex.video.components.CachedImageLoader
import com.bravebex.video.services.data.LocalVideoFileData
import com.bravebex.video.services.data.LocalVideoFileMetadata
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.controls.menus.AbstractMenuAdapter
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.video.R
import java.io.Closeable
import java.io.File

class LocalVideosMenuAdapter(
    private val resources: ResourcesManager,
    private val imageLoader: CachedImageLoader,
    private val inflater: LayoutInflater
): AbstractMenuAdapter<ViewControl>, Closeable {
    /**
     * Receives the position in videos of the clicked item.
     */
    var onItemClick: (position: Int) -> Unit = {}
    /**
     * While this is null, items without metadata keep their file-name title and nothing is
     * requested.
     */
    var onMetadataRequest: ((path: String) -> Unit)? = null

    /**
     * Maps a path to the control last bound for it while its metadata was requested; a later bind
     * of the same path replaces the entry.
     */
    private val controls = hashMapOf<String, ViewControl>()

    private val metadataCache = hashMapOf<String, LocalVideoFileMetadata>()

    var videos = ArrayList<LocalVideoFileData>()

    override fun bindItem(control: ViewControl?, position: Int) {
        control ?: return

        // A position past the end of videos leaves the control as it is.
        videos.getOrNull(position)?.let { data ->
            control.setOnClickListener {
                // The position is captured when the item is bound, so it must still match videos
                // when the click arrives.
                onItemClick.invoke(position)
            }

            if (data.metadata != null) {
                bindMetadata(control, data.metadata)
            } else {
                // For example, "/videos/clip.mp4" is shown as "clip".
                setTitle(control, File(data.path).nameWithoutExtension)

                // When metadata for this path is already cached, it is bound directly and not
                // requested again.
                if (!metadataCache.containsKey(data.path)) {
                    controls.put(data.path, control)
                    onMetadataRequest?.invoke(data.path)
                } else {
                    metadataCache[data.path]?.let { bindMetadata(control, it) }
                }
            }
            control.requestInflate()
            control.isVisible = true
        }
    }

    override fun destroyItem(control: ViewControl?) {
    }

    override fun createItem(width: Float, height: Float): ViewControl {
        return ViewControl(resources).apply {
            alpha = 0f
            setPivot(0.5f, 0.5f)
            setFixedSize(width, height)

            val view = inflater.inflate(R.layout.video_item, null)

            setView(view)
        }
    }

    override fun recycleItem(control: ViewControl?) {
        control?.let {
            // Puts back the empty title and placeholder icon so a reused control shows nothing
            // from its previous video.
            setTitle(it, "")
            (it.findViewById(R.id.icon) as ImageView).setImageResource(R.drawable.preview_icon)
            it.requestInflate()
            it.isVisible = false
        }
    }

    private fun setTitle(control: ViewControl, text: String) {
        (control.findViewById(R.id.title) as TextView).text = text
    }

    private fun loadThumbnail(control: ViewControl, path: String) {
        runSafely {
            // The bitmap arrives in the callback, which also redraws the control and shows it.
            imageLoader.loadImage(path) { bitmap ->
                (control.findViewById(R.id.icon) as ImageView).setImageBitmap(bitmap)
                control.requestInflate()
                control.isVisible = true
            }
        }
    }

    private fun bindMetadata(control: ViewControl, metadata: LocalVideoFileMetadata) {
        setTitle(control, metadata.title)
        loadThumbnail(control, metadata.thumbnailPath)
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    /**
     * For example, 0 to 5 videos give 1 column, 7 give 2 and 12 give 3.
     */
    override fun getColumnCount(): Int {
        val videoCount = itemCount

        return if (videoCount <= 5) {
            1
        } else if (videoCount <= 10) {
            2
        } else {
            3
        }
    }

    override fun getRowCount(): Int {
        return 5
    }

    override fun close() {

    }

    companion object {
        private val TAG = LocalVideosMenuAdapter::class.java.simpleName
    }
}
