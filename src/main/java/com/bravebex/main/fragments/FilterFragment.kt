/*
 * Lays out a centred row of emotion sprites, shows a text hint above whichever one has focus, and
 * turns clicks into a toggled filter that is reported to an OnFilterListener. init must run first,
 * because it fills the parallel arrays of names, labels, checked flags and controls. All of these
 * arrays are indexed by position in SocialConstants.reactionNames, and each control's uid holds
 * that position. A click plays a short pulse through the parent, and only when the pulse finishes,
 * or cannot start, does toggleEmotion flip the flag, swap the sprite and notify the listener. The
 * single hint control carries the uid of the emotion it is showing, or -1 when hidden, which links
 * focus, hint clicks and hiding back to one emotion.
 */
package com.bravebex.main.fragments

import android.util.TypedValue
import android.view.View
import android.view.animation.Interpolator
import android.widget.TextView

import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.Entity
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.OnControlFocus
import `in`.bravebex.common.controls.SpriteControl
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.Utilities
import `in`.bravebex.common.framework.animation.Animation
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.social.R
import `in`.bravebex.social.data.SocialConstants

import java.util.ArrayList
import java.util.Locale

class FilterFragment(resourcesManager: ResourcesManager) : FrameLayout(resourcesManager) {
    /**
     * Used as each fade's duration, and by fadeIn also as its delay; it can only be changed
     * through setFadeDuration.
     */
    private var fadeDuration: Long = 200

    private var hintControl: ViewControl? = null
    /**
     * Stays null until the hint's layout has inflated, and showHint does nothing until then.
     */
    private var titleView: TextView? = null

    private var emotionControls: Array<SpriteControl?>? = null

    private var emotionLabels: Array<String>? = null
    private var emotionNames: Array<String>? = null
    /**
     * Every flag starts false, so no emotion is selected after init.
     */
    private var emotionChecked: BooleanArray? = null

    private var filterListener: OnFilterListener? = null

    override fun init() {
        super.init()

        hintControl = createHint()
        hintControl!!.alpha = 0f

        emotionLabels = resourcesManager.resources.getStringArray(R.array.emotions)
        emotionNames = SocialConstants.reactionNames
        emotionChecked = BooleanArray(emotionNames!!.size)

        emotionControls = arrayOfNulls(emotionNames!!.size)
        val actualEmotionWidth: Float
        val actualEmotionSpacing: Float
        val actualEmotionStartX: Float
        val emotionsPositionY = height / 2f

        // Each sprite is square and limited by both the height and an equal share of the width.
        // Example: width 12, height 2 and 5 names give size min(2, 2.4) = 2, spacing min(.3, 2/4)
        // = .3 and a step of 2.3.
        val emotionSize = Math.min(height, width / emotionNames!!.size)
        actualEmotionSpacing = Math.min(.3f, (width - emotionSize * emotionNames!!.size) / (emotionNames!!.size - 1))
        actualEmotionWidth = emotionSize + actualEmotionSpacing
        // Centre of the first slot, since the sprites pivot at their middle. Continuing the
        // example: the row spans 5*2 + 4*.3 = 11.2, so the start is (12 - 11.2 + 2)/2 = 1.4,
        // leaving a margin of .4 on each side.
        actualEmotionStartX = (width - (emotionSize * emotionNames!!.size + actualEmotionSpacing * (emotionNames!!.size - 1)) + emotionSize) / 2f

        (0 ..emotionNames!!.size-1).forEach { i ->
            // The last emotion is placed first, the others follow in order
            val actualIndex = (i + emotionNames!!.size - 1) % emotionNames!!.size
            val control = createEmotionControl(actualIndex, actualEmotionStartX + i * actualEmotionWidth, emotionsPositionY, emotionSize)

            control.alpha = 1f

            // Stored by actualIndex rather than by slot, so an index into emotionControls matches
            // the control's uid and the index into emotionNames.
            emotionControls!![actualIndex] = control
        }

        updateEmotionLabels()
    }

    private fun createEmotionControl(index: Int, positionX: Float, positionY: Float, controlSize: Float): SpriteControl {
        return SpriteControl().apply {
            // The uid is the only link from a control back to its emotion, used by toggleEmotion,
            // showHint and hideHint.
            uid = index.toLong()
            setPosition(positionX, positionY, 0f)
            setPivot(.5f, .5f)
            setSize(controlSize, controlSize)
            setFiltering(true)
            disableWhenTransparent = true

            setOnFocusListener(object : OnControlFocus {
                override fun onFocusGained(control: Control) {
                    showHint(control)
                }

                override fun onFocusLost(control: Control) {
                    hideHint(control)
                }
            })
            setOnClickListener(object : OnControlClick {
                override fun click(control: Control) {
                    startClickAnimation(control)
                }
            })
            addControl(this)
        }
    }

