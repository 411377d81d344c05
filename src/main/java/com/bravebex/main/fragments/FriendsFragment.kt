/*
 * Shows the signed-in user's friends as a paged three-by-three grid of profile cells, with arrow
 * buttons, page dots and a status label. Event handlers track the authentication and friend-list
 * states. Once authentication reports loaded, a friends request is posted. When the friends event
 * arrives, the list is stored, the grid page is invalidated and a refresh flag is set, so onUpdate
 * redraws the arrows and dots on the next frame. init must run before any event or click, because
 * the lateinit controls it creates are used by every handler.
 */
package com.bravebex.main.fragments

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import com.bravebex.main.R
import com.bravebex.main.scenes.ProfileScene
import com.bravebex.video.components.ImageLoaderByViewId

import de.greenrobot.event.EventBus

import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.Entity
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.OnControlFocus
import `in`.bravebex.common.controls.SpriteControl
import `in`.bravebex.common.controls.TextboxControl
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.controls.menus.AbstractPageMenuControl
import `in`.bravebex.common.controls20.ButtonControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.framework.Utilities
import `in`.bravebex.common.framework.animation.Animation
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.SocialEventsEvent
import `in`.bravebex.social.events.SocialFriendsEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.model.ProfileItem

/**
 * The profile cell layout is inflated with a null root in createItem.
 */
@SuppressLint("InflateParams")
class FriendsFragment : FrameLayout {

    /**
     * Page indicator sprites, one per page; they are rebuilt only when the page count changes.
     */
    private val dots = ArrayList<SpriteControl>()
    private val inflater: LayoutInflater
    /**
     * Friends shown in the grid; null until a loaded friends event arrives and again after
     * authentication fails, in which case the adapter reports zero items.
     */
    private var profiles: ArrayList<ProfileItem>? = null
    private lateinit var emptyLabel: TextboxControl
    private lateinit var prevButton: ButtonControl
    private lateinit var nextButton: ButtonControl
    private lateinit var menu: AbstractPageMenuControl<ViewControl>
    private var adapter: AbstractPageMenuControl.AbstractPageMenuAdapter<ViewControl>? = null
    /**
     * Set by the event handlers and consumed once by onUpdate, so arrows and dots are updated on
     * the next frame rather than inside the event callback.
     */
    private var needsRefresh = false
    private var dotSpacing = 1.0f
    private var dotSize = 0.5f
    private var dotY = 1.0f
    /**
     * Last status from AuthenticatedEvent; -1 matches no branch in updateEmptyLabel, so the label
     * shows the loading text until an event arrives.
     */
    private var authState = -1
    /**
     * Last status from SocialFriendsEvent, recorded only while authentication is loaded.
     */
    private var friendsState = -1
    private var placeholderBitmap: Bitmap? = null
    /**
     * Time of the last accepted arrow click, shared by both buttons; 0 means no click has been
     * accepted yet.
     */
    private var lastClickTime: Long = 0

    constructor(sceneManager: SceneManager, resourcesManager: ResourcesManager, soundManager: SoundManager) :
            super(sceneManager, resourcesManager, soundManager) {
        // resourcesManager must be non-null here, or the !! throws before the fragment exists.
        inflater = LayoutInflater.from(resourcesManager!!.context)
    }

    override fun onUpdate(timestamp: Long) {
        // deferred refresh requested by the event handlers
        if (needsRefresh) {
            needsRefresh = false
            updateButtons()
            updateDots()
        }
        super.onUpdate(timestamp)
    }

