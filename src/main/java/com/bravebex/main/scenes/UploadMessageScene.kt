/*
 * A message scene that lays out a title, an illustration, body text, an attention note and an
 * upload button inside the frame it is given. When that layout is built, the scene registers
 * sticky on the default EventBus. Each AuthenticatedEvent with status 1 then stores its profile.
 * The button's click listener and the ACTION_UPLOAD action both open a ProfileScene with that
 * stored profile. onDestroy unregisters from the bus.
 */
package com.bravebex.main.scenes

import android.graphics.BitmapFactory
import android.support.annotation.DrawableRes
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import com.bravebex.main.R

import de.greenrobot.event.EventBus

import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.ImageControl
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.OnControlFocus
import `in`.bravebex.common.controls.TextboxControl
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.framework.MessageScene
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.model.ProfileItem

class UploadMessageScene(sceneManager: SceneManager, resourcesManager: ResourcesManager, soundManager: SoundManager) : MessageScene(sceneManager, resourcesManager, soundManager) {
    private val eventBus: EventBus
    private var profileItem: ProfileItem? = null

    init {
        eventBus = EventBus.getDefault()
        // Set in the constructor, so the value is already in place before any message layout is
        // built.
        dismissOnClick = false
    }

    override fun onMessageLayoutCreated(frameLayout: FrameLayout) {
        val width = frameLayout.width
        val height = frameLayout.height
        val centerX = width / 2
        // All positions below are relative to the frame. For example, a 20-wide frame gives
        // centerX 10.
        val centerY = height / 2

        var text: String
        var textbox: TextboxControl?

        text = getString(R.string.upload_message_title)
        textbox = addTextboxLines(frameLayout, text, 1.3f, centerX, 2f, 1f, 1f, 1f)

        val illustration = ImageControl()
        illustration.setPivot(0.5f, 0.5f)
        illustration.setSize(3f, 3f)
        // With a centred pivot and height 3, the illustration spans from centerY-5 to centerY-2,
        // which puts it above the body text that starts at centerY.
        illustration.setPosition(centerX, centerY - 3.5f, 0.0f)
        illustration.uploadBitmap(BitmapFactory.decodeResource(resources, R.drawable.upload_confirmed_illustration))
        frameLayout.addControl(illustration)

        text = getString(R.string.upload_message_text)
        textbox = addTextboxLines(frameLayout, text, 0.9f, centerX, centerY, 0.8f, 0.8f, 0.8f)

        // textbox is null when the body string has no lines, since TextUtils.split returns an
        // empty array for empty text. In that case the attention note is skipped. Otherwise the
        // note starts one unit below the last body line.
        if (textbox != null) {
            text = getString(R.string.upload_message_attention)
            addTextboxLines(frameLayout, text, 0.9f, centerX, textbox.bottom + 1, 0.85f, 0.31f, 0.17f)
        }

        // The button sits three units above the scene's bottom edge.
        val y = bottom - 3
        text = getString(R.string.upload_message_button)
        createTextButton(frameLayout, centerX, y, 4f, 1.3f, 24f, text, R.drawable.button_orange_background, ACTION_UPLOAD)
        // The guard keeps a second layout pass from registering twice, which the EventBus rejects.
        // A sticky registration also delivers the last sticky AuthenticatedEvent right away, even
        // if it was posted before this scene existed.
        if (!eventBus.isRegistered(this)) {
            eventBus.registerSticky(this)
        }
    }

    /**
     * Splits the text on newlines and adds one centred textbox per line, each lineHeight below the
     * one before. It returns the last textbox, or null when no lines were added. For example,
     * "a\nb" with top 2 and lineHeight 1.3 places the lines at y 2 and 3.3.
     */
    protected fun addTextboxLines(frameLayout: FrameLayout, text: String, lineHeight: Float, x: Float, top: Float, r: Float, g: Float, b: Float): TextboxControl? {
        var top = top
        val texts = TextUtils.split(text, "\n")
        val count = texts.size - 1
        var textbox: TextboxControl? = null
        for (i in 0..count) {
            textbox = TextboxControl()
            // The width of 0 is a starting value only; auto width sizes each box to its text.
            textbox.setSize(0f, lineHeight)
            textbox.setPivot(0.5f, 0.5f)
            textbox.setPosition(x, top, 0.0f)
            textbox.setTint(r, g, b)
            textbox.setText(texts[i])
            textbox.setCentered()
            textbox.setAutoWidth(true)
            top += lineHeight
            frameLayout.addControl(textbox)
        }

        return textbox
    }

    /**
     * Builds a button from the simple_button layout. Each time the layout is inflated, the
     * listener applies the background, the text and the pixel text size. The uid is set to the
     * given action id.
     */
    private fun createTextButton(container: FrameLayout, x: Float, y: Float, width: Float, height: Float, textSize: Float,
                                 text: String, @DrawableRes resId: Int, uid: Int): ViewControl {
        val button = ViewControl(resourcesManager)
        button.setPivot(0.5f, 0.5f)
        button.setFixedSize(width, height)
        button.setPosition(x, y, 0.0f)
        button.uid = uid.toLong()
        button.setLayoutId(R.layout.simple_button)

        button.setInflateListener(object : ViewControl.OnViewInflateListener {
            override fun onViewInflated(view: View) {
                view.setBackgroundResource(resId)
                val textView = view.findViewById<View>(R.id.title) as TextView
                textView.text = text
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

                button.requestInflate()
            }
        })

        // A click does the same as the ACTION_UPLOAD action in onActionClicked.
        button.setOnClickListener(object : OnControlClick {
            override fun click(control: Control?) {
                showProfileScene()
            }
        })

        // Highlight changes trigger a new inflate only when the state actually flips, so repeated
        // focus events cost nothing.
        button.setOnFocusListener(object : OnControlFocus {
            override fun onFocusGained(control: Control) {
                if (!button.isHighlighted) {
                    button.isHighlighted = true
                    button.requestInflate()
                }
            }

            override fun onFocusLost(control: Control) {
                if (button.isHighlighted) {
                    button.isHighlighted = false
                    button.requestInflate()
                }
            }
        })
        button.requestInflate()
        button.setDisableWhenTransparent(true)
        container.addControl(button)

        return button
    }

    override fun onActionClicked(actionId: Int) {
        // Only ACTION_UPLOAD is handled, and the base handler is not called.
        if (actionId == ACTION_UPLOAD) {
            showProfileScene()
        }
    }

    private fun showProfileScene() {
        val scene = ProfileScene(sceneManager, resourcesManager, soundManager)
        // Needs an AuthenticatedEvent with status 1 received first. Otherwise `!!` throws
        // NullPointerException.
        scene.profile = profileItem!!
        scene.showHomeAction = true
        show(scene)
    }

    /**
     * Called by EventBus for each AuthenticatedEvent posted while this scene is registered.
     */
    fun onEvent(event: AuthenticatedEvent) {
        // Events with any other status than 1 (profile loaded) are ignored. A later matching event
        // replaces the stored profile.
        if (event.status == 1) {
            profileItem = event.profile
        }
    }

    override fun onDestroy() {
        // Registration happens only in onMessageLayoutCreated, so the scene may reach destroy
        // without ever having registered.
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Used both as the button's uid and as the action id checked in onActionClicked.
         */
        private val ACTION_UPLOAD = 0
    }
}
