/*
 * Shows remote videos as a paged grid, with arrow buttons, page dots and a status label, and lets
 * the user open a video in a player scene. Requests go out as ApiRequestEvent posts on the default
 * EventBus, each tagged with a fresh requestId. Replies arrive through onEvent, which takes only
 * the reply whose id matches the pending one. loadState and requestId are shared by the request,
 * reply, retry and label code, so they always change together. init must run before onActivated or
 * any reply handling, because every control is a lateinit field that only init assigns.
 */
package com.bravebex.main.fragments

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater

import com.bravebex.main.R
import com.bravebex.main.adapters.VideoAdapter
import com.bravebex.main.environment.MainModuleConfigurationEvent

import de.greenrobot.event.EventBus

import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.RectangleControl
import `in`.bravebex.common.controls.SpriteControl
import `in`.bravebex.common.controls.TextboxControl
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.controls.menus.AbstractPageMenuControl
import `in`.bravebex.common.controls20.ButtonControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.youtube.events.ApiRequestEvent
import `in`.bravebex.youtube.events.RemoteVideoListStateChangedEvent
import `in`.bravebex.youtube.scenes.VideoPlayerScene
import `in`.bravebex.youtube.service.data.RemoteResourceHelpers
import `in`.bravebex.youtube.service.data.RemoteVideoConstants
import `in`.bravebex.youtube.service.data.RemoteVideoItemDescription

import kotlin.math.max

/**
 * Acts as the VideoAdapter listener, so taps on grid cells come back to onItemClick.
 */