    /**
     * Builds all child controls; every other method depends on emptyLabel, menu, adapter and both
     * buttons that are created here.
     */
    override fun init() {
        super.init()
        // Kept so destroyItem can reset a cell's icon to this placeholder when the cell leaves the
        // screen.
        placeholderBitmap = BitmapFactory.decodeResource(resourcesManager?.resources, R.drawable.preview_icon)
        val width = getWidth()
        val height = getHeight()
        val centerX = width / 2f
        val centerY = height / 2f
        emptyLabel = TextboxControl().apply {
            setSize(width, 1f)
            setPivot(0.5f, 0.5f)
            setPosition(centerX, centerY, 0f)
            setCentered()
            backgroundColor = 0
            this@FriendsFragment.addControl(this)
        }
        adapter = createAdapter()
        menu = AbstractPageMenuControl(resourcesManager!!)
        // The grid is two units shorter than the fragment and offset by 2, which leaves a strip
        // for the page dots drawn at dotY.
        menu.setSize(width, height - 2f)
        menu.setGap(0.5f)
        menu.setAdapter(adapter)
        menu.setCellSize(3.5f, 4.5f)
        menu.y = 2f
        addControl(menu)
        prevButton = ButtonControl().apply {
            normalSprite = this@FriendsFragment.resourcesManager!!.findSprite("arrow_left_normal")
            focusedSprite = this@FriendsFragment.resourcesManager!!.findSprite("arrow_left_pressed")
            setPivot(0.5f, 0.5f)
            setSize(2.5f, 2.5f)
            setPosition(2f, centerY, -1f)
            // Starts invisible; updateButtons fades it in only when an earlier page exists.
            setAlpha(0f)
            setOnClickListener(object : OnControlClick {
                override fun click(control: Control?) {
                    // ignore clicks that follow the previous one too quickly
                    if (lastClickTime == 0L || lastClickTime + clickDelay < System.currentTimeMillis()) {
                        val index = menu.firstItemIndex
                        if (index > 0) {
                            // Goes back one page, clamped at 0; if itemsPerPage is 9, index 9
                            // becomes 0 and index 4 also becomes 0.
                            menu.firstItemIndex = Math.max(0, index - menu.itemsPerPage)
                            updateButtons()
                            updateDots()
                        }
                        lastClickTime = System.currentTimeMillis()
                    }
                }
            })
            this@FriendsFragment.addControl(this)
        }
        nextButton = ButtonControl().apply {
            normalSprite = this@FriendsFragment.resourcesManager!!.findSprite("arrow_right_normal")
            focusedSprite = this@FriendsFragment.resourcesManager!!.findSprite("arrow_right_pressed")
            setAlpha(0f)
            setSize(2.5f, 2.5f)
            setPivot(0.5f, 0.5f)
            setPosition(width - 2f, centerY, -1f)
            setOnClickListener(object : OnControlClick {
                override fun click(control: Control?) {
                    // ignore clicks that follow the previous one too quickly
                    if (lastClickTime == 0L || lastClickTime + clickDelay < System.currentTimeMillis()) {
                        val index = menu.firstItemIndex
                        // Advances only if an item exists past this page: with index 9 and 9 per
                        // page, 20 items moves to index 18, while 18 items stays put.
                        if (index + menu.itemsPerPage < adapter!!.itemCount) {
                            menu.firstItemIndex = index + menu.itemsPerPage
                            updateButtons()
                            updateDots()
                        }
                        lastClickTime = System.currentTimeMillis()
                    }
                }
            })
            this@FriendsFragment.addControl(this)
        }
        updateButtons()
        updateDots()
        // The two calls above already reflect the current state, so no deferred refresh is needed.
        needsRefresh = false
        updateEmptyLabel()
    }

