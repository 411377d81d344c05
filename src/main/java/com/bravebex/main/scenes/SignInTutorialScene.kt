/*
 * Builds a single-page tutorial: a warning icon, two heading lines, and a row of three icons with
 * captions. Its action list holds only a back item with id 0. All positions are measured from the
 * frame's centre.
 */
package com.bravebex.main.scenes

import android.graphics.BitmapFactory

import com.bravebex.main.R

import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.ImageControl
import `in`.bravebex.common.framework.ActionsScene
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.framework.TutorialScene

class SignInTutorialScene(
    sceneManager: SceneManager,
    resourcesManager: ResourcesManager,
    soundManager: SoundManager
) : TutorialScene(sceneManager, resourcesManager, soundManager) {

    override fun getPageCount() = 1

    override fun onPageCreated(frameLayout: FrameLayout, pageNumber: Int) {
        buildContent(frameLayout)
    }

    override fun getActions(): ArrayList<ActionsScene.ActionItem> {
        val actions = ArrayList<ActionsScene.ActionItem>()
        // Id 0, with normal and pressed drawables and the localized back label.
        actions.add(ActionsScene.ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, resourcesManager.getString(R.string.actionbar_back)))
        return actions
    }

    private fun buildContent(frameLayout: FrameLayout) {
        val frameWidth = frameLayout.width / 2.0f
        val frameHeight = frameLayout.height / 2.0f

        run {
            frameLayout.addControl(ImageControl().apply<ImageControl> {
                setPivot(0.5f, 0.5f)
                setSize(1.0f, 1.0f)
                setPosition(frameWidth, 2.0f, 0.0f)
                uploadBitmap(BitmapFactory.decodeResource(resources, R.drawable.tutorial_warning_icon))
            })

            // The pre-title sits at y 4 with its three trailing factors at 0.5, and the title sits
            // one unit lower with them at 1.0.
            addTextLines(frameLayout, getString(R.string.signin_tutorial_pretitle), 1.3f, frameWidth, 4.0f, 0.5f, 0.5f, 0.5f)
            addTextLines(frameLayout, getString(R.string.signin_tutorial_title), 1.3f, frameWidth, 5.0f, 1.0f, 1.0f, 1.0f)
        }

        run {
            // The three items are spaced five units apart around the centre. For example, width 20
            // gives x = 5, 10, 15.
            addMessageItem(frameLayout, frameWidth - 5.0f, frameHeight + 1.0f, R.drawable.signin_tutorial_left, getString(R.string.signin_tutorial_message_left))
            addMessageItem(frameLayout, frameWidth, frameHeight + 1.0f, R.drawable.signin_tutorial_center, getString(R.string.signin_tutorial_message_center))
            addMessageItem(frameLayout, frameWidth + 5.0f, frameHeight + 1.0f, R.drawable.signin_tutorial_right, getString(R.string.signin_tutorial_message_right))
        }
    }

    /**
     * Places a 3x3 icon centred on (x, y) and its caption two units below.
     */
    private fun addMessageItem(frameLayout: FrameLayout, x: Float, y: Float, icon: Int, message: String) {
        frameLayout.addControl(ImageControl().apply<ImageControl> {
            setPivot(0.5f, 0.5f)
            setSize(3.0f, 3.0f)
            setPosition(x, y, 0.0f)
            uploadBitmap(BitmapFactory.decodeResource(resources, icon))
        })

        addTextLines(frameLayout, message, 0.8f, x, y + 2.0f, 1.0f, 1.0f, 1.0f)
    }
}
