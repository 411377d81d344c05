/*
 * Shows a one-page tutorial for uploading: an info icon, a title, a Facebook illustration and a
 * caption, all centred on the page's layout. When a completion listener is set, advancing from the
 * last page dismisses the tutorial and then notifies the listener. With no listener, paging is
 * left to the base tutorial.
 */
package com.bravebex.main.scenes

import android.graphics.BitmapFactory

import com.bravebex.main.R

import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.ImageControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.framework.TutorialScene

class UploadTutorialScene(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
) : TutorialScene(
        sceneManager,
        resourcesManager,
        soundManager
) {

    interface OnUploadTutorialCompletedListener {
        fun onTutorialCompleted()
    }

    /**
     * While this is null, advancePage always defers to the base class.
     */
    public var completedListener: OnUploadTutorialCompletedListener? = null

    override fun getPageCount() = 1

    /**
     * The page number is ignored, so every page created would get the same content.
     */
    override fun onPageCreated(frameLayout: FrameLayout, page: Int) {
        addTutorialContent(frameLayout)
    }

    override fun advancePage() {
        if (completedListener != null && isLastPage) {
            // The tutorial is dismissed before the listener runs.
            dismiss()
            completedListener?.onTutorialCompleted()
        } else {
            super.advancePage()
        }
    }

    /**
     * Content is stacked top-down: the icon at y 2, the title at y 4, the illustration at the
     * layout's vertical centre and the caption 3.5 below it. For example, with a layout height of
     * 12 the illustration sits at y 6 and the caption at y 9.5.
     */
    private fun addTutorialContent(layout: FrameLayout) {
        val centerX = layout.width / 2f

        var position = 2f
        ImageControl().apply {
            setPivot(0.5f, 0.5f)
            setSize(1f, 1f)
            setPosition(centerX, position, 0f)
            uploadBitmap(BitmapFactory.decodeResource(resources, R.drawable.tutorial_inform_icon))
            layout.addControl(this)
        }
        position += 2f

        addTextLines(
                layout,
                getString(R.string.upload_tutorial_title),
                1.3f,
                centerX,
                position,
                1f,
                1f,
                1f
        )

        val centerY = layout.height / 2f

        ImageControl().apply {
            setPivot(0.5f, 0.5f)
            setSize(7f, 2.56f)
            setPosition(centerX, centerY, 0f)
            uploadBitmap(BitmapFactory.decodeResource(resources, R.drawable.upload_facebook_illustration))
            layout.addControl(this)
        }
        addTextLines(
                layout,
                "This file will be shared on Facebook\nwith privacy setting you chose",
                0.9f,
                centerX,
                centerY + 3.5f,
                0.8f,
                0.8f,
                0.8f
        )
    }
}
