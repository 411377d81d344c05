/*
 * Builds a settings scene out of positioned controls: three checkbox rows, a scene-distance slider
 * with clickable minimum and maximum labels, and a skybox button when there is a choice to make.
 * Each checkbox listener flips a flag, swaps the checkbox sprite between the checked and unchecked
 * sprites, and stores the new value through resourcesManager. The text label next to each checkbox
 * passes its clicks to the same listener. Every distance change goes through setDistance, which
 * keeps the shared Constants fields, the scene's z, the slider and the stored property in step.
 * onStart shows the current skybox and onStop clears it.
 */
package com.bravebex.main.scenes

import android.graphics.Color

import com.bravebex.main.R

import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.ProgressControl
import `in`.bravebex.common.controls.SpriteControl
import `in`.bravebex.common.controls.TextboxControl
import `in`.bravebex.common.framework.ActionsScene
import `in`.bravebex.common.framework.ControlsBuilder
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.framework.Utilities
import `in`.bravebex.common.utils.Constants
import `in`.bravebex.social.data.SocialConstants

class SettingsScene(
    sceneManager: SceneManager,
    resourcesManager: ResourcesManager,
    soundManager: SoundManager
) : ActionsScene(sceneManager, resourcesManager, soundManager) {

    /**
     * Local copy of the stored screen-glowing preference; it is loaded in onCreate before its
     * checkbox is built and flipped only by that checkbox's listener.
     */
    private var glowingEnabled: Boolean = false
    /**
     * These lateinit fields are assigned in onCreate; updateProgress reads progressControl, so it
     * can only run after the slider has been created.
     */
    private lateinit var progressControl: ProgressControl
    private lateinit var menuBar: SpriteControl

    private lateinit var glowingCheckbox: SpriteControl
    private lateinit var autoclickCheckbox: SpriteControl
    private lateinit var adultFilterCheckbox: SpriteControl

    override fun onCreate() {
        super.onCreate()

        // pi / 3
        rangeY = 1.0471975511965976.toFloat()

        menuBar = SpriteControl().apply {
            sprite = resourcesManager.findSprite("menu_bar")
            setSize(30f, 0.08f)
            setPivot(0.5f, 0.5f)
            setPosition(0f, -8f, .0f)
            sortIndex = 20
        }
        addControl(menuBar)

        addControl(TextboxControl().apply {
            setSize(30f, 1.5f)
            sortIndex = 11
            setPivot(0.5f, 0.5f)
            setPosition(0f, -10f, 1f)
            setTextColor(Color.WHITE)
            backgroundColor = 0
            setCentered()
            text = getString(R.string.settings_title)
        })

        // The listener refers to autoclickCheckbox, which is assigned only when addCheckbox
        // returns; this works because clicks arrive after onCreate has finished.
        autoclickCheckbox = addCheckbox(object : OnControlClick {
            override fun click(control: Control) {
                isAutoclickEnabled = !isAutoclickEnabled

                autoclickCheckbox.sprite = resourcesManager.findSprite(if (isAutoclickEnabled) "checked_checkbox" else "unchecked_checkbox")
                resourcesManager.isAutoClick = isAutoclickEnabled
            }
        }, -5f, getString(R.string.autoclick_label), isAutoclickEnabled)

        // Reads the stored value with a default of false, so the checkbox starts in the saved
        // state.
        glowingEnabled = resourcesManager.getBooleanProperty("PREFERENCE_SCREEN_GLOWING", false)
        glowingCheckbox = addCheckbox(object : OnControlClick {
            override fun click(control: Control) {
                glowingEnabled = !glowingEnabled

                glowingCheckbox.sprite = resourcesManager.findSprite(if (glowingEnabled) "checked_checkbox" else "unchecked_checkbox")
                resourcesManager.setBooleanProperty("PREFERENCE_SCREEN_GLOWING", glowingEnabled)
            }
        }, -3f, getString(R.string.settings_screen_glowing), glowingEnabled)

        adultFilterCheckbox = addCheckbox(object : OnControlClick {
            override fun click(control: Control) {
                // A checked box means safeSearch is off. For example, with safeSearch true the box
                // starts unchecked; a click gives newState false, shows the checked sprite, and
                // stores false in both the property and SocialConstants.
                val newState = !SocialConstants.safeSearch
                adultFilterCheckbox.sprite = resourcesManager.findSprite(if (!newState) "checked_checkbox" else "unchecked_checkbox")
                resourcesManager.setBooleanProperty(SettingsConstants.adultFilterKey, newState)
                SocialConstants.setSafeSearch(newState)
            }
        }, -1f, getString(R.string.settings_adult_content), !SocialConstants.safeSearch)

        addLabel(getString(R.string.settings_scene_distance), -5f, 1f, 0f, 0f, .5f, 0f, 1.5f, null)
        addLabel(getString(R.string.settings_scene_min_distance), -5.5f, 2.8f, 0f, 1f, .5f, 10f, 1.5f,
            object : OnControlClick {
                override fun click(control: Control) {
                    setDistance(SettingsConstants.minDistance)
                }
            })
        addLabel(getString(R.string.settings_scene_max_distance), 8.5f, 2.8f, 0f, 0f, .5f, 10f, 1.5f,
            object : OnControlClick {
                override fun click(control: Control) {
                    setDistance(SettingsConstants.maxDistance)
                }
            })

        progressControl = ProgressControl(resourcesManager)
        ControlsBuilder.applyLayout(progressControl, -5f, 2.8f, 0f, 0f, .5f, 13f, 1.3f)
        progressControl.isFocusable = true
        progressControl.setOnClickListener(object : OnControlClick {
            override fun click(control: Control) {
                // The 0..1 range passed to interpolateFloat is mapped onto
                // minDistance..maxDistance, so the cursor position along the bar chooses a
                // distance between the two ends.
                val progress = progressControl.cursorPosition.toFloat()
                setDistance(Utilities.interpolateFloat(progress, 0f, 1f, SettingsConstants.minDistance, SettingsConstants.maxDistance))
            }
        })
        addControl(progressControl)
        // Sets the slider from the current Constants.sceneDistance before the user touches it.
        updateProgress()
        // The skybox picker appears only when more than one skybox is available.
        if (resourcesManager.skyboxes.size > 1) {
            addControl(ControlsBuilder.createViewButton(resourcesManager, 0f, 5f, 0f, .5f, 0.5f, 10f, 2.4f, 24f, 0, resourcesManager.getString(R.string.select_skybox), 2, object : OnControlClick {
                override fun click(control: Control) {
                    sceneManager.showSceneDefault(SkyboxScene(sceneManager, resourcesManager, soundManager))
                }
            }))
        }
    }

    /**
     * The distances are scaled by 100 and truncated to Int, measured from minDistance. For
     * instance, a distance of 3.5 with a minimum of 2 and a maximum of 10 gives progress 150 out
     * of 800.
     */
    private fun updateProgress() {
        progressControl.setProgress(
            ((Constants.sceneDistance - SettingsConstants.minDistance) * 100).toInt(),
            ((SettingsConstants.maxDistance - SettingsConstants.minDistance) * 100).toInt()
        )
    }

    override fun onStart() {
        super.onStart()
        sceneManager.setSkybox(resourcesManager.currentSkybox)
    }

    /**
     * Clears the skybox before the base class stops, undoing what onStart set.
     */
    override fun onStop() {
        sceneManager.setSkybox(null)
        super.onStop()
    }

    /**
     * Supplies a single back action with id 0.
     */
    override fun getActions(): ArrayList<ActionsScene.ActionItem> {
        val actionItems = ArrayList<ActionsScene.ActionItem>()
        actionItems.add(ActionsScene.ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, resourcesManager.getString(R.string.actionbar_back)))
        return actionItems
    }

    /**
     * Every action id dismisses the scene once the base handling has run.
     */
    public override fun onActionClicked(actionId: Int) {
        super.onActionClicked(actionId)
        dismiss()
    }

    override fun isCursorVisible(): Boolean = true

    /**
     * Places the checkbox sprite at x -7 and its label at x -5 on the same row y. A click on the
     * label calls the listener with the checkbox as the control, so clicking the text toggles the
     * same setting as clicking the box.
     */
    private fun addCheckbox(listener: OnControlClick?, y: Float, text: String, enabled: Boolean): SpriteControl {
        val checkbox = SpriteControl()
        val distance = -7f
        ControlsBuilder.applyLayout(checkbox, distance, y, 0f, .5f, 0.5f, 1.2f, 1.2f)
        checkbox.sprite = resourcesManager.findSprite(if (enabled) "checked_checkbox" else "unchecked_checkbox")
        checkbox.setOnClickListener(listener)
        addControl(checkbox)
        addControl(addLabel(text, -5f, y, 0f, 0f, .5f, 20f, 1.5f,
            object : OnControlClick {
                override fun click(clicked: Control) {
                    listener?.click(checkbox)
                }
            }
        ))
        return checkbox
    }

    /**
     * Lays out a white, auto-width text control, adds it to the scene and returns it so that
     * callers can keep a reference.
     */
    private fun addLabel(text: String?, x: Float, y: Float, z: Float, rx: Float, ry: Float, width: Float, height: Float, listener: OnControlClick?): TextboxControl {
        val menuItem = TextboxControl()
        ControlsBuilder.applyLayout(menuItem, x, y, z, rx, ry, width, height)
        menuItem.autoWidth = true
        menuItem.setOnClickListener(listener)
        menuItem.text = text
        menuItem.setTint(1f, 1f, 1f)
        addControl(menuItem)
        return menuItem
    }

    /**
     * Does nothing when the distance has not changed. Otherwise it sets shiftedDistance to the
     * distance plus distanceShift, moves the scene's z to the distance, refreshes the slider and
     * stores the value under sceneDistanceKey.
     */
    fun setDistance(distance: Float) {
        if (distance != Constants.sceneDistance) {
            Constants.sceneDistance = distance
            Constants.shiftedDistance = Constants.sceneDistance + SettingsConstants.distanceShift
            z = Constants.sceneDistance
            updateProgress()
            resourcesManager.setFloatProperty(SettingsConstants.sceneDistanceKey, Constants.sceneDistance)
        }
    }

}