    /**
     * Chooses the name + "_active" sprite for checked emotions and the plain name otherwise. It
     * calls setSprite only when the name differs, so repeated calls are cheap. It needs init to
     * have run.
     */
    fun updateEmotionLabels() {
        emotionControls?.indices?.forEach { i ->
            val control = emotionControls!![i]!!
            val checked = emotionChecked!![i]
            val emotionName = if (checked) {
                String.format(Locale.ENGLISH, "%s_active", emotionNames!![i])
            } else {
                emotionNames!![i]
            }
            if (emotionName != control.getSpriteName()) {
                control.setSprite(resourcesManager.findSprite(emotionName))
            }
        }
    }

    /**
     * Without a parent, or when the parent returns no animation, the emotion toggles at once
     * without the pulse.
     */
    private fun startClickAnimation(control: Control) {
        if (parent == null) {
            HLog.error(TAG, "can't start animation without parent ")

            toggleEmotion(control)
        } else {
            // If this fragment is fading out (alpha above targetAlpha), the pulse decelerates;
            // otherwise it accelerates.
            val interpolator = if (alpha > targetAlpha) resourcesManager.decelerateInterpolator else resourcesManager.accelerateInterpolator

            val animation = parent.startAnimation(object : Animation {
                override fun getDelay() = 0L

                override fun getRepeatCount() = 1

                override fun getDuration() = animationDuration

                override fun onStart(target: Entity) {}

                // The first half grows the control to hintScale and fades it to hintAlpha, and the
                // second half returns both to 1. For example, progress .25 gives scale 1.25 and
                // alpha .75.
                override fun onUpdate(target: Entity, progress: Float) {
                    if (progress < .5f) {
                        target.setScale(Utilities.interpolateFloat(progress, 0f, .5f, 1f, hintScale))
                        target.alpha = Utilities.interpolateFloat(progress, 0f, .5f, 1f, hintAlpha)
                    } else {
                        target.setScale(Utilities.interpolateFloat(progress, .5f, 1f, hintScale, 1f))
                        target.alpha = Utilities.interpolateFloat(progress, .5f, 1f, hintAlpha, 1f)
                    }
                }

                // The toggle happens here, after the pulse, so the sprite swap does not happen
                // mid-animation.
                override fun onFinish(target: Entity) {
                    toggleEmotion(target as Control)
                }

                // A cancelled pulse does not toggle, so the selection stays as it was.
                override fun onCancel(target: Entity) {
                }
            }, control, "click${hashCode()}", interpolator)

            if (animation == null) {
                HLog.error(TAG, "can't start animation")

                toggleEmotion(control)
            }
        }
    }

    /**
     * The range check makes clicks on a hidden hint, whose uid is -1, do nothing.
     */
    private fun toggleEmotion(control: Control) {
        val index = control.uid.toInt()
        if (index >= 0 && index < emotionNames!!.size) {
            emotionChecked!![index] = !emotionChecked!![index]

            updateEmotionLabels()
            notifyFilterListener()
        }
    }

    private fun createHint(): ViewControl {
        val control = ViewControl(resourcesManager).apply {
            // Pivoting at the bottom centre lets showHint place the hint directly above an emotion
            // by using that emotion's x and top.
            setPivot(.5f, 1f)
            setFixedSize(2.6f, 1.2f)
            uid = -1
            layoutId = R.layout.simple_button
            setInflateListener(object : ViewControl.OnViewInflateListener {
                override fun onViewInflated(view: View) {
                    view.setBackgroundResource(R.drawable.emotion_hint_background)

                    titleView = view.findViewById(R.id.title)
                    titleView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f)

                    requestInflate()
                }
            })

            // While shown, the hint's uid equals the emotion's index, so clicking the hint pulses
            // the hint and toggles that emotion.
            setOnClickListener(object : OnControlClick {
                override fun click(control: Control) {
                    startClickAnimation(control)
                }
            })
            setOnFocusListener(object : OnControlFocus {
                override fun onFocusGained(control: Control) {
                    // The checks make requestInflate run only when the highlight actually changes.
                    if (!isHighlighted) {
                        isHighlighted = true
                        requestInflate()
                    }
                }

                override fun onFocusLost(control: Control) {
                    if (isHighlighted) {
                        isHighlighted = false
                        requestInflate()
                    }
                }
            })
            requestInflate()

            disableWhenTransparent = true

            addControl(this)
        }