    /**
     * Showing fades toward full opacity, while hiding drops alpha to 0 at once.
     */
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        if (visible) {
            setTargetAlpha(1f)
        } else {
            setAlpha(0f)
        }
    }

    /**
     * Called reflectively by EventBus on the main thread, which is why it appears unused.
     */
    @Suppress("unused")
    fun onEventMainThread(event: AuthenticatedEvent) {
        authState = event.status
        if (authState == AuthenticatedEvent.STATUS_LOADED) {
            // Authentication succeeded, so the friends list is fetched next; its result arrives as
            // a SocialFriendsEvent.
            requestFriends()
        } else if (authState == AuthenticatedEvent.STATUS_FAILED) {
            // Clears the grid so no friend from an earlier session stays visible.
            profiles = null
            menu.invalidatePage()
            needsRefresh = true
        }
        updateEmptyLabel()
    }

    @Suppress("unused")
    fun onEventMainThread(event: SocialFriendsEvent) {
        // Friend results are ignored unless authentication is currently loaded, so a late result
        // after a failure cannot refill the grid.
        if (authState == AuthenticatedEvent.STATUS_LOADED) {
            friendsState = event.status
            if (friendsState == SocialEventsEvent.STATUS_LOADED) {
                profiles = event.friends
                menu.invalidatePage()
                needsRefresh = true
            }
            updateEmptyLabel()
        }
    }

    private fun requestFriends() {
        // The result of this request is delivered back through
        // onEventMainThread(SocialFriendsEvent).
        EventBus.getDefault().post(SocialRequestEvent(2, 0))
    }

    /**
     * Chooses the label text from the auth state first and the friends state second, then shows
     * the label whenever there is nothing to list: not authenticated, friends not loaded, a null
     * list or an empty list. It is hidden only when a non-empty list is loaded.
     */
    private fun updateEmptyLabel() {
        if (authState == AuthenticatedEvent.STATUS_LOADED) {
            when (friendsState) {
                SocialFriendsEvent.STATUS_LOADING -> emptyLabel.setText(resourcesManager!!.getString(R.string.loading))
                SocialFriendsEvent.STATUS_LOADED -> emptyLabel.setText(resourcesManager!!.getString(R.string.friends_empty))
                SocialFriendsEvent.STATUS_FAILED -> emptyLabel.setText(resourcesManager!!.getString(R.string.friends_error))
            }
        } else if (authState == AuthenticatedEvent.STATUS_FAILED) {
            emptyLabel.setText(resourcesManager!!.getString(R.string.friends_error_profile))
        } else if (authState == AuthenticatedEvent.STATUS_LOADING) {
            emptyLabel.setText(resourcesManager!!.getString(R.string.loading))
        } else {
            emptyLabel.setText(resourcesManager!!.getString(R.string.loading))
        }
        emptyLabel.alpha = if (authState != AuthenticatedEvent.STATUS_LOADED || friendsState != SocialFriendsEvent.STATUS_LOADED || profiles == null) {
            1f
        } else if (profiles!!.isEmpty()) {
            1f
        } else {
            0f
        }
    }

    // page indicator: one dot per page, the current one highlighted
    private fun updateDots() {
        // Reads page count and current page from the menu, so firstItemIndex must already be
        // updated by the caller.
        val count = menu.getPageCount()
        val currentPage = menu.getCurrentPage()
        if (count != dots.size) {
            for (dot in dots) {
                removeControl(dot)
            }
            dots.clear()
            for (i in 0..count-1) {
                val dot = SpriteControl().apply {
                    setSize(dotSize, dotSize)
                    setPivot(0.5f, 0.5f)
                    this@FriendsFragment.addControl(this)
                }
                dots.add(dot)
            }
        }
        val dotActiveSprite = resourcesManager!!.findSprite("dot_active")
        val dotInactiveSprite = resourcesManager!!.findSprite("dot_inactive")
        // Centers the row of dots: with width 20, spacing 1 and 3 pages, x starts at (20 - 2) / 2
        // = 9, giving dots at 9, 10 and 11.
        var x = (width - dotSpacing * Math.max(0, count - 1)) / 2f
        for (i in 0..count - 1) {
            val dot = dots[i]
            dot.setPosition(x, dotY, 0f)
            val cname = dot.spriteName
            val name = if (i == currentPage) "dot_active" else "dot_inactive"
            // Replaces the sprite only when the dot's current sprite name differs from the wanted
            // one.
            if (TextUtils.isEmpty(cname) || cname != name) {
                dot.setSprite(if (i == currentPage) dotActiveSprite else dotInactiveSprite)
            }
            x += dotSpacing
        }
    }

    private fun updateButtons() {
        // Each arrow is faded in only when there is a page in its direction; the next arrow hides
        // once the current page reaches the last item.
        prevButton.setTargetAlpha(if (menu.firstItemIndex > 0) 1.0f else 0.0f)
        nextButton.setTargetAlpha(if (menu.firstItemIndex + menu.itemsPerPage >= adapter!!.itemCount) 0.0f else 1.0f)
    }

    private fun createAdapter(): AbstractPageMenuControl.AbstractPageMenuAdapter<ViewControl> {
        return object : AbstractPageMenuControl.AbstractPageMenuAdapter<ViewControl> {
            /**
             * One loader shared by all cells; it fills the view with id icon from a URL in
             * bindItem.
             */
            private val iconLoader = ImageLoaderByViewId(resourcesManager!!, R.id.icon)

            override fun createItem(cellWidth: Float, cellHeight: Float): ViewControl {
                return ViewControl(resourcesManager).apply {
                    // Cells start transparent and disabled until layoutItemIn fades them in.
                    disableWhenTransparent = true
                    setAlpha(0f)
                    setPivot(0.5f, 0.5f)
                    setFixedSize(cellWidth, cellHeight)
                    setOnFocusListener(object : OnControlFocus {
                        // The focused cell is enlarged by 5% and reset to normal size when focus
                        // leaves.
                        override fun onFocusGained(control: Control) {
                            control.setScale(1.05f)
                        }

                        override fun onFocusLost(control: Control) {
                            control.setScale(1.0f)
                        }
                    })
                    this.setView(inflater.inflate(R.layout.profile_item, null))
                }
            }

            override fun recycleItem(viewControl: ViewControl) {
            }

            override fun bindItem(viewControl: ViewControl, position: Int, animated: Int) {
                // Safe only while getItemCount is non-zero, which requires profiles to be
                // non-null; the position indexes the whole list.
                val item = profiles!![position]
                val textView = viewControl.findViewById(R.id.title) as TextView
                textView.setText(item.username)
                // The listener captures this item, so rebinding a reused cell replaces it with the
                // new profile.
                viewControl.setOnClickListener(object : OnControlClick {
                    override fun click(control: Control?) {
                        openProfile(item)
                    }
                })
                iconLoader.load(viewControl, item.avatarUrl)
                viewControl.requestInflate()
                viewControl.setVisible(true)
            }

            /**
             * Clears text and icon and hides the cell, so a reused cell never shows stale data
             * before it is bound again.
             */
            override fun destroyItem(viewControl: ViewControl) {
                val textView = viewControl.findViewById(R.id.title) as TextView
                textView.setText("")

                (viewControl.findViewById(R.id.icon) as ImageView).setImageBitmap(placeholderBitmap)
                viewControl.requestInflate()
                viewControl.setVisible(false)
            }

            override fun getItemCount(): Int {
                // Zero when nothing is loaded, which leaves the grid empty and keeps bindItem from
                // reading a null list.
                return if (profiles == null) 0 else profiles!!.size
            }

            override fun getColumnCount(): Int {
                return 3
            }

            override fun getRowCount(): Int {
                return 3
            }

            /**
             * Slides a cell in from showOffset to the right while fading it in. The delay is
             * staggered by grid cell: position 4 with 3 columns gives row 1 and column 1, so 250 +
             * 50 + 25 = 325.
             */
            override fun layoutItemIn(viewControl: ViewControl, position: Int, x: Float, y: Float) {
                val columnCount = getColumnCount()
                val row = position / columnCount
                val col = position % columnCount
                val fromX = x + showOffset
                viewControl.setAlpha(0f)
                viewControl.setPosition(fromX, y, 0f)
                val controlX = x
                // The key combines position and the control's hash, so each cell's animation has
                // its own name.
                val result = parent!!.startAnimation(object : Animation {
                    override fun getRepeatCount(): Int {
                        return 1
                    }

                    override fun getDuration(): Long {
                        return showDuration
                    }

                    override fun getDelay(): Long {
                        return showBaseDelay + row * rowDelay + col * columnDelay
                    }

                    override fun onStart(element: Entity) {
                        element.x = fromX
                    }

                    override fun onUpdate(element: Entity, progress: Float) {
                        element.alpha = Utilities.interpolateFloat(progress, 0f, 1f, 0f, 1f)
                        element.x = Utilities.interpolateFloat(progress, 0f, 1f, fromX, controlX)
                    }

                    override fun onFinish(element: Entity) {
                    }

                    override fun onCancel(element: Entity) {
                    }
                }, viewControl, "appitem_" + position + "_" + viewControl.hashCode(), null)
                // no animation started: jump straight to the final state
                if (result == null) {
                    viewControl.setAlpha(1f)
                    viewControl.setX(controlX)
                }
            }

            /**
             * Mirrors layoutItemIn: the cell slides toward hideOffset while fading out. There is
             * no base delay, so hiding starts sooner than showing, and the cell is cleared only
             * after the movement ends.
             */
            override fun layoutItemOut(viewControl: ViewControl, position: Int, x: Float, y: Float) {
                val columnCount = getColumnCount()
                val row = position / columnCount
                val col = position % columnCount
                val targetX = x + hideOffset
                val result = parent!!.startAnimation(object : Animation {
                    override fun getRepeatCount(): Int {
                        return 1
                    }

                    override fun getDuration(): Long {
                        return hideDuration
                    }

                    override fun getDelay(): Long {
                        return row * rowDelay + col * columnDelay
                    }

                    override fun onStart(element: Entity) {
                        element.x = x
                        element.alpha = 1f
                    }

                    override fun onUpdate(element: Entity, progress: Float) {
                        element.alpha = Utilities.interpolateFloat(progress, 0f, 1f, 1f, 0f)
                        element.x = Utilities.interpolateFloat(progress, 0f, 1f, x, targetX)
                    }

                    override fun onFinish(element: Entity) {
                        // Clearing waits until the fade-out ends, so the cell's content stays
                        // visible while it moves away.
                        destroyItem(element as ViewControl)
                    }

                    override fun onCancel(element: Entity) {
                    }
                }, viewControl, "appitem_" + position + "_" + viewControl.hashCode(), null)
                // no animation started: jump straight to the final state
                if (result == null) {
                    viewControl.setAlpha(0f)
                    viewControl.setX(targetX)
                    destroyItem(viewControl)
                }
            }
        }
    }

    private fun openProfile(item: ProfileItem) {
        // Opens a new profile scene for the tapped friend; all three managers must be non-null.
        val scene = ProfileScene(this.sceneManager!!, this.resourcesManager!!, this.soundManager!!)
        scene.profile = item
        sceneManager!!.showSceneDefault(scene)
    }

    /**
     * Re-fetches friends only when authentication has loaded; otherwise it does nothing and waits
     * for the next AuthenticatedEvent.
     */
    fun refresh() {
        if (authState == AuthenticatedEvent.STATUS_LOADED) {
            requestFriends()
            updateEmptyLabel()
        }
    }

    /**
     * Animation and input timing shared by every instance. clickDelay is compared with
     * System.currentTimeMillis, so it is in milliseconds.
     */
    companion object {
        private var showOffset = 3.0f
        private var hideOffset = -3.0f
        private var hideDuration = 200L
        private var showDuration = 200L
        private var showBaseDelay = 250L
        private var rowDelay = 50L
        private var columnDelay = 25L
        private var clickDelay = 500L
    }
}
