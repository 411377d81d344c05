/*
 * A full-image gallery scene that behaves exactly like its parent until refreshControls is called.
 * After that call, its first action becomes a home button, and closing the scene also opens a
 * fresh LogoScene.
 */
package com.bravebex.main.scenes

import com.bravebex.gallery.scenes.GalleryFullImageScene
import com.bravebex.main.R

import `in`.bravebex.common.framework.ActionsScene
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager

class ExternalImageScene(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager) : GalleryFullImageScene(sceneManager, resourcesManager, soundManager) {

    /**
     * Starts false and is only ever set to true. Nothing here resets it.
     */
    private var useHomeAction = false

    fun refreshControls() {
        useHomeAction = true
    }

    override fun getActions(): ArrayList<ActionsScene.ActionItem> {
        val actions = super.getActions()

        if(useHomeAction){
            // Overwrites slot 0 of the parent's list, so that list must hold at least one item.
            actions[0] = ActionsScene.ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, resourcesManager.getString(R.string.actionbar_home))
        }

        return actions

    }

    override fun dismiss() {
        super.dismiss()
        if (useHomeAction) {
            // Runs after the normal dismissal and restarts the logo sequence, which reloads the
            // sprite buckets before moving on to ShellScene.
            sceneManager.showSceneDefault(LogoScene(sceneManager, resourcesManager, soundManager))
        }
    }
}
