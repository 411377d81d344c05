/*
 * Shows local video files as a paged grid and passes taps on to a callback. setVideos makes the
 * list the menu's items, or shows the loading state when it gets null. Each item fragment shares
 * one metadata loader and reports a tap by its position on the page. openVideoAt maps that
 * position back into the full list. updateVideoMetadata swaps entries in the same stored list, and
 * startLoading and release register and close the shared loader.
 */
package com.bravebex.video.fragments.fileVideos

import com.bravebex.video.components.LocalVideoMetadataLoader
import com.bravebex.video.fragments.AbstractVideoItemFragment
import com.bravebex.video.fragments.AbstractVideoPageMenuFragment
import com.bravebex.video.services.data.LocalVideoFileData
import com.bravebex.video.services.data.LocalVideoFileMetadata
import de.greenrobot.event.EventBus
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager

class FilesPageMenuFragment(
    sceneManager: SceneManager,
    resourcesManager: ResourcesManager,
    soundManager: SoundManager
) : AbstractVideoPageMenuFragment<LocalVideoFileData, FileVideoItemFragment>(sceneManager, resourcesManager, soundManager) {
    private val eventBus = EventBus.getDefault()
    /**
     * A single loader instance is handed to every item fragment created below, so register and
     * close on it affect all of them.
     */
    private var metadataLoader = LocalVideoMetadataLoader(eventBus)

    var videos: ArrayList<LocalVideoFileData>? = null
        private set

    private var itemClickCallback: ((LocalVideoFileData) -> Unit)? =
        null

    init {
        setGridSize(2, 3)
    }

    fun setVideos(
        videos: ArrayList<LocalVideoFileData>?
    ) {
        if (videos != null) {
            this.videos = videos
            items = videos
            // Paging restarts at the first item whenever a new list arrives.
            menu.firstItemIndex = 0
            showState(stateEmpty)

        } else {
            // Null means the list is not ready yet: the previous videos and items are kept and
            // only the loading state changes.
            showState(stateLoading)
        }

        updateLayout()
    }

    public override fun onReset() {
    }

    fun clearVideos() {
        // Only the menu items are emptied; the videos property keeps its old list, which
        // openVideoAt and updateVideoMetadata still read.
        items = arrayListOf<LocalVideoFileData>()
        menu.firstItemIndex = 0
        menu.invalidatePage()
    }

    override fun createItemFragment(): FileVideoItemFragment {
        return FileVideoItemFragment(sceneManager, resourcesManager, soundManager)
            .apply {
                // openVideoAt treats the reported index as a position on the current page.
                setClickCallback { index ->
                    openVideoAt(index)
                }
                setMetadataLoader(metadataLoader)
            }
    }

    fun updateVideoMetadata(
        path: String,
        metadata: LocalVideoFileMetadata
    ) {
        // Entries are matched by path, and only the first match is replaced; an unknown path or a
        // null list leaves everything unchanged.
        val videoIndex = videos?.indexOfFirst {
            it.path == path
        }
        if (videoIndex != null && videoIndex >= 0) {
            val video = videos!![videoIndex]
            // The entry is rebuilt, keeping its path and folder and taking the new metadata.
            videos!![videoIndex] = LocalVideoFileData(
                path = video.path,
                folder = video.folder,
                metadata = metadata
            )
        }
    }

    fun setItemClickCallback(callback: (LocalVideoFileData) -> Unit) {
        itemClickCallback = callback
    }

    private fun openVideoAt(index: Int) {
        // Index on the current page turned into an index in the whole list
        val indexInSet = menu.currentPage * rowCount * columnCount + index
        // For example, on page 1 of a six-item grid, tapping index 2 picks entry 1 * 6 + 2 = 8;
        // this throws if videos is null.
        val videoFile = videos!![indexInSet]
        itemClickCallback?.invoke(videoFile)
    }

    fun startLoading() {
        metadataLoader.register()
    }

    fun release() {
        metadataLoader.close()
    }
}
