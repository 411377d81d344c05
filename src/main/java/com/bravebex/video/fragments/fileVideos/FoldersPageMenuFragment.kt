/*
 * Shows local videos grouped by folder in a paged grid, with one tile per folder. setFolders turns
 * the folder map into the menu's items, and tapping a tile passes that folder's video list to the
 * registered callback. All tiles share one metadata loader, which startLoading registers and
 * release closes. updateVideoMetadata swaps an entry inside the stored per-folder lists.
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

open class FoldersPageMenuFragment(
    sceneManager: SceneManager,
    resourcesManager: ResourcesManager,
    soundManager: SoundManager
) : AbstractVideoPageMenuFragment<ArrayList<LocalVideoFileData>, FolderItemFragment>(sceneManager, resourcesManager, soundManager) {

    private val eventBus = EventBus.getDefault()
    private var metadataLoader = LocalVideoMetadataLoader(eventBus)
    var folders: HashMap<String, ArrayList<LocalVideoFileData>>? = null
        private set
    private var itemClickCallback: ((ArrayList<LocalVideoFileData>) -> Unit)? =
        null

    init {
        setGridSize(2, 3)
    }

    fun setFolders(
        folders: HashMap<String, ArrayList<LocalVideoFileData>>?
    ) {
        // Kotlin's != uses HashMap equality, which compares contents, so the same map or an equal
        // copy causes no reset or relayout.
        if (folders != this.folders) {
            if (folders != null) {
                this.folders = folders
                // The outer list is a shallow copy, so the per-folder lists in items are the same
                // objects held in folders. Tile order follows HashMap value iteration, not folder
                // name or insertion order.
                items = ArrayList(folders.values)
                menu.firstItemIndex = 0
                isGrouped = true
                showState(stateEmpty)

            } else {
                // Null keeps the previous folders and only shows the loading state.
                showState(stateLoading)
            }

            updateLayout()
        }
    }

    override fun onReset() {
    }

    override fun createItemFragment(): FolderItemFragment {
        return FolderItemFragment(sceneManager, resourcesManager, soundManager)
            .apply {
                setClickCallback {
                    // The callback field is read at click time, so a callback set after the tiles
                    // exist still applies.
                    itemClickCallback?.invoke(it)
                }
                setMetadataLoader(metadataLoader)
            }
    }

    fun updateVideoMetadata(
        folder: String,
        path: String,
        metadata: LocalVideoFileMetadata
    ) {
        // The folder must match the map key exactly; a missing folder or path changes nothing.
        val videos = folders?.get(folder)
        val videoIndex = videos?.indexOfFirst {
            it.path == path
        }
        if (videoIndex != null && videoIndex >= 0) {
            // Because the list is changed in place, the same list seen through items and the tiles
            // bound to it gets the new entry too.
            videos!![videoIndex] = LocalVideoFileData(
                path = path,
                folder = folder,
                metadata = metadata
            )
        }
    }

    fun release() {
        metadataLoader.close()
    }

    fun startLoading() {
        metadataLoader.register()
    }

    fun setItemClickCallback(callback: (ArrayList<LocalVideoFileData>) -> Unit) {
        itemClickCallback = callback
    }
}
