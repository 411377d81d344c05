/*
 * A search bar built from a translucent background rectangle, a search icon button, a clear button
 * and a textbox, all placed in this FrameLayout. One progress value "k", written through
 * animationTarget, drives every visual change: 0 applies the collapsed layout, 1 the expanded
 * layout, and values in between blend alphas and slide the search button. collapse() and expand()
 * update the collapsed flag, tell collapseListener, then either animate k on the parent or apply
 * the end layout at once. Text enters through setSearchText, which refreshes the hint and notifies
 * textChangeListener. init() must run before any other method, because it creates the lateinit
 * controls.
 */
package `in`.bravebex.social.fragments

import android.text.TextUtils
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
import `in`.bravebex.social.R

/**
 * The three float parameters are the background rectangle's colour components and are passed to
 * setColor in init.
 */
class SearchFragment(
        resourcesManager: ResourcesManager,
        private val backgroundRed: Float,
        private val backgroundGreen: Float,
        private val backgroundBlue: Float) : FrameLayout(resourcesManager), OnControlClick {
    /**
     * These four controls are created in init(); touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var background: RectangleControl
    private lateinit var searchControl: TextboxControl
    private lateinit var clearButton: ButtonControl
    private lateinit var searchButton: ButtonControl
    /**
     * The search button's x at k = 1 (start) and k = 0 (end); for a width of 20 these are 1.9 and
     * 18.1.
     */
    private var searchButtonStartX: Float = 0.0f
    private var searchButtonEndX: Float = 0.0f
    private var clickListener: OnControlClick? = null
    private var textChangeListener: SearchTextChangeListener? = null
    /**
     * Set when the search button is clicked while collapsed is true. It is consumed by
     * applyExpandedLayout, which cleares it on every call, so it yields at most one click.
     */
    private var notifyClickOnExpand: Boolean = false
    private var collapseListener: OnCollapseListener? = null
    /**
     * collapse() sets this to false and expand() sets it to true; click() reads it to pick which
     * one to call.
     */
    private var collapsed = true
    private var searchText = ""
    var animationDuration = 200L

    fun setClickListener(listener: OnControlClick?) {
        clickListener = listener
    }

    fun setTextChangeListener(listener: SearchTextChangeListener?) {
        textChangeListener = listener
    }

    fun setCollapseListener(listener: OnCollapseListener?) {
        collapseListener = listener
    }

    // Animation target: the "k" value is the expansion progress, 0 = collapsed, 1 = expanded
    private val animationTarget = object : Entity() {

        // The int and double setters both forward here, so every write of "k" goes through the
        // same float handling.
        override fun setIntValue(param: String, value: Int) = setFloatValue(param, value.toFloat())

        // Exact 0 and 1 snap to the full layouts. Other values map k onto background alpha 0..0.8,
        // textbox and clear button alpha 0..1, and search button x from searchButtonEndX to
        // searchButtonStartX. Unknown parameter names are ignored but still report true.
        override fun setFloatValue(param: String, value: Float): Boolean {
            when (param) {
                "k" -> if (value == 0.0f) {
                    applyCollapsedLayout()
                } else if (value == 1.0f) {
                    applyExpandedLayout()
                } else {
                    background.alpha = Utilities.interpolateFloat(value, 0.0f, 1.0f, 0.0f, 0.8f)
                    searchControl.alpha = value
                    searchButton.x = Utilities.interpolateFloat(value, 0.0f, 1.0f, searchButtonEndX, searchButtonStartX)
                    clearButton.alpha = value
                }
            }
            return true
        }

        override fun setDoubleValue(param: String, value: Double) = setFloatValue(param, value.toFloat())

        override fun getIntValue(param: String) = getFloatValue(param).toInt()

        // Reports 0 for every parameter, whatever value was last set.
        override fun getFloatValue(param: String): Float {
            return 0.0f
        }

        override fun getDoubleValue(param: String) = getFloatValue(param).toDouble()
    }

    /**
     * Shows all controls at full visibility with the search button at its start x. clickListener
     * fires only when notifyClickOnExpand was armed and collapsed is false at this moment.
     */
    private fun applyExpandedLayout() {
        background.alpha = 0.8f
        searchControl.alpha = 1.0f
        searchButton.x = searchButtonStartX
        clearButton.alpha = 1.0f
        if (clickListener != null && notifyClickOnExpand && !collapsed) {
            clickListener!!.click(this)
        }
        notifyClickOnExpand = false
    }

    /**
     * Hides the textbox, background and clear button and parks the search button at the right-hand
     * end x.
     */
    private fun applyCollapsedLayout() {
        background.alpha = 0.0f
        searchControl.alpha = 0.0f
        searchButton.x = searchButtonEndX
        clearButton.alpha = 0.0f
        searchControl.isClickable = true
    }

    /**
     * Sizes and positions are read from width and height at this point, so the frame must already
     * have its size.
     */
    override fun init() {
        super.init()
        val w = width
        val h = height
        background = RectangleControl()
        background.setDisableWhenTransparent(true)
        background.setSize(w, h)
        background.setColor(backgroundRed, backgroundGreen, backgroundBlue)
        background.z = 0.2f
        background.alpha = 0.4f
        background.setOnClickListener(this)
        addControl(background)

        searchButtonStartX = 1.9f
        // End x mirrors the start, sitting 1.9 units in from the right edge.
        searchButtonEndX = w - 1.9f
        val centerY = h / 2.0f

        searchButton = ButtonControl()
        searchButton.setDisableWhenTransparent(true)
        searchButton.setSize(2.5f, 2.5f)
        searchButton.setPivot(0.5f, 0.5f)
        searchButton.setPosition(searchButtonStartX, centerY, 0.0f)
        searchButton.focusedSprite = resourcesManager.findSprite("search_icon")
        searchButton.normalSprite = resourcesManager.findSprite("search_icon")
        searchButton.setOnClickListener(this)
        addControl(searchButton)

        clearButton = ButtonControl()
        clearButton.setDisableWhenTransparent(true)
        clearButton.setSize(2.5f, 2.5f)
        clearButton.setPivot(0.5f, 0.5f)
        clearButton.setPosition(searchButtonEndX, centerY, 0.0f)
        // The clear button starts hidden, while the background starts at alpha 0.4.
        clearButton.alpha = 0.0f
        clearButton.focusedSprite = resourcesManager.findSprite("icon_close")
        clearButton.normalSprite = resourcesManager.findSprite("icon_close")
        clearButton.setOnClickListener(object : OnControlClick {
            override fun click(control: Control) {
                // Going through setSearchText also refreshes the hint and notifies
                // textChangeListener.
                setSearchText("")
            }
        })
        addControl(clearButton)

        searchControl = TextboxControl()
        searchControl.setDisableWhenTransparent(true)
        // The width spans the two button centres minus one button width; for w = 20 that is 18.1 -
        // 1.9 - 2.5 = 13.7. The left pivot at start + 1.25 puts the textbox's left edge at the
        // search button's right edge.
        searchControl.setSize(searchButtonEndX - searchButtonStartX - 2.5f, 1.5f)
        searchControl.setCentered()
        // -0x1 is opaque white in ARGB; updateSearchHint then sets the colour it needs.
        searchControl.setTextColor(-0x1)
        searchControl.setBackgroundColor(0x00000000)
        searchControl.setPivot(0.0f, 0.5f)
        searchControl.setPosition(searchButtonStartX + 2.5f / 2.0f, centerY, 0.0f)
        addControl(searchControl)
        // searchText is empty at this point, so the hint text is shown.
        updateSearchHint()
    }

    /**
     * A background click needs clickListener to be set, since the !! throws NullPointerException
     * when it is null.
     */
    override fun click(control: Control) {
        if (background === control) {
            clickListener!!.click(this)
        } else if (searchButton === control) {
            if (collapsed) {
                notifyClickOnExpand = true
                collapse(false)
            } else {
                expand(false)
            }
        }
    }

    /**
     * The hint is refreshed only when the text actually changes, but the listener is notified on
     * every call, including repeats.
     */
    fun setSearchText(text: String) {
        var processedText = text
        if (TextUtils.isEmpty(processedText)) {
            processedText = ""
        }

        if (processedText != searchText) {

            searchText = processedText
            updateSearchHint()
        }

        if (textChangeListener != null) {
            textChangeListener!!.onSearchTextChanged(searchText)
        }
    }

    private fun updateSearchHint() {
        if (TextUtils.isEmpty(searchText)) {
            searchControl.setText(resourcesManager.getString(R.string.click_for_search))
            // The hint is shown in light grey (0xffdfdfdf), while real text is shown in opaque
            // white.
            searchControl.setTextColor(0xffdfdfdf.toInt())
        } else {
            searchControl.setTextColor(0xffffffff.toInt())
            searchControl.setText(searchText)
        }
    }

    /**
     * Sets collapsed to false and reports that to the listener. With animated false, it animates k
     * from 0 to 1 after a delay of animationDuration using the decelerate interpolator; finish and
     * cancel both snap k to 1. With animated true, it applies the expanded layout directly.
     */
    fun collapse(animated: Boolean) {
        collapsed = false
        if (collapseListener != null) {
            collapseListener!!.onCollapseChanged(collapsed)
        }
        val animation = if (animated)
            null
        else
            parent.startAnimation(object : Animation {

                override fun getRepeatCount() = 1

                override fun getDuration() = animationDuration

                override fun getDelay() = animationDuration

                override fun onStart(target: Entity) {
                    target.setFloatValue("k", 0.0f)
                }

                override fun onUpdate(target: Entity, progress: Float) {
                    target.setFloatValue("k", Utilities.interpolateFloat(progress, 0.0f, 1.0f, 0.0f, 1.0f))
                }

                override fun onFinish(target: Entity) {
                    target.setFloatValue("k", 1.0f)
                }

                override fun onCancel(target: Entity) {
                    target.setFloatValue("k", 1.0f)
                }
            }, animationTarget, "animation_" + hashCode(), resourcesManager.decelerateInterpolator)

        // Also covers startAnimation returning null, so the end layout is applied even when no
        // animation starts.
        if (animated || animation == null) {
            applyExpandedLayout()
        }
    }

    /**
     * Mirror of collapse(): it sets collapsed to true and runs k from 1 to 0 with no delay and the
     * accelerate interpolator. Finish and cancel snap k to 0, and animated true applies the
     * collapsed layout at once.
     */
    fun expand(animated: Boolean) {
        collapsed = true
        if (collapseListener != null) {
            collapseListener!!.onCollapseChanged(collapsed)
        }
        val animation = if (animated)
            null
        else
            parent.startAnimation(object : Animation {
                override fun getRepeatCount() = 1

                override fun getDuration() = animationDuration

                override fun getDelay() = 0L

                override fun onStart(target: Entity) {
                    target.setFloatValue("k", 1.0f)
                }

                override fun onUpdate(target: Entity, progress: Float) {
                    target.setFloatValue("k", Utilities.interpolateFloat(progress, 0.0f, 1.0f, 1.0f, 0.0f))
                }

                override fun onFinish(target: Entity) {
                    target.setFloatValue("k", 0.0f)
                }

                override fun onCancel(target: Entity) {
                    target.setFloatValue("k", 0.0f)
                }
            }, animationTarget, "animation_" + hashCode(), resourcesManager.accelerateInterpolator)

        if (animated || animation == null) {
            applyCollapsedLayout()
        }
    }

    /**
     * Receives the new value of collapsed each time collapse() or expand() runs.
     */
    interface OnCollapseListener {
        fun onCollapseChanged(collapsed: Boolean)
    }

    /**
     * Receives the current search text, never null, on every setSearchText call.
     */
    interface SearchTextChangeListener {
        fun onSearchTextChanged(searchText: String)
    }
}
