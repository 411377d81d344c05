/*
 * Supplies tiles for a paged grid menu of videos, three columns by three rows. It creates view
 * controls, binds each one to a video item's title, thumbnail and click callback, and animates
 * tiles in and out. The animations are staggered by row and column. When startAnimation returns
 * null, the final state is applied at once. Bound controls and image URLs supplied later are both
 * kept by item index, so setItemImage can update a tile that is on screen and bindItem can reapply
 * a stored image.
 */
package com.bravebex.main.adapters

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.bravebex.main.R
import com.bravebex.video.components.ImageLoaderByViewId
import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.Entity
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.OnControlFocus
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.controls.menus.AbstractPageMenuControl
import `in`.bravebex.common.framework.ParentProvider
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.Utilities
import `in`.bravebex.common.framework.animation.Animation
import `in`.bravebex.youtube.service.data.RemoteVideoItemDescription

class VideoAdapter(
    private val resourcesManager: ResourcesManager,
    private val inflater: LayoutInflater,
    private val parent: ParentProvider,
    val listener: VideoAdapterListener
) : AbstractPageMenuControl.AbstractPageMenuAdapter<ViewControl> {
    private val imageLoader = ImageLoaderByViewId(resourcesManager, R.id.icon)
    /**
     * Maps an item index to the control bound to it. bindItem fills it, destroyItem removes
     * entries, setItemImage reads it and clearCaches empties it.
     */
    private val viewControls = mutableMapOf<Int, ViewControl>()
    /**
     * Maps an item index to an image URL set through setItemImage. Only clearCaches removes
     * entries, so a URL outlives its control and is reapplied on the next bind at that index.
     */
    private val imageUrls = mutableMapOf<Int, String>()
    /**
     * Assigning a new list does not clear the two maps, which are keyed by index into this list.
     */
    var items: List<RemoteVideoItemDescription> = emptyList()

    override fun recycleItem(control: ViewControl) {
    }

    override fun layoutItemIn(holder: ViewControl, position: Int, x: Float, y: Float) {
        val columnCount = columnCount
        val row = position / columnCount
        val col = position % columnCount
        val showOffset = showXOffset
        // Example: position 4 with 3 columns gives row 1 and column 1, so the delay is 250 + 1*50
        // + 1*25 = 325.
        val appDelay = showStartDelay + row * rowDelay + col * columnDelay
        holder.setAlpha(0.0f)
        // The tile starts invisible at x + showXOffset (x + 3). The animation moves it back to x.
        holder.setPosition(x + showOffset, y, 0.0f)
        val started =
            parent.startAnimation(object : Animation {
                override fun getRepeatCount(): Int {
                    return 1
                }

                override fun getDuration(): Long {
                    return showDuration
                }

                override fun getDelay(): Long {
                    return appDelay
                }

                override fun onStart(target: Entity) {
                    target.setX(x + showOffset)
                }

                override fun onUpdate(target: Entity, percentage: Float) {
                    // Both values go from the offset, transparent start toward the resting slot at
                    // x as the animation progresses.
                    val alpha = Utilities.interpolateFloat(percentage, 0.0f, 1.0f, 0.0f, 1.0f)
                    val posX =
                        Utilities.interpolateFloat(percentage, 0.0f, 1.0f, x + showOffset, x)
                    target.setAlpha(alpha)
                    target.setX(posX)
                }

                override fun onFinish(target: Entity) {}

                override fun onCancel(target: Entity) {}
            }, holder, "appitem_" + position + "_" + holder.hashCode(), null)
        // Without a started animation, jump straight to the final state
        if (started == null) {
            // This is the end state the animation would have reached: fully opaque at x.
            holder.setAlpha(1f)
            holder.setX(x)
        }
    }

    override fun bindItem(viewControl: ViewControl, selectedPosition: Int, position: Int) {
        // The item is read by selectedPosition, not position. That same index keys the click
        // callback, viewControls and imageUrls.
        val item = items[selectedPosition]
        (viewControl.findViewById(R.id.title) as TextView).text = Utilities.htmlToText(item.title)

        viewControl.setOnClickListener(OnControlClick {
            // The list is indexed when the click happens, so a list reassigned after binding
            // reports whatever item is now at that index.
            listener.onItemClick(items[selectedPosition])
        })
        imageLoader.load(viewControl, item.thumbnailUrl)
        viewControl.requestInflate()
        viewControl.setVisible(true)
        viewControls.put(selectedPosition, viewControl)
        // This runs after the thumbnail load, so a URL stored by setItemImage replaces the item's
        // own thumbnail.
        if (imageUrls.containsKey(selectedPosition)) {
            imageLoader.load(viewControl, imageUrls[selectedPosition]!!)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun destroyItem(viewControl: ViewControl) {
        // Removal is by identity, across every index key that points at this control, because the
        // caller passes no index.
        viewControls.values.removeAll { it === viewControl }
        (viewControl.findViewById(R.id.title) as TextView).text = ""
        (viewControl.findViewById(R.id.icon) as ImageView).setImageResource(R.drawable.preview_icon)
        viewControl.requestInflate()
        viewControl.setVisible(false)
    }

    /**
     * Together with getRowCount this gives 9 tiles per page. The layout methods divide position by
     * this column count.
     */
    override fun getColumnCount(): Int = 3
    override fun getRowCount(): Int {
        return 3
    }

    override fun layoutItemOut(holder: ViewControl, position: Int, x: Float, y: Float) {
        val columnCount = columnCount
        val row = position / columnCount
        val col = position % columnCount
        val hideOffset = hideXOffset
        // No showStartDelay applies here. Position 4 gives 1*50 + 1*25 = 75.
        val appDelay = row * rowDelay + col * columnDelay
        val started = parent.startAnimation(object : Animation {
            override fun getRepeatCount(): Int {
                return 1
            }

            override fun getDuration(): Long {
                return hideDuration
            }

            override fun getDelay(): Long {
                return appDelay
            }

            override fun onStart(target: Entity) {
                target.setX(x)
                target.setAlpha(1.0f)
            }

            override fun onUpdate(target: Entity, percentage: Float) {
                val alpha = Utilities.interpolateFloat(percentage, 0.0f, 1.0f, 1.0f, 0.0f)
                // The tile slides from x to x + hideXOffset (x - 3) while alpha drops from 1 to 0.
                val posX =
                    Utilities.interpolateFloat(percentage, 0.0f, 1.0f, x, x + hideOffset)
                target.setAlpha(alpha)
                target.setX(posX)
            }

            override fun onFinish(target: Entity) {
                // The tile is destroyed only when the animation finishes. onCancel does nothing,
                // so a cancelled hide leaves the control bound and in viewControls.
                destroyItem(target as ViewControl)
            }

            override fun onCancel(target: Entity) {}
        }, holder, "appitem_" + position + "_" + holder.hashCode(), null)
        // Without a started animation, jump straight to the final state
        if (started == null) {
            holder.setAlpha(0f)
            holder.setX(x + hideOffset)
            // This takes the same exit path as onFinish, so the control is still unregistered and
            // hidden.
            destroyItem(holder)
        }
    }

    override fun createItem(x: Float, y: Float): ViewControl {
        val vc = ViewControl(resourcesManager)
        // The tile starts transparent. layoutItemIn is what fades it in.
        vc.setAlpha(0f)
        vc.setDisableWhenTransparent(true)
        vc.setPivot(0.5f, 0.5f)
        // The x and y arguments are used as the tile's fixed size, not as a position.
        vc.setFixedSize(x, y)
        vc.setOnFocusListener(object : OnControlFocus {
            override fun onFocusGained(control: Control) {
                // A focused tile grows by 5%. onFocusLost restores it to 1.0.
                control.setScale(1.05f)
            }

            override fun onFocusLost(control: Control) {
                control.setScale(1.0f)
            }
        })
        val view = inflater.inflate(R.layout.shell_video_item, null)
        vc.setView(view)
        return vc
    }

    /**
     * i is an item index, matching the key used in bindItem.
     */
    fun setItemImage(i: Int, image: String) {
        // The URL is stored even when no control is bound, so a later bindItem at this index loads
        // it.
        imageUrls[i] = image
        if (viewControls.containsKey(i)) {
            imageLoader.load(viewControls.get(i)!!, image)
        }
    }

    fun clearCaches() {
        // The controls themselves are neither reset nor hidden; the adapter only forgets them.
        viewControls.clear()
        imageUrls.clear()
    }

    interface VideoAdapterListener {
        fun onItemClick(item: RemoteVideoItemDescription)
    }

    companion object {
        /**
         * The show and hide offsets point in opposite directions. Tiles enter from x + 3 and leave
         * toward x - 3.
         */
        private val showXOffset = 3.0f
        private val hideXOffset = -3.0f
        private val showStartDelay = 250L
        private val showDuration = 200L
        private val hideDuration = 200L
        private val rowDelay = 50L
        private val columnDelay = 25L
    }
}
