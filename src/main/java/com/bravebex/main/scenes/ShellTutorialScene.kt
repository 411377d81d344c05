/*
 * Runs a two-page tutorial that keeps autoclick on while its first page is shown and lets the user
 * choose an autoclick mode with one of two image buttons. onStart saves the scene's current
 * autoclick flag, then turns autoclick on in both the scene and resourcesManager. showPage and
 * onStop write that saved value back to both. Each page-one button overwrites the saved value
 * before finishing, so the user's choice is what gets written back instead of the original state.
 * finishTutorial also stores true under the tag given to setTag, if there is one.
 */
package com.bravebex.main.scenes

import android.graphics.BitmapFactory
import android.text.TextUtils

import com.bravebex.main.R

import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.ImageControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.framework.TutorialScene

class ShellTutorialScene(
    sceneManager: SceneManager,
    resourcesManager: ResourcesManager,
    soundManager: SoundManager
) : TutorialScene(sceneManager, resourcesManager, soundManager) {
    /**
     * Saved autoclick state. The page-one buttons overwrite it with the user's choice, so onStop
     * and showPage may write back a different value from the one captured in onStart.
     */
    private var autoclickWasEnabled: Boolean = false
    /**
     * Key for the boolean property set in finishTutorial. Null or empty means nothing is written.
     */
    private var tag: String? = null

    override fun getPageCount() = 2

    override fun onStart() {
        super.onStart()

        // Captured before autoclick is forced on, so the earlier state can be restored later.
        autoclickWasEnabled = isAutoclickEnabled
        isAutoclickEnabled = true
        // The scene flag and resourcesManager.isAutoClick are set together here and restored
        // together in onStop.
        resourcesManager.isAutoClick = true
    }

    override fun onStop() {
        // Both flags are restored before the base class stops the scene.
        resourcesManager.isAutoClick = autoclickWasEnabled
        isAutoclickEnabled = autoclickWasEnabled

        super.onStop()
    }

    override fun finishTutorial() {
        // TextUtils.isEmpty treats null as empty, so the !! below only runs on a non-null tag.
        if (!TextUtils.isEmpty(tag)) {
            resourcesManager.setBooleanProperty(tag!!, true)
        }
        super.finishTutorial()
    }

    override fun setTag(tag: String?) {
        this.tag = tag
    }

    override fun onPageCreated(frameLayout: FrameLayout, pageNumber: Int) {
        when (pageNumber) {
            0 -> {
                // Building page 0 forces the scene flag on again, whatever it was before.
                isAutoclickEnabled = true
                buildPageOne(frameLayout)
            }
            1 -> buildPageTwo(frameLayout)
        }
    }

    /**
     * Page 0 turns only the scene flag on and leaves resourcesManager.isAutoClick alone. Any other
     * page restores both flags to autoclickWasEnabled.
     */
    override fun showPage(pagerNumber: Int) {
        super.showPage(pagerNumber)

        when (pagerNumber) {
            0 -> isAutoclickEnabled = true
            else -> {
                resourcesManager.isAutoClick = autoclickWasEnabled
                isAutoclickEnabled = autoclickWasEnabled
            }
        }
    }

    private fun buildPageOne(frameLayout: FrameLayout) {
        // Half the frame size, which is the frame's centre point used to place the controls below.
        val frameWidth = frameLayout.width / 2.0f
        val frameHeight = frameLayout.height / 2.0f

        // The page itself is set to autoclick but is not clickable, so only the two buttons below
        // respond.
        frameLayout.autoClick = true
        frameLayout.setClickable(false)

        addTextLines(
            frameLayout,
            resourcesManager.getString(R.string.tutorial_shell_page1_title_1),
            1.3f,
            frameWidth,
            2.0f,
            1.0f,
            1.0f,
            1.0f
        )


        // The buttons sit a quarter of (width - 2) either side of centre. For example, width 20
        // gives centre 10 and offset 4.5, so x = 5.5 and 14.5.
        val leftX = frameWidth - (frameLayout.width - 2.0f) / 4.0f
        val rightX = frameWidth + (frameLayout.width - 2.0f) / 4.0f

        // Each option stores the chosen autoclick mode and closes the tutorial
        run {
            // This button has autoClick off, while the right-hand one has it on. Clicking it
            // records false as the mode to restore.
            val managedControl = ImageControl().apply<ImageControl> {
                autoClick = false
                setOnClickListener {
                    autoclickWasEnabled = false
                    finishTutorial()
                }

                setPivot(0.5f, 0.5f)
                setSize(3.0f, 3.0f)
                sortIndex = 10
                // The button is one unit above the vertical centre, and its caption sits two units
                // below the centre.
                setPosition(leftX, frameHeight - 1.0f, 0.0f)
                uploadBitmap(
                    BitmapFactory.decodeResource(
                        resourcesManager.resources,
                        R.drawable.tutorial_trigger
                    )
                )
            }

            frameLayout.addControl(managedControl)

            addTextLines(
                frameLayout,
                resourcesManager.getString(R.string.tutorial_shell_page1_text_magnet),
                0.7f,
                leftX,
                frameHeight + 2.0f,
                0.8f,
                0.8f,
                0.8f
            )
        }

        run {
            val managedControl = ImageControl().apply<ImageControl> {
                setSize(3.0f, 3.0f)
                setPivot(0.5f, 0.5f)
                autoClick = true
                sortIndex = 10
                setOnClickListener {
                    // Records true as the mode that onStop and showPage will restore.
                    autoclickWasEnabled = true
                    finishTutorial()
                }
                setPosition(rightX, frameHeight - 1.0f, 0.0f)
                uploadBitmap(
                    BitmapFactory.decodeResource(
                        resourcesManager.resources,
                        R.drawable.tutorial_aim
                    )
                )
            }

            frameLayout.addControl(managedControl)

            addTextLines(
                frameLayout,
                resourcesManager.getString(R.string.tutorial_shell_page1_text_no_magnet),
                0.7f,
                rightX,
                frameHeight + 2.0f,
                0.8f,
                0.8f,
                0.8f
            )
        }
    }

    private fun buildPageTwo(frameLayout: FrameLayout) {
        // Page two stacks an icon at y 2 and a title at y 4, then a 5x5 panel image centred half a
        // unit below mid-height with its text at mid-height + 3.5.
        val frameWidth = frameLayout.width / 2.0f
        val frameHeight = frameLayout.height / 2.0f

        run {
            frameLayout.addControl(ImageControl().apply<ImageControl> {
                setPivot(0.5f, 0.5f)
                setSize(1.0f, 1.0f)
                setPosition(frameWidth, 2.0f, 0.0f)
                uploadBitmap(
                    BitmapFactory.decodeResource(
                        resourcesManager.resources,
                        R.drawable.tutorial_inform_icon
                    )
                )
            })

            addTextLines(
                frameLayout,
                resourcesManager.getString(R.string.tutorial_activity_panel_title),
                1.3f,
                frameWidth,
                4.0f,
                1.0f,
                1.0f,
                1.0f
            )
        }

        run {
            frameLayout.addControl(ImageControl().apply<ImageControl> {
                setPivot(0.5f, 0.5f)
                setSize(5.0f, 5.0f)
                setPosition(frameWidth, frameHeight + 0.5f, 0.0f)
                uploadBitmap(
                    BitmapFactory.decodeResource(
                        resourcesManager.resources,
                        R.drawable.tutorial_activity_panel
                    )
                )
            })

            addTextLines(
                frameLayout,
                resourcesManager.getString(R.string.tutorial_activity_panel_text),
                0.9f,
                frameWidth,
                frameHeight + 3.5f,
                0.8f,
                0.8f,
                0.8f
            )
        }
    }
}
