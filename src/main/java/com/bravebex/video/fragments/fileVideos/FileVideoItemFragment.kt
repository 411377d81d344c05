/*
 * Shows one local video file as a focusable tile with a title, a duration and a thumbnail.
 * configure must run before anything else, since it creates the view control every other method
 * reaches through a lateinit field. bind shows metadata already on the item at once; otherwise it
 * shows the file name, a zero duration and a placeholder icon and asks the metadata loader for the
 * rest. clear empties the title and restores the placeholder icon and zero duration, and clicks
 * report the bound position through the callback from setClickCallback.
 */
package com.bravebex.video.fragments.fileVideos

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.bravebex.video.components.ImageLoaderByViewId
import com.bravebex.video.components.LocalVideoMetadataLoader
import com.bravebex.video.fragments.AbstractVideoItemFragment
import com.bravebex.video.services.data.LocalVideoFileData
import com.bravebex.video.services.data.LocalVideoFileMetadata
import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.OnControlFocus
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.video.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class FileVideoItemFragment(sceneManager: SceneManager,
                            resourcesManager: ResourcesManager,
                            soundManager: SoundManager) : AbstractVideoItemFragment<LocalVideoFileData>(sceneManager, resourcesManager, soundManager) {

    private val thumbnailLoader = ImageLoaderByViewId(resourcesManager, R.id.icon)
    /**
     * Set only by configure; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewControl: ViewControl

    private var metadataLoader: LocalVideoMetadataLoader? = null
    private var clickCallback: ((position: Int) -> Unit)? = null
    /**
     * Compared by identity in the metadata callback so a result for an item this tile no longer
     * shows is dropped.
     */
    private var boundItem: LocalVideoFileData? = null

    fun setMetadataLoader(loader: LocalVideoMetadataLoader) {
        metadataLoader = loader
    }

    override fun configure(width: Float, height: Float) {
        alpha = 1f
        viewControl = ViewControl(resourcesManager)
        viewControl.alpha = 1f
        viewControl.disableWhenTransparent = true
        // The centre pivot makes the 1.05 focus scale grow the tile evenly on all sides.
        viewControl.setPivot(0.5f, 0.5f)
        viewControl.setFixedSize(width, height)
        viewControl.setOnFocusListener(object : OnControlFocus {
            override fun onFocusGained(control: Control) {
                control.setScale(1.05f)
            }

            override fun onFocusLost(control: Control) {
                control.setScale(1.0f)
            }
        })
        viewControl.view = LayoutInflater.from(resourcesManager.context).inflate(R.layout.file_video_item, null)
        addControl(viewControl)
    }

    /**
     * Treats the duration as a UTC epoch time and prints its time of day, so 3,665,000 ms gives
     * "01:01:05" and anything of 24 hours or more wraps, e.g. 90,000,000 ms (25 h) gives
     * "01:00:00".
     */
    fun formatDuration(durationMs: Long): String {
        val date = Date(durationMs)
        val format = SimpleDateFormat("HH:mm:ss")
        // UTC keeps the device's time-zone offset out of the result.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    /**
     * A null argument empties the title, restores the placeholder icon and shows 00:00:00.
     */
    fun showMetadata(metadata: LocalVideoFileMetadata?) {
        (viewControl.findViewById(R.id.title) as TextView).text = metadata?.title  ?: ""
        if (metadata != null) {
            val thumbnail = File(metadata.thumbnailPath)
            thumbnailLoader.loadFile(viewControl, thumbnail)
        } else {
            (viewControl.findViewById(R.id.icon) as ImageView).setImageResource(R.drawable.preview_icon)
        }
        (viewControl.findViewById(R.id.duration) as TextView).text = metadata?.let { formatDuration(it.duration) }  ?: formatDuration(0L)
        viewControl.requestInflate()
        viewControl.isVisible = true
    }

    override fun bind(itemDescription: LocalVideoFileData, position: Int) {
        boundItem = itemDescription
        itemDescription.metadata?.let {
            (viewControl.findViewById(R.id.title) as TextView).text = it.title
            (viewControl.findViewById(R.id.duration) as TextView).text = formatDuration(it.duration)
            val thumbnail = File(it.thumbnailPath)
            thumbnailLoader.loadFile(viewControl, thumbnail)
        } ?: run {
            // The loader may answer later, when the tile may have been rebound, hence the identity
            // check before showing the result.
            metadataLoader?.loadMetadataForFile(itemDescription) { metadata ->
                if (boundItem === itemDescription) showMetadata(metadata)
            }
            (viewControl.findViewById(R.id.duration) as TextView).text = formatDuration(0L)
            (viewControl.findViewById(R.id.title) as TextView).text = File(itemDescription.path).name
            (viewControl.findViewById(R.id.icon) as ImageView).setImageResource(R.drawable.preview_icon)
        }
        viewControl.requestInflate()
        viewControl.isVisible = true

        // The listener is replaced on every bind and captures this bind's position.
        viewControl.onClickListener = object : OnControlClick {
            override fun click(control: Control) {
                clickCallback?.invoke(position)
            }
        }
    }

    override fun clear() {
        showMetadata(null)
    }

    override fun release() {

    }

    fun setClickCallback(callback: (position: Int) -> Unit) {
        clickCallback = callback
    }
}
