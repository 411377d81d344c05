/*
 * Shows a paged list of social events (reactions and comments) and keeps it in step with replies
 * that arrive over the event bus. Setting filter or calling reload posts a request tagged with a
 * fresh requestId. onEventMainThread accepts only the reply carrying that id, stores its items,
 * invalidates the menu page and sets needsReload, so the next onUpdate refreshes the arrows and
 * page dots. The adapter binds each EventItem into an EventsItemHolder and slides cells in and out
 * with staggered delays. Tapping a row opens the video player and tapping its left strip opens the
 * creator's profile. init must run before filter is set or reload is called, because both end in
 * refreshEmptyLabel, which reads the lateinit emptyLabel.
 */
package com.bravebex.main.fragments

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.widget.TextView
import com.bravebex.main.R
import com.bravebex.main.scenes.ProfileScene
import com.bravebex.video.components.ImageLoaderByViewId
import de.greenrobot.event.EventBus
import `in`.bravebex.common.components.Sprite
import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.Entity
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.OnControlFocus
import `in`.bravebex.common.controls.RectangleControl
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
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.SocialEventsEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.model.EventItem
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.youtube.scenes.VideoPlayerScene
import `in`.bravebex.youtube.service.data.RemoteVideoItemDescription
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class EventsFragment(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
) : FrameLayout(sceneManager, resourcesManager, soundManager) {

    /**
     * Assigning a value asks for events when it is non-empty or when scope is 0. With the default
     * scope 2 and an empty or null value, no request is made; the list is cleared instead, and the
     * arrows and dots are refreshed on the next frame.
     */
    var filter: String? = null
        set(value) {
            field = value
            // The same filtering test is repeated in onEventMainThread and refreshEmptyLabel, so
            // all three agree on when fetched data applies.
            val filtering = !TextUtils.isEmpty(value) || !isScopeSet()
            if (filtering) {
                requestEvents()
            } else {
                if (TextUtils.isEmpty(value)) {
                    // Null items make the adapter report 0 items, so the invalidated page binds
                    // nothing.
                    items = null
                    menu.invalidatePage()
                    needsReload = true
                }
            }
            refreshEmptyLabel()
        }

    /**
     * Only stores the value and triggers no request. It takes effect on the next requestEvents,
     * and a value of 0 makes every filter count as filtering (see isScopeSet).
     */
    var scope = 2
        set(value) {
            field = value
        }

    private lateinit var menu: AbstractPageMenuControl<EventsItemHolder>
    private lateinit var adapter: AbstractPageMenuControl.AbstractPageMenuAdapter<EventsItemHolder>
    private lateinit var emptyLabel: TextboxControl
    private lateinit var prevButton: ButtonControl
    private lateinit var nextButton: ButtonControl
    /**
     * Shared by both arrow buttons, so a click on one also throttles the other. 0 means no click
     * has been accepted yet.
     */
    private var lastClickTime: Long = 0
    /**
     * Spacing, size and vertical position of the page dots, read by updateDots.
     */
    private var itemSpacing = 1f
    private var dotSize = 0.5f
    private var dotY = 1f
    private var totalCount = 0
    /**
     * Status of the last matching reply; -1 until one arrives.
     */
    private var loadState = -1
    /**
     * One SpriteControl per menu page, rebuilt only when the page count changes.
     */
    private val dots = ArrayList<SpriteControl>()
    private var items: ArrayList<EventItem>? = null
    /**
     * Id of the newest request; replies with any other id are ignored.
     */
    private var requestId = -1
    /**
     * The safeSearch value at the time of the last request. reload compares it with the current
     * value to re-request after the setting changes.
     */
    private var loadingFlag = true
    /**
     * Set when the page contents change and consumed once per frame in onUpdate. updateNavigation
     * also clears it.
     */
    private var needsReload = false
    private var defaultIcon: Bitmap? = null

    /**
     * The arrow and dot refresh is deferred to the frame update, so a reply that arrives between
     * frames is applied only once.
     */
    override fun onUpdate(timeDelta: Long) {
        if (needsReload) {
            needsReload = false
            updateNavigation()
            updateDots()
        }
        super.onUpdate(timeDelta)
    }

    override fun init() {
        super.init()

        defaultIcon = BitmapFactory.decodeResource(this.resourcesManager.resources, R.drawable.preview_icon)

        // Cell geometry is derived from this fragment's own size. This local itemWidth shadows the
        // companion constant of the same name that formatCommentText uses.
        val itemWidth = width
        val itemHeight = height
        val itemCenterX = itemWidth / 2f
        val itemCenterY = itemHeight / 2f

        // The adapter has to exist before menu.setAdapter receives it.
        adapter = createAdapter()

        menu = AbstractPageMenuControl(resourcesManager)
        menu.pivotX = 0.5f
        // The menu sits two units down from the top and is two units shorter than the fragment,
        // which leaves room for the dots at dotY.
        menu.setSize(itemWidth, itemHeight - 2f)
        menu.setGap(0.1f)
        menu.setPosition(itemCenterX, 2f, 0f)
        menu.setAdapter(adapter)
        // Cells are 5 units narrower than the fragment and 3 units tall; the adapter fills each
        // page with 5 rows in 1 column.
        menu.setCellSize(itemWidth - 5f, 3f)
        addControl(menu)

        emptyLabel = TextboxControl()
        emptyLabel.setSize(0f, 1f)
        emptyLabel.setPivot(0.5f, 0.5f)
        // Centred over the list and drawn slightly in front of it; refreshEmptyLabel decides its
        // text and visibility.
        emptyLabel.setPosition(itemCenterX, itemCenterY, -0.2f)
        emptyLabel.setAutoWidth(true)
        emptyLabel.setCentered()
        emptyLabel.setBackgroundColor(0)
        addControl(emptyLabel)

        prevButton = ButtonControl()
        prevButton.normalSprite = resourcesManager.findSprite("arrow_left_normal")
        prevButton.focusedSprite = resourcesManager.findSprite("arrow_left_pressed")
        prevButton.setPivot(0.5f, 0.5f)
        prevButton.setSize(2.5f, 2.5f)
        prevButton.setPosition(2f, itemCenterY, -1f)
        // The arrows start hidden; updateNavigation raises their target alpha only when paging in
        // that direction is possible.
        prevButton.alpha = 0.0f
        prevButton.setOnClickListener(object : OnControlClick {
            override fun click(control: Control) {
                // A click counts only if more than CLICK_THROTTLE ms have passed. After a click at
                // t=1000, the next one is accepted only after t=1500. The timestamp is updated
                // even when the page cannot move.
                if (lastClickTime == 0L || lastClickTime + CLICK_THROTTLE < System.currentTimeMillis()) {
                    val page = menu.firstItemIndex
                    if (page > 0) {
                        // Steps back one page, clamped at 0. For example, firstItemIndex 3 with 5
                        // items per page goes to 0.
                        menu.setFirstItemIndex(Math.max(0, page - menu.itemsPerPage))
                        updateNavigation()
                        updateDots()
                    }
                    lastClickTime = System.currentTimeMillis()
                }
            }
        })
        addControl(prevButton)

        nextButton = ButtonControl()
        nextButton.normalSprite = resourcesManager.findSprite("arrow_right_normal")
        nextButton.focusedSprite = resourcesManager.findSprite("arrow_right_pressed")
        nextButton.alpha = 0.0f
        nextButton.setSize(2.5f, 2.5f)
        nextButton.setPivot(0.5f, 0.5f)
        nextButton.setPosition(itemWidth - 2f, itemCenterY, -1f)
        nextButton.setOnClickListener(object : OnControlClick {
            override fun click(control: Control) {
                if (lastClickTime == 0L || lastClickTime + CLICK_THROTTLE < System.currentTimeMillis()) {
                    val page = menu.firstItemIndex
                    // This blocks paging past the last page. updateNavigation is what hides
                    // the arrow on the last page.
                    if (page + menu.itemsPerPage < adapter.itemCount) {
                        // With 10 items, a first index of 5 and 5 per page, 5+5 < 10 fails, so the
                        // page stays put.
                        menu.setFirstItemIndex(page + menu.itemsPerPage)
                        updateNavigation()
                        updateDots()
                    }
                    lastClickTime = System.currentTimeMillis()
                }
            }
        })
        addControl(nextButton)

        // With no items yet, this hides both arrows and builds dots for whatever page count the
        // empty menu reports.
        updateNavigation()
        updateDots()
        refreshEmptyLabel()
    }

    /**
     * Showing fades the fragment in through targetAlpha, while hiding drops alpha to 0 at once.
     */
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        if (visible) {
            targetAlpha = 1f
        } else {
            alpha = 0f
        }
    }

    /**
     * Only the response to the latest request is applied, because requestEvents replaces requestId
     * and older answers no longer match. Only STATUS_LOADED replaces items. Other statuses zero
     * totalCount but leave the current items and page in place.
     */
    fun onEventMainThread(event: SocialEventsEvent) {
        // The id travels in the reply's payload Bundle; -1 is used when the key is absent.
        val sender = event.payload.getInt("requestId", -1)
        if (requestId == sender) {
            // A reply that arrives after filter was cleared (with scope set) is dropped, so it
            // cannot refill a list the setter just emptied.
            val filtering = !TextUtils.isEmpty(filter) || !isScopeSet()
            if (filtering) {
                loadState = event.status
                if (loadState == SocialEventsEvent.STATUS_LOADED) {
                    items = event.events
                    totalCount = event.total
                    menu.invalidatePage()
                    // The arrow and dot refresh waits for the next onUpdate.
                    needsReload = true
                } else {
                    totalCount = 0
                }
                refreshEmptyLabel()
            }
        }
    }

    /**
     * Each call takes a new id from the shared counter, which makes any older reply still in
     * flight stale. The fragment's own filter property is not sent; only scope, a page size of 72
     * and a fixed type filter for reactions and comments go into the payload.
     */
    private fun requestEvents() {
        val payload = Bundle()
        requestId = SocialConstants.requestCounter.incrementAndGet()
        loadingFlag = SocialConstants.safeSearch
        payload.putInt("requestId", requestId)
        payload.putInt("scope", scope)
        payload.putInt("per_page", 72)
        payload.putString("filter", "type:\$in:reaction:comment")
        EventBus.getDefault().post(SocialRequestEvent(6, 0, payload))
    }

    /**
     * The label text follows loadState while filtering. It stays visible except when a loaded list
     * has items. A loaded list of 3 items gives alpha 0, and a loaded empty list gives alpha 1
     * with the empty-notifications text.
     */
    private fun refreshEmptyLabel() {
        val filtering = !TextUtils.isEmpty(filter) || !isScopeSet()
        if (filtering) {
            when (loadState) {
                SocialEventsEvent.STATUS_LOADING -> emptyLabel.setText(resourcesManager.getString(R.string.loading))
                SocialEventsEvent.STATUS_LOADED -> emptyLabel.setText(resourcesManager.getString(R.string.notifications_empty))
                SocialEventsEvent.STATUS_FAILED -> emptyLabel.setText(resourcesManager.getString(R.string.notifications_error))
            }
        } else {
            // When not filtering, a null filter shows the loading text and an empty string shows
            // the profile error text.
            if (filter == null) {
                emptyLabel.setText(resourcesManager.getString(R.string.loading))
            } else {
                emptyLabel.setText(resourcesManager.getString(R.string.notifications_error_profile))
            }
        }
        val edited = items
        val alpha = if (filtering && loadState == SocialEventsEvent.STATUS_LOADED && edited != null)
            if (edited.isEmpty()) 1f else 0f
        else 1f
        emptyLabel.alpha = alpha
    }

    /**
     * Dots are centred horizontally: startX = (width - itemSpacing*(count-1))/2. With width 20, 4
     * pages and spacing 1, the dots sit at 8.5, 9.5, 10.5 and 11.5. The dot for currentPage gets
     * the active sprite.
     */
    private fun updateDots() {
        val count = menu.pageCount
        val current = menu.currentPage
        if (count != dots.size) {
            for (dot in dots) {
                removeControl(dot)
            }
            dots.clear()
            // A page count of 0 gives an empty range, so no dots are created.
            for (i in 0..count - 1) {
                val dotControl = SpriteControl()
                dotControl.setSize(dotSize, dotSize)
                dotControl.setPivot(0.5f, 0.5f)
                addControl(dotControl)
                dots.add(dotControl)
            }
        }
        val replacement = resourcesManager.findSprite("dot_active")
        val source = resourcesManager.findSprite("dot_inactive")
        var startX = (width - itemSpacing * Math.max(0, count - 1)) / 2f
        for (i in 0..count - 1) {
            val dotControl = dots[i]
            dotControl.setPosition(startX, dotY, 0f)
            val name = dotControl.spriteName
            // The sprite is replaced only when the dot's current sprite name differs from the one
            // it needs, which avoids needless updates on every call.
            if (TextUtils.isEmpty(name) || name != if (i == current) "dot_active" else "dot_inactive") {
                dotControl.setSprite(if (i == current) replacement else source)
            }
            startX += itemSpacing
        }
    }

    /**
     * The previous arrow shows whenever the page is not at the start. The next arrow shows when
     * items remain past this page: with 12 items, a first index of 10 and 5 per page, 15 < 12
     * fails and the arrow hides.
     */
    private fun updateNavigation() {
        needsReload = false
        prevButton.setTargetAlpha(if (menu.firstItemIndex > 0) 1f else 0f)
        val firstIndex = menu.firstItemIndex
        val lastIndex = firstIndex + menu.itemsPerPage
        nextButton.setTargetAlpha(if (lastIndex < adapter.itemCount) 1f else 0f)
    }

    fun reload() {
        // Unlike the filter setter, this tests filter for null only, so an empty string also
        // counts as filtering here.
        val filtering = filter != null || !isScopeSet()
        // A request is also re-sent when safeSearch has changed since the last request, even if
        // not filtering.
        if (filtering || loadingFlag != SocialConstants.safeSearch) {
            requestEvents()
        }
        refreshEmptyLabel()
    }

    /**
     * Pages hold 5 rows in a single column, and the item count follows items, with 0 when it is
     * null.
     */
    private fun createAdapter(): AbstractPageMenuControl.AbstractPageMenuAdapter<EventsItemHolder> {
        return object : AbstractPageMenuControl.AbstractPageMenuAdapter<EventsItemHolder> {
            override fun createItem(cellWidth: Float, cellHeight: Float): EventsItemHolder {
                val result = EventsItemHolder(resourcesManager)
                result.disableWhenTransparent = true
                result.setPivot(0.5f, 0.5f)
                result.setSize(cellWidth, cellHeight)
                return result
            }

            override fun getRowCount(): Int {
                return 5
            }

            override fun getColumnCount(): Int {
                return 1
            }

            override fun getItemCount(): Int {
                return if (items == null) 0 else items!!.size
            }

            /**
             * Clears every text field and the emotion icon, then hides the cell. layoutItemOut
             * calls this once a cell has finished leaving.
             */
            override fun destroyItem(itemControl: EventsItemHolder) {
                itemControl.setTitle("")
                itemControl.setCreator("")
                itemControl.setDuration("")
                itemControl.setEmotion(null)
                itemControl.setVisible(false)
            }

            /**
             * Positions are expected to be below getItemCount, since items is dereferenced without
             * a null check.
             */
            override fun bindItem(itemControl: EventsItemHolder, position: Int, cellLayout: Int) {
                val item = items!![position]
                itemControl.disableWhenTransparent = true
                itemControl.setTitle(buildEventText(item))
                itemControl.setCreator(item.creator)
                itemControl.setDuration(getDate(item.created))
                itemControl.setOnClickListener(object : OnControlClick {
                    override fun click(control: Control) {
                        // The listener captures only the position. items is read again at click
                        // time, so if the list was replaced in the meantime, the click resolves
                        // against the new list.
                        openVideoScene(position)
                    }
                })
                itemControl.setProfileClickListener(object : OnControlClick {
                    override fun click(control: Control) {
                        openProfileScene(position)
                    }
                })

                // The avatar URL comes from a ProfileItem with only the creator's uid set.
                val profileItem = ProfileItem().apply {
                    uid = item.creatorUid
                }
                val uploader = profileItem.avatarUrl

                itemControl.setAvatarUrl(uploader)
                val emotion = getEmojiOf(item)
                // An emotion value e selects the sprite named "e_active". An empty value gives
                // null, which hides the icon.
                val emotionIcon = if (TextUtils.isEmpty(emotion)) null else resourcesManager.findSprite(String.format(Locale.ENGLISH, "%s_active", emotion))
                itemControl.setEmotion(emotionIcon)
                itemControl.setVisible(true)
            }

            override fun recycleItem(itemControl: EventsItemHolder) {
            }

            override fun layoutItemIn(itemControl: EventsItemHolder, position: Int, x: Float, y: Float) {
                HLog.debug(TAG, "showControl $position  x: $x  y: $y")
                val columnCount = getColumnCount()
                // With one column, row equals position and column is always 0.
                val row = position / columnCount
                val column = position % columnCount
                // The cell starts transparent and 3 units to the right, so it stays hidden at its
                // start point during the delay.
                itemControl.alpha = 0f
                itemControl.setPosition(x + 3f, y, 0f)

                val startX = x + 3f
                val started = this@EventsFragment.parent.startAnimation(object : Animation {
                    override fun getRepeatCount(): Int {
                        return 1
                    }

                    override fun getDuration(): Long {
                        return FADE_OUT_DURATION
                    }

                    override fun getDelay(): Long {
                        // Delay is 250 + row*50 + column*25 ms; position 3 gives 400 ms, so rows
                        // appear one after another.
                        return SHOW_DELAY + row * HIDE_DELAY + column * PAGE_STEP_DELAY
                    }

                    override fun onStart(target: Entity) {
                        target.setX(startX)
                    }

                    override fun onUpdate(target: Entity, progress: Float) {
                        target.alpha = Utilities.interpolateFloat(progress, 0f, 1f, 0f, 1f)
                        // Over 200 ms the cell fades from 0 to 1 while sliding from x+3 back to x.
                        target.setX(Utilities.interpolateFloat(progress, 0f, 1f, x + SLIDE_IN_OFFSET, x))
                    }

                    override fun onFinish(target: Entity) {
                    }

                    override fun onCancel(target: Entity) {
                    }
                }, itemControl, "appitem_" + position + "_" + itemControl.hashCode(), null)
                // A null result means no animation was started, so the cell jumps straight to its
                // final visible state.
                if (started == null) {
                    itemControl.alpha = 1f
                    itemControl.setX(x)
                }
            }

            /**
             * Cells leave with no SHOW_DELAY, so each outgoing row starts fading 250 ms before the
             * incoming row at the same index. Each cell moves from x to x-3 while fading out and
             * is cleared by destroyItem when it finishes.
             */
            override fun layoutItemOut(itemControl: EventsItemHolder, position: Int, x: Float, y: Float) {
                val columnCount = getColumnCount()
                val row = position / columnCount
                val column = position % columnCount

                val startX = x - 3f
                val started = this@EventsFragment.parent.startAnimation(object : Animation {
                    override fun getRepeatCount(): Int {
                        return 1
                    }

                    override fun getDuration(): Long {
                        return FADE_IN_DURATION
                    }

                    override fun getDelay(): Long {
                        return row * HIDE_DELAY + column * PAGE_STEP_DELAY
                    }

                    override fun onStart(target: Entity) {
                        target.setX(x)
                        target.alpha = 1f
                    }

                    override fun onUpdate(target: Entity, progress: Float) {
                        target.alpha = Utilities.interpolateFloat(progress, 0f, 1f, 1f, 0f)
                        target.setX(Utilities.interpolateFloat(progress, 0f, 1f, x, x + SLIDE_OUT_OFFSET))
                    }

                    override fun onFinish(target: Entity) {
                        destroyItem(target as EventsItemHolder)
                    }

                    override fun onCancel(target: Entity) {
                    }
                }, itemControl, "appitem_" + position + "_" + itemControl.hashCode(), null)
                // Without an animation, the cell is hidden, moved to its end position and cleared
                // at once.
                if (started == null) {
                    itemControl.alpha = 0f
                    itemControl.setX(startX)
                    destroyItem(itemControl)
                }
            }
        }
    }

    /**
     * Reactions format the reaction template with the HTML-stripped title, and comments go through
     * formatCommentText. If that yields nothing (an unknown or null type, for example), the title
     * from a nested "payload" Bundle is used. A null payload gives "".
     */
    private fun buildEventText(item: EventItem): String {
        var result = ""
        val payload = item.payload
        if (payload !== null) {
            if (item.type != null) {
                when (item.type) {
                    "reaction" -> {
                        result = String.format(Locale.ENGLISH,
                                resourcesManager.getString(R.string.events_user_reacted),
                                Utilities.htmlToText(payload.getString("title", "")))
                    }
                    "comment" -> {
                        val template = resourcesManager.getString(R.string.events_user_commented)
                        val title = Utilities.htmlToText(payload.getString("title", ""))
                        val message = Utilities.htmlToText(payload.getString("message", ""))
                        result = formatCommentText(template, title, message)
                    }
                    else -> {
                    }
                }
            }

            if (TextUtils.isEmpty(result) && payload.containsKey("payload")) {
                val payload2 = payload.getBundle("payload")
                if (payload2 != null && payload2.containsKey("title")) {
                    result = payload2.getString("title", "")
                }
            }
        }
        return result
    }

    /**
     * itemWidth here is the companion constant 70, used as a character budget. The title gets at
     * most 35 characters and the message gets the rest. Only the message is cut. For a title of 20
     * and a message of 60, messageChars = 50, so the message is cut to 50 characters, trimmed and
     * given an ellipsis. The template receives the message first, then the title.
     */
    private fun formatCommentText(template: String, title: String, message: String): String {
        val titleChars = Math.min(title.length, itemWidth / 2)
        val messageChars = Math.min(message.length, itemWidth - titleChars)
        return if (message.length > messageChars) String.format(Locale.ENGLISH, template, message.substring(0, messageChars).trim { it <= ' ' } + "\u2026", title) else String.format(Locale.ENGLISH, template, message, title)
    }

    /**
     * Reactions take "emoji" and fall back to "type"; comments read only "emoji". The value
     * "favorite" is mapped to the third entry of SocialConstants.reactionNames.
     */
    private fun getEmojiOf(item: EventItem): String {
        var result = ""
        val payload = item.payload
        if (payload !== null && item.type != null) {
            when (item.type) {
                "reaction" -> result = payload.getString("emoji", payload.getString("type", ""))
                "comment" -> result = payload.getString("emoji", "")
                else -> {
                }
            }
        }
        if ("favorite" == result) {
            result = SocialConstants.reactionNames[2]
        }
        return result
    }

    /**
     * Events two days old or more show an absolute date in the default locale format. Younger ones
     * show a relative span whose unit follows the age: seconds under a minute, minutes under an
     * hour, hours under a day, and days from one to two days. At 90 minutes the hour unit is
     * chosen. A future timestamp gives a negative duration and falls to seconds.
     */
    private fun getDate(timestamp: Long): String {
        val duration = System.currentTimeMillis() - timestamp
        HLog.debug(TAG, "getDate, timestampt: $timestamp  duration: $duration")
        var result: String
        if (duration >= TimeUnit.DAYS.toMillis(2)) {
            val df = SimpleDateFormat.getDateInstance()
            val date = Date(timestamp)
            result = df.format(date)
        } else {
            val period: Long
            if (duration < DateUtils.DAY_IN_MILLIS) {
                if (duration >= DateUtils.HOUR_IN_MILLIS)
                    period = DateUtils.HOUR_IN_MILLIS
                else if (duration >= DateUtils.MINUTE_IN_MILLIS)
                    period = DateUtils.MINUTE_IN_MILLIS
                else period = DateUtils.SECOND_IN_MILLIS
            } else {
                period = DateUtils.DAY_IN_MILLIS
            }
            result = DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), period).toString()
        }
        return result
    }

    /**
     * The profile counts as the user's own when the creator uid equals filter. Any failure, such
     * as a null list or a position that has gone out of range, is logged rather than thrown.
     */
    private fun openProfileScene(position: Int) {
        try {
            val item = items!![position]
            val profileScene = ProfileScene(sceneManager, resourcesManager, soundManager)
            val profileItem = ProfileItem().apply {
                uid = item.creatorUid
                isOwnProfile = (uid == filter)
            }
            profileScene.profile = profileItem
            sceneManager.showSceneDefault(profileScene)
        } catch (e: Exception) {
            HLog.error(TAG, e)
        }
    }

    private fun openVideoScene(position: Int) {
        try {
            val item = items!![position]
            if (item.type != null) {
                when (item.type) {
                    "reaction", "comment" -> {
                        val payload = item.payload
                        var payloadData: Bundle? = null
                        // A top-level "uid" wins, and its sibling keys give the title, icon and
                        // tags. Otherwise the same keys are read from the nested "payload" Bundle.
                        // Nothing opens without a uid.
                        var videoUid = payload.getString("uid")
                        var videoTitle: String? = null
                        var videoIcon: String? = null
                        var metaTags: Array<String>? = null
                        if (TextUtils.isEmpty(videoUid)) {
                            if (payload.containsKey("payload")) {
                                payloadData = payload.getBundle("payload")
                            }
                            if (payloadData != null) {
                                videoUid = payloadData.getString("uid")
                                videoTitle = payloadData.getString("title")
                                videoIcon = payloadData.getString("icon")
                                metaTags = payloadData.getStringArray("metaTags")
                            }
                        } else {
                            videoTitle = payload.getString("title")
                            videoIcon = payload.getString("icon")
                            metaTags = payload.getStringArray("metaTags")
                        }

                        if (!TextUtils.isEmpty(videoUid)) {
                            val videoDescription = RemoteVideoItemDescription()
                            val videoScene = VideoPlayerScene(sceneManager, resourcesManager, soundManager)
                            videoDescription.parseSpec(videoUid)
                            videoDescription.title = videoTitle
                            videoDescription.thumbnailUrl = videoIcon
                            videoScene.setDescription(videoDescription)
                            // no tags: a plain video
                            videoScene.setDisplayMode(metaTags?.let { getVideoType(it) } ?: 0)
                            sceneManager.showSceneDefault(videoScene)
                        }
                    }
                    else -> {
                    }
                }
            }
        } catch (e: Exception) {
            HLog.error(TAG, e)
        }
    }

    /**
     * Case-insensitive exact match against each tag; stops at the first hit.
     */
    private fun hasTag(tags: Array<String>, tag: String): Boolean {
        var result = false
        for (i in tags.indices) {
            if (tag.equals(tags[i], true)) {
                result = true
                break
            }
        }
        return result
    }

    // Display mode from the video's meta tags: 0 = 2D, 1 = 360, 2 = 3D horizontal, 3 = 3D vertical, 4 = 360 3D vertical
    private fun getVideoType(tags: Array<String>?): Int {
        // "360" is checked first, so tags containing both "360" and "3d" give 1 (or 4 with
        // "vertical3d"). For example, ["3D","horizontal3d"] gives 2, while "3d" alone gives 0. A
        // null array throws at tags!!, but openVideoScene passes only non-null arrays.
        var result = 0
        if (hasTag(tags!!, "360")) {
            result = if (hasTag(tags, "vertical3d")) {
                4
            } else {
                1
            }
        } else {
            if (hasTag(tags, "3d")) {
                result = if (hasTag(tags, "vertical3d")) {
                    3
                } else if (hasTag(tags, "horizontal3d")) {
                    2
                } else {
                    0
                }
            }
        }
        return result
    }

    /**
     * 0 means no scope; filter, onEventMainThread, refreshEmptyLabel and reload then treat every
     * filter value as filtering.
     */
    private fun isScopeSet(): Boolean {
        return scope != 0
    }

    /**
     * One list row: an inflated event_item Android layout wrapped in a ViewControl, an emotion
     * sprite over its lower left, and a transparent rectangle across the left 3 units that takes
     * profile clicks. init must run before any setter, since they all use lateinit children.
     */
    class EventsItemHolder(resourcesManager: ResourcesManager) : FrameLayout(resourcesManager) {

        /**
         * The holder returns itself as the focus target.
         */
        override fun getFocus(): Control {
            return this
        }

        private lateinit var inflater: LayoutInflater
        private lateinit var viewControl: ViewControl
        private lateinit var emotionControl: SpriteControl
        private lateinit var profileControl: RectangleControl
        private val imageLoader: ImageLoaderByViewId

        init {
            // Avatar images are loaded into the view with id R.id.image inside the inflated
            // layout.
            this.imageLoader = ImageLoaderByViewId(resourcesManager, R.id.image)
            this.inflater = LayoutInflater.from(resourcesManager.context)
        }

        override fun init() {
            super.init()

            viewControl = ViewControl(resourcesManager)
            viewControl.setFixedSize(width, height)
            viewControl.setView(inflater.inflate(R.layout.event_item, null))
            viewControl.setOnFocusListener(object : OnControlFocus {
                override fun onFocusGained(control: Control) {
                    // The view is highlighted only while focused. Each toggle re-inflates it so the
                    // change is rendered.
                    if (!viewControl.isHighlighted) {
                        viewControl.setHighlighted(true)
                        viewControl.requestInflate()
                    }
                }

                override fun onFocusLost(control: Control) {
                    if (viewControl.isHighlighted) {
                        viewControl.setHighlighted(false)
                        viewControl.requestInflate()
                    }
                }
            })
            addControl(viewControl)

            emotionControl = SpriteControl()
            emotionControl.alpha = 0f
            emotionControl.disableWhenTransparent = true
            emotionControl.setSize(1f, 1f)
            emotionControl.setPivot(0.5f, 0.5f)
            // The emotion icon is placed 2.5 units in and half a unit above the bottom edge. Its
            // sort index of 10 keeps it above the view.
            emotionControl.setPosition(2.5f, height - 0.5f, -0.2f)
            emotionControl.setSortIndex(10)
            addControl(emotionControl)

            profileControl = RectangleControl()
            // Covers the full height of the left 3 units and is drawn fully transparent; its sort
            // index and z place it in front of the view.
            profileControl.setSize(3.0f, height)
            profileControl.setPivot(0f, 0f)
            profileControl.setSortIndex(10)
            profileControl.setZ(-0.2f)
            profileControl.alpha = 0f
            addControl(profileControl)

        }

        /**
         * Each text setter writes into its TextView and calls requestInflate, which the
         * ViewControl needs before the change shows.
         */
        fun setTitle(value: String) {
            (viewControl.findViewById(R.id.title) as TextView).text = value
            viewControl.requestInflate()
        }

        fun setCreator(value: String) {
            (viewControl.findViewById(R.id.fullName) as TextView).text = value
            viewControl.requestInflate()
        }

        fun setDuration(value: String) {
            (viewControl.findViewById(R.id.duration) as TextView).text = value
            viewControl.requestInflate()
        }

        /**
         * A sprite fades in through targetAlpha, while null hides the icon at once.
         */
        fun setEmotion(emotionSprite: Sprite?) {
            emotionControl.sprite = emotionSprite
            if (emotionSprite != null) {
                emotionControl.targetAlpha = 1f
            } else {
                emotionControl.alpha = 0f
            }
        }

        fun setProfileClickListener(clickListener: OnControlClick) {
            profileControl.setOnClickListener(clickListener)
        }

        fun setAvatarUrl(image: String) {
            imageLoader.load(viewControl, image)
        }
    }

    companion object {

        /**
         * Durations and delays below are in milliseconds. The offsets are in layout units.
         * itemWidth is a character budget for comment text.
         */
        private val TAG = EventsFragment::class.java.simpleName
        private val PAGE_STEP_DELAY = 25L
        private val CLICK_THROTTLE: Long = 500
        private val itemWidth = 70
        private val SLIDE_IN_OFFSET = 3f
        private val SLIDE_OUT_OFFSET = -3f
        private val FADE_IN_DURATION: Long = 200
        private val FADE_OUT_DURATION: Long = 200
        private val SHOW_DELAY: Long = 250
        private val HIDE_DELAY: Long = 50
    }
}
