/*
 * Shows a spiral menu of skybox thumbnails above a title label, and applies whichever skybox the
 * user clicks. The scene acts as the menu's adapter and as its select and click listener. The menu
 * sizes itself with getCount, creates image controls with createControl and fills them in
 * bindControl. bindControl stores each item's list index in the control's uid, and selected and
 * click read that index back. While the scene runs, the current skybox is shown. It is cleared
 * again in onStop, and the menu stays inactive while the action bar or a dialogue is up.
 */
package com.bravebex.main.scenes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.TextUtils

import com.bravebex.main.R

import `in`.bravebex.common.components.SkyboxItem
import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.ImageControl
import `in`.bravebex.common.controls.ImageProvider
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.OnControlSelect
import `in`.bravebex.common.controls.SpriteControl
import `in`.bravebex.common.controls.TextboxControl
import `in`.bravebex.common.controls.menus.MenuAdapter
import `in`.bravebex.common.controls.menus.SpiralMenuControl
import `in`.bravebex.common.framework.ActionsScene
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager

class SkyboxScene(sceneManager: SceneManager,
            resourcesManager: ResourcesManager,
            soundManager: SoundManager) : ActionsScene(sceneManager, resourcesManager, soundManager), OnControlClick, OnControlSelect, MenuAdapter {
    private lateinit var titleLabel: TextboxControl
    /**
     * Starts as an empty list so getCount returns 0 until onCreate replaces it with the resource
     * list.
     */
    private var skyboxItems: ArrayList<SkyboxItem> = ArrayList<SkyboxItem>()
    private lateinit var menu: SpiralMenuControl

    override fun onCreate() {
        super.onCreate()
        setRangeY((Math.PI / 3).toFloat())

        val line = SpriteControl()
        line.setSprite(resourcesManager.findSprite("menu_bar"))
        line.setSize(30f, 0.08f)
        line.setPivot(0.5f, 0.5f)
        line.setPosition(0f, -8f, 0.0f)
        line.setSortIndex(20)
        addControl(line)

        titleLabel = TextboxControl()
        titleLabel.setSize(30f, 1.5f)
        titleLabel.setSortIndex(11)
        titleLabel.setPivot(0.5f, 0.5f)
        titleLabel.setPosition(0f, -10f, 1f)
        titleLabel.setTextColor(Color.WHITE)
        titleLabel.setBackgroundColor(Color.TRANSPARENT)
        titleLabel.setCentered()
        titleLabel.setText(resourcesManager.getString(R.string.select_skybox))
        addControl(titleLabel)

        // Assigned before the menu gets this scene as adapter, so getCount and bindControl already
        // see the loaded skyboxes.
        skyboxItems = resourcesManager.skyboxes
        menu = SpiralMenuControl.Builder(resourcesManager).build(R.drawable.menu_select)
        menu.setAdapter(this)
        menu.setSelectListener(this)
        menu.setOnClickListener(this)
        addControl(menu)
    }

    /**
     * The base scene handles the click first. Only when it does not consume the click, and the
     * menu is both active and visible, is the click forwarded to the menu with a sound. The method
     * returns true in every case.
     */
    override fun onClick(control: Control?): Boolean {
        if (!super.onClick(control) && menu.isActive && menu.isVisible) {
            menu.click()
            soundManager.playSound(1)
        }
        return true
    }

    override fun createControl(): Control {
        return ImageControl()
    }

    override fun bindControl(control: Control, position: Int) {
        // The cast holds for controls made by createControl, which always returns an ImageControl.
        val imageControl = control as ImageControl

        val skyboxItem = skyboxItems[position]
        // The uid carries the list position. selected and click turn it back into an index with
        // toInt.
        imageControl.uid = position.toLong()
        imageControl.setImageProvider(object : ImageProvider() {
            // Runs when the control asks for its picture. A decode exception is printed, and an
            // OutOfMemoryError only triggers System.gc(). Either way the bitmap stays null, so the
            // placeholder below is used.
            override fun getImage(): Bitmap? {
                var bitmap: Bitmap? = null
                try {
                    try {
                        bitmap = BitmapFactory.decodeResource(resourcesManager.resources, skyboxItem.thumbnailResId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } catch (e: OutOfMemoryError) {
                    System.gc()
                }

                // fall back to the placeholder preview when the skybox image could not be decoded
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(resourcesManager.resources, R.drawable.no_preview)
                }
                return bitmap
            }
        })
    }

    override fun isCursorVisible(): Boolean {
        return true
    }

    override fun onUpdate(deltaTime: Long) {
        super.onUpdate(deltaTime)
        // Checked on every frame, so the menu turns back on as soon as the action bar and any
        // dialogue are gone.
        menu.setActive(!actionsVisible && !hasCurrentDialogue())
    }

    override fun onStart() {
        super.onStart()
        // Shows the saved skybox while this scene is open. onStop sets it back to null before the
        // base class stops.
        sceneManager.setSkybox(resourcesManager.currentSkybox)
    }

    override fun onStop() {
        sceneManager.setSkybox(null)
        super.onStop()
    }

    override fun getCount(): Int {
        return skyboxItems.size
    }

    override fun selected(control: Control) {
        val position = control.uid.toInt()
        var title: String? = null
        // An out-of-range uid leaves title null. For example, position 5 with 3 items gives null,
        // and TextUtils.isEmpty then makes the label "".
        if (position >= 0 && position < skyboxItems.size) {
            title = skyboxItems[position].name
        }
        titleLabel.setText(if (TextUtils.isEmpty(title)) "" else title)
    }

    override fun click(control: Control) {
        val position = control.uid.toInt()
        // Saves the index first and then reads currentSkybox back, so the shown skybox is the one
        // the resources manager now reports as current.
        resourcesManager.setSkyboxIndex(position)
        sceneManager.setSkybox(resourcesManager.currentSkybox)
    }

    override fun getActions(): ArrayList<ActionsScene.ActionItem> {
        val items = ArrayList<ActionsScene.ActionItem>()
        // The only action is Back, with id 0.
        items.add(ActionsScene.ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, resourcesManager.getString(R.string.actionbar_back)))
        return items
    }

    override fun onActionClicked(actionId: Int) {
        super.onActionClicked(actionId)
        // Dismisses the scene for any action id, since Back is the only action offered.
        dismiss()
    }
}
