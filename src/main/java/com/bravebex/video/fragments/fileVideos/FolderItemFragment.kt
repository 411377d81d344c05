/*
 * Draws one folder of local videos as a grid tile showing the folder name and a thumbnail from the
 * first video's metadata. configure must run first because it builds the ViewControl from the
 * file_video_item layout, and bind and clear look up views in it. Each bind bumps and captures a
 * generation counter, so a metadata callback that arrives after the tile was rebound is dropped
 * instead of drawing a stale thumbnail. A tap hands the bound folder's whole video list to the
 * click callback, and dismiss releases the image loader.
 */
package com.bravebex.video.fragments.fileVideos

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.bravebex.video.components.ImageLoaderByViewIdWithIcon
import com.bravebex.video.components.LocalVideoMetadataLoader
import com.bravebex.video.fragments.AbstractVideoItemFragment
import com.bravebex.video.services.data.LocalVideoFileData
import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.OnControlFocus
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.video.R
import java.io.File

class FolderItemFragment(
    sceneManager: SceneManager,
    resourcesManager: ResourcesManager,
    soundManager: SoundManager
) : AbstractVideoItemFragment<ArrayList<LocalVideoFileData>>(sceneManager, resourcesManager, soundManager) {
    /**
     * Built with the icon view id and the upload_folder_icon drawable, and loads thumbnails into
     * the tile's view.
     */
    private val imageLoader = ImageLoaderByViewIdWithIcon(
        resourcesManager,
        R.id.icon,
        R.drawable.upload_folder_icon
    ).apply {
        setFractions(0.1F, 0.3F, 0.5F, 0.9F)
    }
    private var metadataLoader: LocalVideoMetadataLoader? = null
    private var onClickCallback: ((ArrayList<LocalVideoFileData>) -> Unit)? = null
    /**
     * bind writes this and loader callbacks read it, possibly from another thread; volatile makes
     * the latest value visible there.
     */
    @Volatile
    private var bindGeneration = 0
    /**
     * Assigned only in configure, so calling bind or clear before it throws as an uninitialized
     * lateinit.
     */
    private lateinit var viewControl: ViewControl

    fun setMetadataLoader(loader: LocalVideoMetadataLoader) {
        this.metadataLoader = loader
    }

    override fun configure(width: Float, height: Float) {
        alpha = 1F

        viewControl = ViewControl(resourcesManager)
            .apply {
                alpha = 1F
                disableWhenTransparent = true
                setPivot(0.5F, 0.5F)
                setFixedSize(width, height)
                // With the centre pivot set above, a focused tile grows by 5 percent in place and
                // shrinks back when focus leaves.
                setOnFocusListener(object : OnControlFocus {
                    override fun onFocusGained(control: Control) {
                        control.setScale(1.05F)
                    }

                    override fun onFocusLost(control: Control) {
                        control.setScale(1F)
                    }
                })
                val view = LayoutInflater.from(resourcesManager.context)
                    .inflate(R.layout.file_video_item, null)
                setView(view)
            }
        addControl(viewControl)
    }

    override fun bind(itemDescription: ArrayList<LocalVideoFileData>, index: Int) {
        // Example: binding folder A makes generation 1 and rebinding to folder B makes 2, so A's
        // late callback sees 1 != 2 and does nothing.
        val generation = ++bindGeneration
        (viewControl.findViewById(R.id.icon) as ImageView).setImageResource(R.drawable.preview_icon)
        // An empty list gets no thumbnail request and no title change, so whatever title was
        // already shown stays.
        if (itemDescription.isNotEmpty()) {
            metadataLoader?.loadMetadataForFile(itemDescription.first()) { metadata ->
                if (generation == bindGeneration) {
                    imageLoader.loadFile(viewControl, File(metadata.thumbnailPath))
                }
            }

            // The title is the last path element of the first video's folder.
            val folder = File(itemDescription.first().folder)
            (viewControl.findViewById(R.id.title) as TextView).text = folder.name
        }
        // The listener is replaced on every bind and captures this bind's list, so a click always
        // reports the folder currently shown.
        viewControl.setOnClickListener(object : OnControlClick {
            override fun click(control: Control) {
                onClickCallback?.invoke(itemDescription)
            }
        })
        viewControl.requestInflate()
    }

    /**
     * Blanks the title, icon and duration but does not bump the generation counter.
     */
    override fun clear() {
        (viewControl.findViewById(R.id.title) as TextView).text = ""
        (viewControl.findViewById(R.id.icon) as ImageView).setImageResource(R.drawable.preview_icon)
        (viewControl.findViewById(R.id.duration) as TextView).text = ""

        viewControl.requestInflate()
    }

    override fun release() {
    }

    fun setClickCallback(callback: (ArrayList<LocalVideoFileData>) -> Unit) {
        onClickCallback = callback
    }

    override fun dismiss() {
        // The image loader is released before the base fragment is dismissed.
        imageLoader.release()
        super.dismiss()
    }
}