open class VideoFragment(
    sceneManager: SceneManager,
    resourcesManager: ResourcesManager,
    soundManager: SoundManager
) : FrameLayout(sceneManager, resourcesManager, soundManager),
    VideoAdapter.VideoAdapterListener {

    /**
     * Set by updateEmptyLabel and consumed on the next onUpdate, which then refreshes dots and
     * arrows once for that frame.
     */
    protected var needsLayout: Boolean = false
    protected lateinit var menu: AbstractPageMenuControl<ViewControl>
    protected lateinit var videoAdapter: VideoAdapter
    protected lateinit var background: RectangleControl
    protected lateinit var emptyLabel: TextboxControl

    private lateinit var prevButton: ButtonControl
    private lateinit var nextButton: ButtonControl
    private var previewIcon: Bitmap? = null
    private var initialized: Boolean = false
    /**
     * Shared by both arrow buttons, so a click on either one throttles the other. Zero means no
     * click has happened yet.
     */
    protected var lastClickTime: Long = 0
    // 0 - loading, 1 - loaded, 2 - loading error, 3 - not authorized
    protected var loadState: Int = 0
    var page: Int = 0
    var searchQuery: String? = null
        set(value) {
            // Null and empty count as equal, so going from null to "" neither stores the value nor
            // refetches. Going from "" to "cats" changes emptiness and refetches while shown.
            // Going from "cats" to "dogs" triggers through the second clause.
            if (TextUtils.isEmpty(field) != TextUtils.isEmpty(value) || (!TextUtils.isEmpty(field) && value != field)) {
                field = value
                if (this.shown) {
                    requestVideos()
                }
            }
        }
    /**
     * Set by onActivated. It gates the refetch in the searchQuery setter and in
     * updateReactionFilter.
     */
    private var shown: Boolean = false
    /**
     * buildFilter fills the two %s slots, first with the video type word and then with the source
     * name.
     */
    private var filterTemplate = "metaTags:\$in:%s,source:%s"
    /**
     * Equals the template filled for videoType 2 and sourceType 0, so the default filter matches
     * the default type and source.
     */
    protected var filter: String = "metaTags:\$in:360,source:youtube"
    // 0 - 2d, 1 - 3d, 2 - 360
    protected var videoType: Int = 2
    private val dots = ArrayList<SpriteControl>()
    /**
     * Sent as both "limit" and "per_page" on every request.
     */
    val pageSize: Int = 135
    // 0 - youtube, 1 - youku
    private var sourceType: Int = 0

    private var dotSpacing: Float = 1f
    private var dotSize: Float = 0.5f
    private var dotY: Float = 1f
    /**
     * -1 means no request is pending, and any reply then fails the id match in onEvent.
     */
    protected var requestId: Int = -1
    /**
     * Holds the safeSearch value sent with the last request. onActivated refetches when the
     * current value differs.
     */
    protected var lastSocialState: Boolean = true
    protected val eventBus: EventBus = EventBus.getDefault()
    protected var emptyMessageRes = R.string.result_list_empty
    private var errorMessageRes = R.string.error_loading_video
    private var notAuthorizedMessageRes = R.string.error_not_authorized
    private var trending: Boolean = true
    private var reactions: String = ""

    private val inflater: LayoutInflater

    /**
     * Created in the constructor because init passes it to the VideoAdapter.
     */
    init {
        this.inflater = LayoutInflater.from(resourcesManager.context)
    }

    override fun init() {
        super.init()

        // Controls are added in this order: background, menu, label, then arrows.
        // updatePageButtons and updatePageDots run only after all of them are assigned, since they
        // read the lateinit fields.
        val resourcesManager = resourcesManager

        previewIcon = BitmapFactory.decodeResource(resourcesManager.resources, R.drawable.preview_icon)

        val width = width
        val height = height
        val cx = width / 2f
        val cy = height / 2f


        background = RectangleControl()
        // Keeps the click-catching background active at alpha 0. Whether it can be clicked is
        // switched by updatePageButtons, which allows it only in the error state.
        background.setDisableWhenTransparent(false)
        background.setSize(width, height)
        background.setZ(0.2f)
        background.setAlpha(0f)
        background.setOnClickListener(object : OnControlClick {
            override fun click(control: Control) {
                // retry after a loading error
                if (loadState == 2) {
                    // A changed requestId shows that a request really went out. Only then does the
                    // label switch from the error text to loading.
                    val previousRequestId = requestId
                    requestVideos()
                    // ShellVideoFragment sends nothing without a user id; its error stays then.
                    if (requestId != previousRequestId && loadState == 2) {
                        loadState = 0
                    }
                    updateEmptyLabel()
                    updatePageButtons()
                }
            }
        })
        addControl(background)

        videoAdapter = VideoAdapter(resourcesManager, inflater, parent, this)

        menu = AbstractPageMenuControl(resourcesManager)
        menu.setSize(width, height)
        menu.setPivot(0.5f, 0.5f)
        menu.gap = 0.5f
        menu.setPosition(cx, cy, 0f)
        menu.setAdapter(videoAdapter)
        menu.setCellSize(5f, 4f)
        addControl(menu)

        emptyLabel = TextboxControl()
        emptyLabel.setSize(width, 1f)
        emptyLabel.setDisableWhenTransparent(true)
        emptyLabel.setPivot(0.5f, 0.5f)
        emptyLabel.setPosition(cx, cy, 0f)
        emptyLabel.setCentered()
        emptyLabel.backgroundColor = Color.TRANSPARENT
        addControl(emptyLabel)

        prevButton = ButtonControl()
        prevButton.setDisableWhenTransparent(true)
        prevButton.setNormalSprite(resourcesManager.findSprite("arrow_left_normal"))
        prevButton.setFocusedSprite(resourcesManager.findSprite("arrow_left_pressed"))
        prevButton.setPivot(0.5f, 0.5f)
        prevButton.setSize(3f, 3f)
        prevButton.setPosition(1.5f, cy, -1f)
        prevButton.setAlpha(0f)
        prevButton.setOnClickListener(object : OnControlClick {
            override fun click(control: Control) {
                // Ignores a click that comes within clickThrottleMs of the previous click on
                // either arrow.
                if (lastClickTime == 0L || lastClickTime + clickThrottleMs < System.currentTimeMillis()) {
                    val firstItemIndex = menu.firstItemIndex
                    if (firstItemIndex > 0) {
                        // Clamps at the first item: with firstItemIndex 15 and itemsPerPage 20,
                        // max(0, -5) gives 0.
                        menu.firstItemIndex = max(0, firstItemIndex - menu.itemsPerPage)
                        updatePageButtons()
                        updatePageDots()
                    }

                    // The timestamp is refreshed even when no page change happened, so repeated
                    // taps at the edge stay throttled.
                    lastClickTime = System.currentTimeMillis()
                }
            }
        })
        addControl(prevButton)

        nextButton = ButtonControl()
        nextButton.setDisableWhenTransparent(true)
        nextButton.setNormalSprite(resourcesManager.findSprite("arrow_right_normal"))
        nextButton.setFocusedSprite(resourcesManager.findSprite("arrow_right_pressed"))
        nextButton.setSize(3f, 3f)
        nextButton.setPivot(0.5f, 0.5f)
        nextButton.setPosition(width - 1.5f, cy, -1f)
        nextButton.setAlpha(0f)
        nextButton.setOnClickListener(object : OnControlClick {
            override fun click(control: Control) {
                if (lastClickTime == 0L || lastClickTime + clickThrottleMs < System.currentTimeMillis()) {
                    val firstItemIndex = menu.firstItemIndex
                    // Advances only if an item exists past this page: with 40 items, 20 per page
                    // and firstItemIndex 20, 40 < 40 is false and the page stays.
                    if (firstItemIndex + menu.itemsPerPage < videoAdapter.itemCount) {
                        menu.firstItemIndex = firstItemIndex + menu.itemsPerPage
                        updatePageButtons()
                        updatePageDots()
                    }

                    lastClickTime = System.currentTimeMillis()
                }
            }
        })
        addControl(nextButton)
        updatePageButtons()
        updatePageDots()

        needsLayout = false
        initialized = true

        if (!this.eventBus.isRegistered(this)) {
            // registerSticky hands this fragment the most recent sticky event of each subscribed
            // type, such as a configuration event posted earlier. The check above avoids
            // registering twice.
            this.eventBus.registerSticky(this)
        }
    }

    protected open fun requestVideos() {
        // Each call takes a new id from the shared sequence, so replies to older requests no
        // longer match.
        requestId = RemoteResourceHelpers.sequence.incrementAndGet()

        HLog.debug(TAG, "request requestId: $requestId")

        lastSocialState = SocialConstants.safeSearch

        // The 3 is only a capacity hint; the bundle grows to hold every key put below.
        val params = Bundle(3)
        params.putInt("requestId", requestId)
        params.putInt("limit", pageSize)
        params.putInt("per_page", pageSize)

        // A non-empty query sends a search request (code 6) with the type tag. Otherwise a
        // showcase request (code 5) goes out with the reactions and trending values. If videoType
        // is outside 0 to 2, the tag is null.
        if (!TextUtils.isEmpty(searchQuery)) {
            var type: String? = null

            when (videoType) {
                0 -> type = "2d"
                1 -> type = "3d"
                2 -> type = "360"
            }
            params.putString("filter", filter)
            params.putString("fields", "icon,title,metaTags")
            params.putString("tag", type)
            params.putInt("type", videoType)
            params.putString("query", searchQuery)

            // search request
            eventBus.post(ApiRequestEvent(6, params, sourceType))
        } else {
            params.putString("filter", filter)
            params.putString("fields", "icon,title,metaTags")
            params.putString("reactions", reactions)
            params.putBoolean("trending", trending)

            // showcase request
            eventBus.post(ApiRequestEvent(5, params, sourceType))
        }
    }

    fun onActivated() {
        shown = true
        // Fetches only when nothing is loaded or safeSearch changed since the last request;
        // otherwise the current list is kept.
        if (videoAdapter.items.isEmpty() || lastSocialState != SocialConstants.safeSearch) {
            requestVideos()
        }
        updateEmptyLabel()
    }

    override fun dismiss() {
        // Clearing the id first makes any late reply fail the match before unregistering.
        requestId = -1
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }

        super.dismiss()
    }

    override fun onUpdate(time: Long) {
        if (needsLayout) {
            needsLayout = false
            updatePageDots()
            updatePageButtons()
        }
        super.onUpdate(time)
    }

    protected fun updateEmptyLabel() {
        when (loadState) {
            0 -> emptyLabel.setText(resourcesManager.getString(R.string.loading))
            1 -> {
                emptyLabel.setText(resourcesManager.getString(emptyMessageRes))
                needsLayout = true
            }
            2 -> {
                emptyLabel.setText(resourcesManager.getString(errorMessageRes))
                needsLayout = true
            }
            3 -> {
                emptyLabel.setText(resourcesManager.getString(notAuthorizedMessageRes))
                needsLayout = true
            }
            else -> emptyLabel.setText(resourcesManager.getString(R.string.loading))
        }

        // The label is hidden only when loading succeeded and there are items. A successful but
        // empty result shows emptyMessageRes.
        val alpha = if (loadState == 1 && !videoAdapter.items.isEmpty())
            0f
        else
            1f

        emptyLabel.setAlpha(alpha)
    }

    protected fun updatePageDots() {
        val pageCount = menu.pageCount
        val currentPage = menu.currentPage

        // Dots are rebuilt only when the page count changes. Otherwise the existing dots are just
        // moved and re-skinned.
        if (pageCount != dots.size) {
            for (dot in dots) {
                removeControl(dot)
            }
            dots.clear()

            for (pageIndex in 0..pageCount - 1) {
                val dot = SpriteControl()
                dot.setSize(dotSize, dotSize)
                dot.setPivot(0.5f, 0.5f)
                addControl(dot)
                dots.add(dot)
            }
        }

        val activeDot = resourcesManager.findSprite("dot_active")
        val inactiveDot = resourcesManager.findSprite("dot_inactive")

        // Centers the row: with width 20, dotSpacing 1 and 3 pages, x starts at (20 - 2) / 2 = 9,
        // so the dots sit at 9, 10 and 11. With 0 pages, max keeps the offset non-negative and
        // neither loop runs.
        var x = (width - dotSpacing * max(0, pageCount - 1)) / 2f
        for (pageIndex in 0..pageCount - 1) {
            val dot = dots[pageIndex]
            dot.setPosition(x, dotY, 0f)

            val spriteName = dot.spriteName
            // Sets a sprite only when the dot has none or has the wrong one, so unchanged dots are
            // not reassigned on every call.
            if (TextUtils.isEmpty(spriteName) || (spriteName != if (pageIndex == currentPage) "dot_active" else "dot_inactive")) {
                dot.setSprite(if (pageIndex == currentPage) activeDot else inactiveDot)
            }
            x += dotSpacing
        }
    }

    protected fun updatePageButtons() {
        val count = videoAdapter.itemCount

        // Arrows can show only after a successful load with at least one item. Each arrow also
        // needs a page in its own direction.
        var active = loadState == 1 && count > 0

        HLog.debug(TAG, "updateVideoPageButtons: $active  count: $count")

        prevButton.setTargetAlpha(if (active && menu.firstItemIndex > 0) 1f else 0f)
        nextButton.setTargetAlpha(if (active && menu.firstItemIndex + menu.itemsPerPage < count) 1f else 0f)
        background.setClickable(loadState == 2)
    }

    override fun onItemClick(item: RemoteVideoItemDescription) {
        val scene = VideoPlayerScene(sceneManager, resourcesManager, soundManager)
        scene.setDescription(item)
        // stereoMode is -1 when the item has no extras or no metaTags array.
        val stereoMode = item.extras?.getStringArray("metaTags")?.let { RemoteVideoConstants.detectStereoMode(it) } ?: -1
        // videoType 0 always uses mode 0. For type 1, mode 3 is used only if stereoMode is 3, else
        // 2. For type 2, mode 4 is used only if stereoMode is 4, else 1. Any other type uses
        // stereoMode, floored at 0.
        when (videoType) {
            0 -> {
                scene.setDisplayMode(0)
            }
            1 -> {
                scene.setDisplayMode(if (stereoMode == 3) 3 else 2)
            }
            2 -> {
                scene.setDisplayMode(if (stereoMode == 4) 4 else 1)
            }
            else -> {
                scene.setDisplayMode(Math.max(0, stereoMode))
            }
        }
        sceneManager.showSceneDefault(scene)
    }

    fun onEvent(event: RemoteVideoListStateChangedEvent) {
        HLog.debug(TAG, "onEvent: " + event.requestId + " requestId: " + requestId)

        try {
            // Replies whose id does not match the pending request are dropped silently.
            if (event.requestId == requestId) {
                loadState = event.action

                if (event.videos != null) {
                    videoAdapter.items = event.videos
                } else {
                    videoAdapter.items = ArrayList()
                }

                // Action 0 keeps the id, so later updates for the same request are still accepted.
                // Any other state closes the request.
                if (loadState != 0) {
                    requestId = -1
                }

                if (initialized) {
                    // A new list always restarts at the first page.
                    menu.firstItemIndex = 0
                    menu.invalidatePage()
                    updateEmptyLabel()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(TAG, e.toString())
        }
    }

    fun onEvent(event: MainModuleConfigurationEvent) {
        // Any configuration event rebuilds the filter and refetches, even while the fragment is
        // not shown.
        sourceType = event.videoSource
        filter = buildFilter(filterTemplate)
        requestVideos()
        updateEmptyLabel()
    }

    /**
     * With videoType 1 and sourceType 1, the default template yields
     * "metaTags:$in:3d,source:youku". Unknown values leave the matching slot empty.
     */
    fun buildFilter(filterMask: String): String {
        var type: String? = ""
        when (videoType) {
            0 -> type = "2d"
            1 -> type = "3d"
            2 -> type = "360"
        }

        var typeStr: String? = ""
        when (sourceType) {
            0 -> typeStr = "youtube"
            1 -> typeStr = "youku"
        }
        return filterMask.format(type, typeStr)
    }

    fun updateReactionFilter(trending: Boolean, activeEmotions: ArrayList<String>) {
        // ["a", "b"] becomes "a,b". The new values are stored even when not shown, so the next
        // request uses them.
        val emotions = TextUtils.join(",", activeEmotions)

        if (this.trending != trending || reactions != emotions) {
            this.trending = trending
            reactions = emotions

            if (shown) {
                requestVideos()
            }
        }
    }

    companion object {
        private val TAG = VideoFragment::class.java.simpleName

        /**
         * Lives in the companion, so it is one value shared by every instance.
         */
        private var clickThrottleMs = 500L
    }
}
