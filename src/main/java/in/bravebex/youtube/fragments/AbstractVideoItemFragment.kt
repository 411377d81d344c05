/*
 * Fades and slides a grid item into or out of its slot through the parent's animation scheduler.
 * show places the item transparent just right of its slot, makes it visible, then animates alpha
 * up while x returns to baseX. hide animates alpha down while x moves left past the slot, then
 * calls onHidden and clears visibility. Both stagger their start by row and column using timing
 * values shared by every instance. If the parent returns null instead of starting an animation,
 * each method applies its end state at once.
 */
package `in`.bravebex.youtube.fragments

import android.view.LayoutInflater
import `in`.bravebex.common.controls.Entity
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.framework.Utilities
import `in`.bravebex.common.framework.animation.Animation

abstract class AbstractVideoItemFragment<ItemDescription>
(
    sceneManager: SceneManager,
    resourcesManager: ResourcesManager,
    soundManager: SoundManager
) : FrameLayout(sceneManager, resourcesManager, soundManager) {
    var layoutInflater: LayoutInflater? = null

    /**
     * position is used only to build the animation key; baseY is not read here.
     */
    fun hide(baseX: Float, baseY: Float, rowIndex: Int,
             colIndex: Int, position: Int) {
        // With the reverse offset of -3, a slot at baseX 100 ends at x 97.
        val endX = baseX + getReverseSlideOffset()
        // The key joins position with this object's hash code, and show builds the same key, so
        // both animations of one item share it; a null result means no animation was started.
        if (parent.startAnimation(
                object : Animation {
                    override fun getRepeatCount(): Int {
                        return 1
                    }

                    override fun getDuration(): Long {
                        return getShowDuration()
                    }

                    override fun getDelay(): Long {
                        // Row 2, column 1 gives 50 * 2 + 25 * 1 = 125 before the fade begins.
                        return (getHideDuration() * rowIndex
                                + getHideDelay() * colIndex)
                    }

                    // Resets to the fully shown resting state so the fade always starts from alpha
                    // 1 at baseX.
                    override fun onStart(target: Entity) {
                        target.x = baseX
                        target.alpha = 1F
                    }

                    override fun onUpdate(target: Entity, fraction: Float) {
                        target.alpha = Utilities.interpolateFloat(fraction, 0F, 1F, 1F, 0F)
                        target.x = Utilities.interpolateFloat(fraction, 0F, 1F, baseX, endX)
                    }

                    // onHidden runs before isVisible is cleared.
                    override fun onFinish(target: Entity) {
                        onHidden()
                        isVisible = false
                    }

                    override fun onCancel(target: Entity) {
                    }
                },
                this, "appitem_${position}_${this@AbstractVideoItemFragment.hashCode()}", null
            ) == null
        ) {
            // Applies the same end state that onFinish reaches, without animating.
            alpha = 0F
            x = endX
            onHidden()
            isVisible = false
        }
    }

    fun show(baseX: Float, baseY: Float, rowIndex: Int, colIndex: Int, position: Int) {
        // With the offset of 3, a slot at baseX 100 starts at x 103 and slides left into place.
        val startX = baseX + getSlideOffset()
        // The item is made transparent and moved to the start position before it becomes visible.
        alpha = 0F
        setPosition(startX, baseY, 0.0f)
        isVisible = true
        if (parent.startAnimation(
                object : Animation {
                    override fun getRepeatCount(): Int {
                        return 1
                    }

                    override fun getDuration(): Long {
                        return getItemDelay()
                    }

                    override fun getDelay(): Long {
                        // Row 2, column 1 gives 250 + 50 * 2 + 25 * 1 = 375, so the same cell
                        // starts showing 250 after its hide delay of 125.
                        return (getColumnDelay()
                                + getHideDuration() * rowIndex
                                + getHideDelay() * colIndex)
                    }

                    override fun onStart(target: Entity) {
                        target.x = startX
                    }

                    override fun onUpdate(target: Entity, fraction: Float) {
                        target.alpha = Utilities.interpolateFloat(fraction, 0F, 1F, 0F, 1F)
                        target.x = Utilities.interpolateFloat(fraction, 0F, 1F, startX, baseX)
                    }

                    override fun onFinish(target: Entity) {
                    }

                    override fun onCancel(target: Entity) {
                    }
                },
                this, "appitem_${position}_${this@AbstractVideoItemFragment.hashCode()}", null
            ) == null
        ) {
            // Snaps straight to fully shown at the slot.
            alpha = 1F
            x = baseX
        }
    }

    abstract fun onHidden()
    abstract fun bindItem(item: ItemDescription, position: Int)

    companion object {
        // Offsets and timings are shared by every instance and are read only through the getters
        // below.
        private var slideOffset: Float = 3F
        private var reverseSlideOffset: Float = -3F

        private var showDuration: Long = 200L
        private var itemDelay: Long = 200L
        private var columnDelay: Long = 250L
        private var hideDuration: Long = 50L
        private var hideDelay: Long = 25L

        protected fun getSlideOffset(): Float { return slideOffset }
        protected fun getReverseSlideOffset(): Float { return reverseSlideOffset }
        protected fun getShowDuration(): Long { return showDuration }
        protected fun getItemDelay(): Long { return itemDelay }
        protected fun getColumnDelay(): Long { return columnDelay }
        protected fun getHideDuration(): Long { return hideDuration }
        protected fun getHideDelay(): Long { return hideDelay }
    }
}
