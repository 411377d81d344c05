/*
 * Draws a search bar that slides between a collapsed and an expanded layout and reports clicks,
 * text changes and collapse changes to optional listeners. init() builds a background rectangle, a
 * search button, a clear button and a textbox, and must run before any method that touches them.
 * expand() and collapse() either snap to the end state or ask the parent to animate the private
 * entity, whose "k" value from 0 to 1 sets the alpha of the background, textbox and clear button
 * and the search button's x. A search-button tap while collapsed is remembered and delivered to
 * the click listener only once expansion completes.
 */
package com.bravebex.main.fragments

import android.graphics.Color
import android.text.TextUtils

import com.bravebex.main.R

import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.Entity
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.RectangleControl
import `in`.bravebex.common.controls.TextboxControl
import `in`.bravebex.common.controls20.ButtonControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.Utilities
import `in`.bravebex.common.framework.animation.Animation

class SearchFragment(resourcesManager: ResourcesManager) : FrameLayout(resourcesManager), OnControlClick {
    private lateinit var background: RectangleControl
    private lateinit var searchControl: TextboxControl
    private lateinit var clearButton: ButtonControl
    private lateinit var searchButton: ButtonControl
    private var expandedX: Float = 0f
    private var collapsedX: Float = 0f
    private var clickListener: OnControlClick? = null
    private var textChangeListener: SearchTextChangeListener? = null
    /**
     * Set by a search-button tap while collapsed; show() consumes it and always clears it.
     */
    private var pendingClick: Boolean = false
    private var collapseListener: OnCollapseListener? = null
    /**
     * Starts true, although init() leaves the background at alpha 0.4 and the search button at
     * expandedX rather than calling hide().
     */
    private var collapsed: Boolean = true
    private var text: String = ""
    private var animationDuration: Long = 200L

    /**
     * Animation target: only the "k" parameter has an effect, and every setter returns true
     * whatever the name. Reads always yield 0, so the animations below supply their own start
     * values.
     */
    private val entity = object : Entity() {
        override fun setIntValue(param: String, i: Int): Boolean {
            return setFloatValue(param, i.toFloat())
        }

        override fun setFloatValue(param: String, f: Float): Boolean {
            if ("k" == param) {
                // The exact endpoints go through hide()/show(), so the end-of-expand click logic
                // runs only when k reaches exactly 1.
                if (f == 0f) {
                    hide()
                } else if (f == 1f) {
                    show()
                } else {
                    // Background alpha is driven by f with a 0 to 0.8 target range, which matches
                    // the 0.8 that show() sets.
                    background.setAlpha(Utilities.interpolateFloat(f, 0f, 1f, 0.0f, 0.8f))
                    searchControl.setAlpha(f)
                    searchButton.setX(Utilities.interpolateFloat(f, 0f, 1f, collapsedX, expandedX))
                    clearButton.setAlpha(f)
                }
            }
            return true
        }

        override fun setDoubleValue(param: String, d: Double) = setFloatValue(param, d.toFloat())
        override fun getIntValue(param: String) = getFloatValue(param).toInt()
        override fun getFloatValue(param: String) = 0f
        override fun getDoubleValue(param: String) = getFloatValue(param).toDouble()
    }

    fun setClickListener(listener: OnControlClick?) { clickListener = listener }
    fun setTextChangeListener(listener: SearchTextChangeListener?) { textChangeListener = listener }
    fun getText(): String = text
    fun setAnimationDuration(duration: Long) { animationDuration = duration }
    fun getAnimationDuration(): Long = animationDuration
    fun setCollapseListener(listener: OnCollapseListener?) { collapseListener = listener }

    /**
     * Besides restoring the expanded look, it fires the deferred click only if the bar is still
     * expanded; a collapse() in the meantime sets collapsed back to true and drops it.
     */
    private fun show() {
        background.setAlpha(0.8f)
        searchControl.setAlpha(1f)
        searchButton.setX(expandedX)
        clearButton.setAlpha(1f)
        if (clickListener != null && pendingClick && !collapsed) clickListener!!.click(this)
        pendingClick = false
    }

    private fun hide() {
        background.setAlpha(0f)
        searchControl.setAlpha(0f)
        searchButton.setX(collapsedX)
        clearButton.setAlpha(0f)
        // Only hide() changes clickability; nothing here sets it back to false.
        searchControl.setClickable(true)
    }

