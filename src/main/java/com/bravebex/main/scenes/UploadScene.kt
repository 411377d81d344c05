/*
 * Shows the upload screen: a translucent dark panel with an upload fragment laid over it, plus an
 * action bar with back and tutorial buttons. Picking a file in the fragment opens a preview scene
 * for that file. While the scene is running it shows the current skybox and forwards start and
 * stop to the fragment; on stop it clears the skybox and stops the fragment before the base class
 * stops.
 */
package com.bravebex.main.scenes

import com.bravebex.main.R
import com.bravebex.main.fragments.UploadFragment
import com.bravebex.video.services.data.LocalVideoFileData
import `in`.bravebex.common.controls.RectangleControl
import `in`.bravebex.common.framework.ActionsScene
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager

class UploadScene(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
) : ActionsScene(
        sceneManager,
        resourcesManager,
        soundManager
) {
    /**
     * The background and the fragment share these values, so both are 24 by 22, centred
     * horizontally and shifted to y -10.
     */
    private val offsetY = -10f
    private val sceneWidth = 24f
    private val sceneHeight = 22f

    private lateinit var background: RectangleControl
    private lateinit var uploadFragment: UploadFragment

    override fun onCreate() {
        super.onCreate()

        rangeY = 2.356194490192345f

        // The panel is dark grey at 0.7 alpha and uses the fragment's size, pivot and offset, so
        // it frames the fragment exactly.
        background = RectangleControl().apply {
            setPosition(0f, offsetY, 0.2f)
            setSize(sceneWidth, sceneHeight)
            setColor(0.12f, 0.12f, 0.12f)
            pivotX = 0.5f
            alpha = 0.7f
        }
        addControl(background)

        uploadFragment = UploadFragment(sceneManager, resourcesManager, soundManager).apply {
            setSize(sceneWidth, sceneHeight)
            pivotX = 0.5f
            y = offsetY
            // A click in the fragment goes straight to openPreviewScene with the chosen file.
            setFileClickCallback { videoFile -> openPreviewScene(videoFile) }
        }
        addControl(uploadFragment)
    }

    /**
     * The ids 0 and 1 given here must match the branches in onActionClicked.
     */
    override fun getActions() = ArrayList<ActionItem>().also {
        it.add(ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, resourcesManager.getString(R.string.actionbar_back)))
        it.add(ActionItem(1, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, resourcesManager.getString(R.string.actionbar_tutorial)))
    }

    public override fun onActionClicked(actionId: Int) {
        super.onActionClicked(actionId)
        // Any other id is ignored.
        when (actionId) {
            0 -> dismiss()
            1 -> {
                val scene = UploadTutorialScene(sceneManager, resourcesManager, soundManager)
                sceneManager.showSceneDefault(scene)
            }
            else -> {}
        }
    }

    public override fun onStart() {
        super.onStart()

        sceneManager.setSkybox(resourcesManager.currentSkybox)
        uploadFragment.onStart()
    }

    public override fun onStop() {
        sceneManager.setSkybox(null)
        uploadFragment.onStop()

        super.onStop()
    }

    private fun openPreviewScene(videoFile: LocalVideoFileData) {
        val scene = UploadPreviewScene(sceneManager, resourcesManager, soundManager)
        // The file is assigned before showSceneDefault is called.
        scene.videoFile = videoFile
        sceneManager.showSceneDefault(scene)
    }
}
