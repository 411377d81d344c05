/*
 * Shows the local videos in two overlapping grid menus: first the folders, then the files of a
 * chosen folder, with a back action between them. Data arrives over the default EventBus. onStart
 * registers the scene and posts a search request if it holds no list yet. The result event fills
 * filesMenu and groups the list by folder for foldersMenu, and each metadata event patches the
 * matching entry in both menus. onStop undoes onStart by unregistering and releasing both menus,
 * and choosing a file opens it in a playback scene.
 */
package com.bravebex.video.scenes

import com.bravebex.video.fragments.fileVideos.FilesPageMenuFragment
import com.bravebex.video.fragments.fileVideos.FoldersPageMenuFragment
import com.bravebex.video.services.data.LocalVideoFileData
import com.bravebex.video.services.events.FindLocalVideosRequestEvent
import com.bravebex.video.services.events.LocalVideoMetadataLoadedEvent
import com.bravebex.video.services.events.LocalVideosFoundResultEvent
import de.greenrobot.event.EventBus
import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.framework.ActionsScene
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.Scene
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.video.R
import `in`.bravebex.video.scenes.VideoHUDScene
import `in`.bravebex.video.scenes.VideoScene
import `in`.bravebex.video.scenes.VideoTutorialScene
import java.io.File

class VideoListScene(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
) : ActionsScene(sceneManager, resourcesManager, soundManager) {
    /**
     * Stays null until the first search result arrives and is never cleared afterwards.
     */
    private var localVideos: ArrayList<LocalVideoFileData>? = null
    private var useHud = false
    private var tutorialShown = false
    private var inFilesView = false

    private lateinit var filesMenu: FilesPageMenuFragment
    private lateinit var foldersMenu: FoldersPageMenuFragment

    /**
     * Takes idleState while a search is pending and loadedState when onStart finds a list already
     * held.
     */
    private var state = idleState
    private var rootControl = ViewControl(resourcesManager)

    /**
     * Both menus share this position and size, so they overlap and only one is shown at a time.
     */
    private val menuY = -10F
    private val menuWidth = 24F
    private val menuHeight = 22F

    private val eventBus = EventBus.getDefault()

    private var showHome = true

    override fun onClick(control: Control?): Boolean {
        // When no list is held but the state says loaded, the search is posted again and the click
        // is still passed on.
        if (localVideos == null && state == loadedState) {
            state = idleState
            eventBus.post(FindLocalVideosRequestEvent(0))
        }
        return super.onClick(control)
    }

    override fun onCreate() {
        super.onCreate()

        // 3π/4
        rangeY = 2.356194490192345.toFloat()

        filesMenu = FilesPageMenuFragment(
            sceneManager,
            resourcesManager,
            soundManager
        )
        filesMenu.setGridSize(3, 3)
        filesMenu.setSize(menuWidth, menuHeight)
        filesMenu.pivotX = 0.5f
        filesMenu.y = menuY

        // A file chosen in the files grid opens at once in a playback scene.
        filesMenu.setItemClickCallback {
            openVideo(it)
        }
        filesMenu.isVisible = false
        addControl(filesMenu)

        foldersMenu = FoldersPageMenuFragment(
            sceneManager,
            resourcesManager,
            soundManager
        )
        foldersMenu.setGridSize(3, 3)
        foldersMenu.setSize(menuWidth, menuHeight)
        foldersMenu.pivotX = 0.5f
        foldersMenu.y = menuY

        // Picking a folder hands its list of videos to showFiles.
        foldersMenu.setItemClickCallback(this::showFiles)
        foldersMenu.isVisible = true
        addControl(foldersMenu)

        addControl(rootControl)
    }

    fun showFiles(descriptor: ArrayList<LocalVideoFileData>) {
        foldersMenu.isVisible = false
        filesMenu.isVisible = true
        // The old list is cleared before the new one is set, so no file from a previously opened
        // folder remains.
        filesMenu.clearVideos()
        filesMenu.setVideos(descriptor)
        inFilesView = true
        // Rebuilds the action bar so that Back replaces Home.
        updateActions()
    }

    override fun getActions(): ArrayList<ActionItem> {
        val actions = ArrayList<ActionItem>()

        // Back and Home are never shown together, while Tutorial is always added last.
        if (inFilesView) {
            actions.add(ActionItem(backActionId, R.drawable.back_normal, R.drawable.back_pressed,
                    resourcesManager.getString(R.string.actionbar_back)))
        } else if (showHome) {
            actions.add(ActionItem(homeActionId, R.drawable.home_normal, R.drawable.home_pressed,
                    getString(R.string.actionbar_home)))
        }

        actions.add(ActionItem(tutorialActionId, R.drawable.tutorial_icon_normal,
                R.drawable.tutorial_icon_pressed, getString(R.string.actionbar_tutorial)))

        return actions
    }

    override fun isTutorialShown(): Boolean {
        // Only the first call reads the stored flag, which defaults to false. Every later call
        // returns true, so this instance reports the tutorial as unseen at most once.
        if (!tutorialShown) {
            tutorialShown = true
            return resourcesManager.getBooleanProperty(tutorialVideoTag, false)
        }
        return true
    }

    override fun getTutorial(): Scene {
        val scene = VideoTutorialScene(sceneManager, resourcesManager, soundManager)
        scene.tag = tutorialVideoTag
        return scene
    }

    override fun isCursorVisible(): Boolean {
        return true
    }

    override fun onActionClicked(actionId: Int) {
        super.onActionClicked(actionId)
        // Back restores the folders grid and brings Home back into the action bar.
        if (actionId == homeActionId) {
            dismiss()
        } else if (actionId == tutorialActionId) {
            showTutorial()
        } else if (actionId == backActionId) {
            filesMenu.isVisible = false
            foldersMenu.isVisible = true
            inFilesView = false
            updateActions()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering first means the search result posted just below can be delivered to this
        // scene.
        eventBus.register(this)

        alpha = 0.0f
        setTargetAlpha(1.0f)

        if (localVideos == null) {
            state = idleState
            eventBus.post(FindLocalVideosRequestEvent(0))
        } else {
            state = loadedState
        }
        // Both menus start loading on every start, matching the release calls in onStop.
        filesMenu.startLoading()
        foldersMenu.startLoading()
    }

    override fun onStop() {
        // Unregistering comes before the release, so no event handler runs against the released
        // menus.
        eventBus.unregister(this)
        filesMenu.release()
        foldersMenu.release()
        super.onStop()
    }

    fun onEvent(event: LocalVideoMetadataLoadedEvent) {
        val thumb = File(event.metadata.thumbnailPath)
        // Metadata whose thumbnail file is missing is ignored, so the entry keeps its file-name
        // title.
        if (thumb.exists()) {
            // The index is -1 when no list is held or no entry has this path, and then nothing is
            // changed.
            val index = localVideos?.indexOfFirst { it.path == event.pathToMedia } ?: -1

            localVideos?.let {
                if (index >= 0) {
                    val videoFile = it[index]

                    // The entry is replaced with one that keeps its path and folder and carries
                    // the new metadata. Later folder groupings from this list will include it.
                    it[index] = LocalVideoFileData(videoFile.path, videoFile.folder, event.metadata)

                    filesMenu.updateVideoMetadata(videoFile.path, event.metadata)
                    foldersMenu.updateVideoMetadata(videoFile.folder, videoFile.path, event.metadata)
                }
            }
        }
    }

    private fun openVideo(localVideoFileData: LocalVideoFileData) {
        // Both branches pass the same video data; only the type of scene opened differs.
        if (useHud) {
            val scene = VideoHUDScene(
                    sceneManager,
                    resourcesManager,
                    soundManager
            )
            scene.setVideoFile(localVideoFileData)
            show(scene)
        } else {
            val scene = VideoScene(
                    sceneManager,
                    resourcesManager,
                    soundManager
            )
            scene.setVideoFile(localVideoFileData)
            show(scene)
        }
    }

    fun onEvent(event: LocalVideosFoundResultEvent) {
        // Copies the event's list, so later patches from metadata events change only this scene's
        // copy.
        localVideos = ArrayList(event.videos)
        filesMenu.setVideos(localVideos)
        filesMenu.onReset()

        val loadedVideosMap = hashMapOf<String, ArrayList<LocalVideoFileData>>()

        localVideos?.forEach {
            // A folder seen for the first time gets a new one-item list. For example, videos in
            // folders a, a and b give a→2 videos and b→1 video.
            loadedVideosMap[it.folder]?.add(it) ?: run {
                loadedVideosMap[it.folder] = arrayListOf(it)
            }
        }

        foldersMenu.setFolders(loadedVideosMap)


    }

    companion object {

        private var tutorialVideoTag = "tutorial_video"
        private val TAG = VideoListScene::class.java.name

        /**
         * Distinct ids that onActionClicked uses to tell the action bar entries apart.
         */
        private val homeActionId = 0
        private var backActionId = 1
        private var tutorialActionId = 2

        val idleState = 0
        var loadedState = 1
    }
}