    override fun init() {
        super.init()

        val width = getWidth()
        val height = getHeight()

        background = RectangleControl().apply {
            setDisableWhenTransparent(true)
            setSize(width, height)
            setColor(0.5f, 0.5f, 0.5f)
            setZ(0.2f)
            setAlpha(0.4f)
            setOnClickListener(this@SearchFragment)
        }
        addControl(background)

        // Example: width 20 gives expandedX 1.9 and collapsedX 18.1, so the button moves from near
        // the left edge to near the right.
        expandedX = 1.9f
        collapsedX = width - 1.9f
        val centerY = height / 2f

        searchButton = ButtonControl().apply {
            setDisableWhenTransparent(true)
            setSize(2.5f, 2.5f)
            setPivot(0.5f, 0.5f)
            setPosition(expandedX, centerY, 0f)
            setFocusedSprite(this@SearchFragment.resourcesManager.findSprite("search_icon"))
            setNormalSprite(this@SearchFragment.resourcesManager.findSprite("search_icon"))
            setOnClickListener(this@SearchFragment)
        }
        addControl(searchButton)

        clearButton = ButtonControl().apply {
            setDisableWhenTransparent(true)
            setSize(2.5f, 2.5f)
            setPivot(0.5f, 0.5f)
            setPosition(collapsedX, centerY, 0f)
            setAlpha(0f)
            setFocusedSprite(this@SearchFragment.resourcesManager.findSprite("icon_close"))
            setNormalSprite(this@SearchFragment.resourcesManager.findSprite("icon_close"))
            setOnClickListener(object : OnControlClick {
                override fun click(control: Control) {
                    this@SearchFragment.setText("")
                }
            })
        }
        addControl(clearButton)

        searchControl = TextboxControl().apply {
            setDisableWhenTransparent(true)
            // For width 20 this is 18.1 - 1.9 - 2.5 = 13.7. With the left pivot at 1.9 + 1.25 =
            // 3.15, the box ends at 16.85, which is half a button width short of collapsedX.
            setSize(collapsedX - expandedX - 2.5f, 1.5f)
            setCentered()
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.TRANSPARENT)
            setPivot(0f, 0.5f)
            setPosition(expandedX + 2.5f / 2, centerY, 0f)
        }
        addControl(searchControl)

        // Fills the textbox with either the stored text or the placeholder.
        refreshText()
    }

    /**
     * Background taps are forwarded as clicks on this fragment. Search-button taps toggle the
     * state, and an expand started this way arms pendingClick.
     */
    override fun click(control: Control) {
        if (this.background === control) {
            clickListener?.click(this)
        } else if (this.searchButton === control) {
            if (this.collapsed) {
                this.pendingClick = true
                this.expand(false)
            } else {
                this.collapse(false)
            }
        }
    }

    fun setText(value: String) {
        // Empty input is stored as "". The listener is notified even when the text did not change,
        // but the textbox is redrawn only on a real change.
        val newText = if (TextUtils.isEmpty(value)) "" else value
        if (newText != text) {
            text = newText
            refreshText()
        }
        textChangeListener?.onTextChanged(text)
    }

    private fun refreshText() {
        // Empty text shows the string resource in a separate color. Typed text is shown in white.
        if (TextUtils.isEmpty(text)) {
            searchControl.setText(resourcesManager.getString(R.string.click_for_search))
            searchControl.setTextColor(4292861919.toInt())
        } else {
            searchControl.setTextColor(Color.WHITE)
            searchControl.setText(text)
        }
    }

    /**
     * The state flag and the collapse listener update before any animation runs, so listeners see
     * the new state while the visuals still lag behind.
     */
    fun expand(instantly: Boolean) {
        collapsed = false
        collapseListener?.onCollapseChanged(collapsed)
        var startAnimation: Animation? = null
        if (!instantly) {
            startAnimation = parent.startAnimation(object : Animation {
                override fun getRepeatCount() = 1

                override fun getDuration(): Long = getAnimationDuration()

                // Expansion waits one full duration before it starts, while collapse starts at
                // once.
                override fun getDelay(): Long = getAnimationDuration().toLong()

                override fun onStart(target: Entity) {
                    target.setFloatValue("k", 0f)
                }

                override fun onUpdate(target: Entity, percents: Float) {
                    target.setFloatValue("k", Utilities.interpolateFloat(percents, 0f, 1f, 0f, 1f))
                }

                override fun onFinish(target: Entity) {
                    target.setFloatValue("k", 1f)
                }

                // Cancelling still lands on the fully expanded state, so show() runs and can
                // deliver a pending click.
                override fun onCancel(target: Entity) {
                    target.setFloatValue("k", 1f)
                }
            }, entity, "animation_" + hashCode(), resourcesManager.getDecelerateInterpolator())
        }
        // When instantly is true, or the parent returns no animation, the end state is applied
        // directly.
        if (instantly || startAnimation == null) {
            show()
        }
    }

    /**
     * Mirrors expand(), with k running from 1 to 0 and no delay.
     */
    fun collapse(instantly: Boolean) {
        collapsed = true
        collapseListener?.onCollapseChanged(collapsed)
        var startAnimation: Animation? = null
        if (!instantly) {
            // It uses the same "animation_" + hashCode() name as expand(), so both directions run
            // under one shared animation name.
            startAnimation = parent.startAnimation(object : Animation {
                override fun getRepeatCount() = 1

                override fun getDuration(): Long = getAnimationDuration()

                override fun getDelay(): Long = 0L

                override fun onStart(target: Entity) {
                    target.setFloatValue("k", 1f)
                }

                override fun onUpdate(target: Entity, percents: Float) {
                    target.setFloatValue("k", Utilities.interpolateFloat(percents, 0f, 1f, 1f, 0f))
                }

                override fun onFinish(target: Entity) {
                    target.setFloatValue("k", 0f)
                }

                // Cancelling lands on the collapsed state through hide().
                override fun onCancel(target: Entity) {
                    target.setFloatValue("k", 0f)
                }
            }, entity, "animation_" + hashCode(), resourcesManager.getAccelerateInterpolator())
        }
        if (instantly || startAnimation == null) {
            hide()
        }
    }

    /**
     * Called with the stored text on every setText call.
     */
    interface SearchTextChangeListener {
        fun onTextChanged(text: String)
    }

    /**
     * Called with the new value at the start of expand() and collapse(), before any animation.
     */
    interface OnCollapseListener {
        fun onCollapseChanged(collapsed: Boolean)
    }
}