        return control
    }

    /**
     * The index wraps by the array size; with 9 emotions, 10 selects 1. Unlike a click, this does
     * not call the filter listener.
     */
    fun setEmotionChecked(emotion: Int, checked: Boolean) {
        emotionChecked!![emotion % emotionChecked!!.size] = checked
        updateEmotionLabels()
    }

    private fun showHint(control: Control) {
        val index = control.uid.toInt()

        if (hintControl != null && titleView != null) {
            // Skips the work when the hint already belongs to this emotion, so repeated focus
            // events do not re-inflate it.
            if (hintControl!!.uid != index.toLong()) {
                titleView!!.text = emotionLabels!![index]

                hintControl?.run {
                    requestInflate()
                    uid = index.toLong()

                    isVisible = true

                    alpha = 0f
                    targetAlpha = 1f

                    setPosition(control.x, control.top, .0f)
                }
            }
        }
    }

    private fun hideHint(control: Control) {
        if (hintControl != null) {
            val index = control.uid.toInt()
            // Hides only when the hint still belongs to the control losing focus. A late
            // focus-loss from the previous emotion therefore cannot hide the hint just shown for
            // the new one.
            if (hintControl!!.uid == index.toLong()) {
                hintControl!!.uid = -1
                hintControl!!.alpha = 0f
                hintControl!!.isVisible = false
            }
        }
    }

    fun fadeIn() {
        // Both fades use the same key, "animation_" plus this fragment's hashCode.
        val animation = parent.startAnimation(object : Animation {
            override fun getRepeatCount() = 1

            override fun getDuration() = fadeDuration

            // The delay equals the duration, so with the default 200 the fade-in waits 200 and
            // then runs for 200.
            override fun getDelay() = fadeDuration

            override fun onStart(target: Entity) {
                target.alpha = 0f
            }

            override fun onUpdate(target: Entity, progress: Float) {
                target.alpha = Utilities.interpolateFloat(progress, 0f, 1f, 0f, 1f)
            }

            override fun onFinish(target: Entity) {
                target.alpha = 1f
            }

            override fun onCancel(target: Entity) {
                target.alpha = 1f
            }
        }, this, "animation_${hashCode()}", resourcesManager.decelerateInterpolator)

        // When no animation starts, the fragment jumps straight to fully visible.
        if (animation == null) {
            alpha = 1f
        }
    }

    fun fadeOut() {
        val animation = parent.startAnimation(object : Animation {
            override fun getRepeatCount() = 1

            override fun getDuration() = fadeDuration

            override fun getDelay() = 0L

            override fun onStart(target: Entity) {
                target.alpha = 1f
            }

            override fun onUpdate(target: Entity, progress: Float) {
                target.alpha = Utilities.interpolateFloat(progress, 0f, 1f, 1f, 0f)
            }

            override fun onFinish(target: Entity) {
                target.alpha = 0f
            }

            override fun onCancel(target: Entity) {
                target.alpha = 0f
            }
        }, this, "animation_${hashCode()}", resourcesManager.accelerateInterpolator)

        // When no animation starts, the fragment jumps straight to fully transparent.
        if (animation == null) {
            alpha = 0f
        }
    }

    fun setFadeDuration(duration: Long) {
        fadeDuration = duration
    }

    private fun notifyFilterListener() {
        val listener = filterListener ?: return

        // The list holds base names, without "_active", in emotionNames order rather than
        // on-screen order. It requires at least 9 emotions, because index 8 is read below.
        val emotions = ArrayList<String>()
        for (i in emotionNames!!.indices) {
            val emotion = emotionNames!![i]
            // The emotion at index 8 is reported through the first argument instead of the list
            if (i != 8 && emotionChecked!![i])
                emotions.add(emotion)
        }

        listener.onFilterChanged(emotionChecked!![8], emotions)
    }

    fun setFilterListener(filterListener: OnFilterListener) {
        this.filterListener = filterListener
    }

    /**
     * all carries the flag at index 8, and emotions carries every other checked name.
     */
    interface OnFilterListener {
        fun onFilterChanged(all: Boolean, emotions: ArrayList<String>)
    }

    companion object {
        private val TAG: String = FilterFragment::class.java.simpleName

        /**
         * Length of the click pulse. hintScale and hintAlpha are the pulse's peak scale and lowest
         * alpha, reached at its midpoint.
         */
        private const val animationDuration: Long = 100

        private const val hintScale = 1.5f

        private const val hintAlpha = .5f
    }
}
