/*
 * Shows a paged grid of video or folder items with previous and next arrows, page dots, a status
 * label and a transparent background that reloads after an error. init builds every control and
 * takes its adapter from createVideoAdapter, which joins the page menu to the items list, to
 * rowCount and columnCount, and to the item fragments made by createItemFragment. showState and
 * updateLayout only set needsUpdate, and onUpdate then refreshes the dots and arrows on the next
 * frame. Arrow clicks move menu.firstItemIndex by one page and refresh at once. Subclasses supply
 * onReset, which starts loading, and the item fragments.
 */
package com.bravebex.video.fragments

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.TextUtils
import `in`.bravebex.common.controls.Entity
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.RectangleControl
import `in`.bravebex.common.controls.SpriteControl
import `in`.bravebex.common.controls.TextboxControl
import `in`.bravebex.common.controls.menus.AbstractPageMenuControl
import `in`.bravebex.common.controls20.ButtonControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.framework.Utilities
import `in`.bravebex.common.framework.animation.Animation
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.video.R

/**
 * ItemFragment must accept ItemDescription, because the adapter passes items[index] straight to
 * its bind.
 */
abstract class AbstractVideoPageMenuFragment<ItemDescription: Any, ItemFragment : AbstractVideoItemFragment<in ItemDescription>>(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager)
    : FrameLayout(sceneManager, resourcesManager, soundManager) {

    /**
     * These lateinit controls are set only in init, so showState or updateLayout called before
     * init throws UninitializedPropertyAccessException.
     */
    protected lateinit var menu: AbstractPageMenuControl<ItemFragment>
    protected open lateinit var videoAdapter: AbstractPageMenuControl.AbstractPageMenuAdapter<ItemFragment>
    protected lateinit var background: RectangleControl
    protected lateinit var emptyLabel: TextboxControl
    private lateinit var prevButton: ButtonControl
    private lateinit var nextButton: ButtonControl
    private var previewIcon: Bitmap? = null

    val stateLoading = 0;
    val stateEmpty = 1;
    val stateError = 2;

    /**
     * Any value other than the three states is shown with the loading text.
     */
    protected var state = stateLoading;
    private var emptyMessageRes = R.string.result_list_empty
    private var errorMessageRes = R.string.error_loading_video

    /**
     * Both arrows share this timestamp, so a click on either blocks both for CLICK_INTERVAL ms;
     * after a click at t=1000 the next is taken only after t=1500.
     */
    protected var lastClickTime = 0L;

    protected var needsUpdate = false;

    /**
     * These are companion values, so a change affects every instance; SLIDE_OUT_OFFSET is fixed at
     * -3.0 when the companion loads and does not follow later changes to SLIDE_IN_OFFSET.
     */
    companion object {
        private val TAG = AbstractVideoPageMenuFragment::class.java.simpleName
        protected var CLICK_INTERVAL = 500L;
        protected var SLIDE_IN_OFFSET = 3.0F
        protected var SLIDE_OUT_OFFSET = -SLIDE_IN_OFFSET
        protected var HIDE_DURATION = 200L
        protected var SHOW_DURATION = 200L
        protected var SHOW_BASE_DELAY = 250L
        protected var ROW_STEP_DELAY = 50L;
        protected var COLUMN_STEP_DELAY = 25L;
    }

    /**
     * The adapter reads items.size and items[index] on each call, so after replacing this list
     * call updateLayout.
     */
    protected var items: List<ItemDescription> = ArrayList()
    private val dotControls = ArrayList<SpriteControl>();
    private var dotSpacing = 1.0f;
    private var dotSize = 0.5f;
    private var dotY = 1.0f

    /** Set when the items are folders (groups of videos) rather than single videos. */
    var isGrouped = false

    /**
     * The adapter reads these on every call; setGridSize does not lay the grid out again, so call
     * updateLayout after it.
     */
    protected var rowCount = 3;
    protected var columnCount = 3;

    fun setGridSize(rows: Int, columns: Int) {
        rowCount = rows;
        columnCount = columns;
    }


    override fun init() {
        super.init();
        // The decoded bitmap is recycled in dismiss.
        previewIcon = BitmapFactory.decodeResource(getResourcesManager().getResources(), R.drawable.preview_icon);

        val w = width;
        val h = height;
        val cx = w / 2.0f;
        val cy = h / 2.0f;

        // transparent background, clickable to reload after an error
        background = RectangleControl();
        background.disableWhenTransparent = false;
        background.setSize(w, h);
        background.z = 0.2f;
        background.alpha = 0.0f;
        // The state check matches updateNavButtons, which makes the background clickable only in
        // the error state.
        background.setOnClickListener { _ ->
            if (state == stateError) {
                onReset();
                updateEmptyLabel();
            }
        }
        addControl(background);

        // paged items menu
        videoAdapter = createVideoAdapter()
        menu = AbstractPageMenuControl(resourcesManager);
        menu.setSize(w, h)
        menu.setPivot(0.5f, 0.5f)
        menu.setGap(0.5f)
        menu.setPosition(cx, cy, 0.0f);
        menu.setAdapter(videoAdapter);
        menu.setCellSize(5.0f, 4.0f)
        addControl(menu);

        //empty label
        emptyLabel = TextboxControl();
        emptyLabel.setSize(w, 1.0f);
        emptyLabel.disableWhenTransparent = true;
        emptyLabel.setPivot(0.5f, 0.5f);
        emptyLabel.setPosition(cx, cy, 0.0f);
        emptyLabel.setCentered();
        emptyLabel.setBackgroundColor(Color.TRANSPARENT);
        addControl(emptyLabel);

        prevButton = ButtonControl();
        prevButton.disableWhenTransparent = true;
        prevButton.setNormalSprite(resourcesManager.findSprite("arrow_left_normal"));
        prevButton.setFocusedSprite(resourcesManager.findSprite("arrow_left_pressed"));
        prevButton.setPivot(0.5f, 0.5f);
        prevButton.setSize(3.0f, 3.0f);
        // x 1.5 is half the 3.0 button width, so the arrow sits against the left edge; nextButton
        // mirrors this at w - 1.5.
        prevButton.setPosition(1.5f, cy, -1.0f);
        prevButton.alpha = 0.0f;
        prevButton.setOnClickListener { _ ->
            if (lastClickTime == 0L || lastClickTime + CLICK_INTERVAL < System.currentTimeMillis()) {
                val fii = menu.firstItemIndex;
                if (fii > 0) {
                    // Clamped to 0, so from firstItemIndex 5 with 9 items per page it goes to 0
                    // and not to -4.
                    menu.firstItemIndex = Math.max(0, fii - menu.itemsPerPage);
                    updateNavButtons();
                    updateDots();
                }
                lastClickTime = System.currentTimeMillis();
            }
        }
        addControl(prevButton);

        nextButton = ButtonControl();
        nextButton.disableWhenTransparent = true;
        nextButton.setNormalSprite(resourcesManager.findSprite("arrow_right_normal"));
        nextButton.setFocusedSprite(resourcesManager.findSprite("arrow_right_pressed"));
        nextButton.setSize(3.0f, 3.0f);
        nextButton.setPivot(0.5f, 0.5f);
        nextButton.setPosition(w - 1.5f, cy, -1.0f);
        nextButton.alpha = 0.0f;
        nextButton.setOnClickListener { _ ->
            if (lastClickTime == 0L || lastClickTime + CLICK_INTERVAL < System.currentTimeMillis()) {
                val fii = menu.firstItemIndex;
                // Advances only while a later page exists, the bound that updateNavButtons uses
                // to hide the button.
                if (fii + menu.itemsPerPage < videoAdapter.itemCount) {
                    // With 9 per page and 20 items, index 9 moves to 18 because 18 < 20, and the
                    // last page shows items 18 and 19.
                    menu.firstItemIndex = fii + menu.itemsPerPage;
                    updateNavButtons();
                    updateDots();
                }
                lastClickTime = System.currentTimeMillis();
            }
        }
        addControl(nextButton);

        // Loading starts only when no items are present yet; items already set before init are
        // kept.
        if(items.isEmpty()) {
            onReset();
        }

        updateEmptyLabel();
        updateNavButtons();
        updateDots();
        // updateEmptyLabel may have set the flag, but dots and arrows were just refreshed, so it
        // is cleared to skip a repeat on the first frame.
        needsUpdate = false;
    }

    override fun dismiss() {
        // Exceptions are only printed, so super.dismiss still runs if recycling fails.
        try {
            previewIcon?.let {
                if (!it.isRecycled) {
                    it.recycle();
                }
            }
        } catch (e: Exception) {
            e.printStackTrace();
        }
        super.dismiss();
    }

    override fun onUpdate(time: Long) {
        // Deferred refreshes collapse: several showState or updateLayout calls in one frame cause
        // a single dots and arrows update.
        if (needsUpdate) {
            needsUpdate = false;
            updateDots();
            updateNavButtons();
        }
        super.onUpdate(time)
    }

    /** Shows a state (stateLoading, stateEmpty = loaded, stateError) in the label and the arrows. */
    fun showState(newState: Int) {
        state = newState
        updateEmptyLabel()
        needsUpdate = true
    }

    /** Lays the grid out anew from the current items and grid size, with dots and arrows. */
    fun updateLayout() {
        menu.invalidateLayout()
        needsUpdate = true
    }

    protected fun updateEmptyLabel() {
        if (state == stateEmpty) {
            emptyLabel.text = resourcesManager.getString(emptyMessageRes);
            needsUpdate = true;
        } else if (state == stateError) {
            emptyLabel.text = resourcesManager.getString(errorMessageRes);
            needsUpdate = true;
        } else if (state == stateLoading) {
            emptyLabel.text = resourcesManager.getString(R.string.loading);
        } else {
            emptyLabel.text = resourcesManager.getString(R.string.loading);
        }
        // The label hides only when loading has finished and items exist; a finished load with
        // zero items shows the empty message, while loading and error always show their text.
        emptyLabel.alpha = if (state == stateEmpty && !items.isEmpty()) 0.0f else 1.0f;
    }

    protected fun updateDots() {
        var dc: SpriteControl
        // recreate the dots when the page count changes
        val pc = menu.pageCount;
        val cp = menu.currentPage;
        // The dots are rebuilt only when the page count changes; with 0 pages the range 0..-1 is
        // empty and every dot is removed.
        if (pc != dotControls.size) {
            dotControls.forEach { removeControl(it) }
            dotControls.clear()
            for (i in 0..(pc - 1)) {
                dc = SpriteControl();
                dc.setSize(dotSize, dotSize);
                dc.setPivot(0.5f, 0.5f);
                addControl(dc);
                dotControls.add(dc);
            }
        }
        // update dot states
        val spriteActive = resourcesManager.findSprite("dot_active");
        val spriteInactive = resourcesManager.findSprite("dot_inactive");
        // Centers the row of dots: width 20, 3 pages and spacing 1 give xPos 9, so the dots sit at
        // 9, 10 and 11; Math.max keeps 0 pages from shifting the start.
        var xPos = (this.width - Math.max(0, pc - 1) * dotSpacing) / 2;
        for (i in 0..(pc - 1)) {
            dc = dotControls.get(i);
            dc.setPosition(xPos, dotY, 0.0f);
            val sn = dc.getSpriteName()
            // A sprite is set only when the dot's current sprite name differs from the wanted one,
            // so unchanged dots are not reset each refresh.
            if (TextUtils.isEmpty(sn) || sn != if (i == cp) "dot_active" else "dot_inactive") {
                dc.setSprite(if (i == cp) spriteActive else spriteInactive);
            }
            xPos += dotSpacing;
        }
    }

    protected fun updateNavButtons() {
        val count = videoAdapter.itemCount
        // Arrows can show only after a finished load with at least one item; during loading or
        // after an error both fade out.
        val realCount = state == stateEmpty && count > 0;
        HLog.debug(TAG, "updateVideoPageButtons: $realCount  count: $count")
        prevButton.setTargetAlpha(if (realCount && menu.firstItemIndex > 0) 1.0f else 0.0f);
        nextButton.setTargetAlpha(if (realCount && (menu.firstItemIndex + menu.itemsPerPage) < count) 1.0f else 0.0f);
        background.setClickable(state == stateError);
    }

    protected open fun createVideoAdapter(): AbstractPageMenuControl.AbstractPageMenuAdapter<ItemFragment> {
        return object : AbstractPageMenuControl.AbstractPageMenuAdapter<ItemFragment> {
            override fun getColumnCount(): Int {
                return this@AbstractVideoPageMenuFragment.columnCount
            }

            override fun getRowCount(): Int {
                return this@AbstractVideoPageMenuFragment.rowCount
            }

            override fun createItem(x: Float, y: Float): ItemFragment {
                // A null from createItemFragment throws here.
                val item = createItemFragment()!!
                item.configure(x, y)
                return item
            }

            override fun bindItem(fragment: ItemFragment?, index: Int, itemIndex: Int) {
                // index selects the description in items, and itemIndex is passed on to the
                // fragment unchanged.
                fragment!!.bind(items.get(index), itemIndex);
            }

            override fun destroyItem(fragment: ItemFragment?) {
                fragment!!.clear();
            }

            override fun recycleItem(fragment: ItemFragment?) {
                fragment!!.release();
            }

            override fun getItemCount(): Int
                = items.size;

            /**
             * The fragment starts 3.0 to the right at alpha 0 and slides left to x while fading
             * in; index 4 in 3 columns is row 1, column 1, so it starts after 250 + 50 + 25 = 325
             * ms.
             */
            override fun layoutItemIn(fragment: ItemFragment?, index: Int, x: Float, y: Float) {
                val cc = getColumnCount()
                val row = index / cc
                val col = index % cc
                val targetAlpha = 1.0f
                val initXOffset = x + SLIDE_IN_OFFSET
                val initAlpha = 0.0f
                fragment?.alpha = initAlpha
                fragment?.setPosition(initXOffset, y, 0.0f)
                val anim: Animation = object : Animation {
                    override fun getRepeatCount(): Int
                        = 1

                    override fun getDuration(): Long
                        = SHOW_DURATION

                    override fun getDelay(): Long
                        = SHOW_BASE_DELAY + row * ROW_STEP_DELAY + col * COLUMN_STEP_DELAY // small anim offset based on view position

                    override fun onStart(target: Entity) {
                        target.setX(initXOffset);
                    }

                    override fun onUpdate(target: Entity, interpolation: Float) {
                        target.setAlpha(Utilities.interpolateFloat(interpolation, 0.0f, 1.0f, initAlpha, targetAlpha));
                        target.setX(Utilities.interpolateFloat(interpolation, 0.0f, 1.0f, initXOffset, x));
                    }

                    override fun onFinish(target: Entity) {
                    }

                    override fun onCancel(target: Entity) {
                    }
                }

                // The id joins the index and the fragment's hash, so each cell's animation gets
                // its own key.
                val animId = "appitem_" + index + "_" + fragment?.hashCode();
                // A null result means no animation started, so the fragment jumps straight to its
                // final alpha and x.
                if (parent.startAnimation(anim, fragment, animId, null) == null) {
                    fragment?.alpha = 1.0f
                    fragment?.setX(x);
                }
            }

            /**
             * Leaving items fade and slide 3.0 to the left with no base delay, so the old page
             * leaves before the new one, which waits SHOW_BASE_DELAY, comes in; destroyItem runs
             * on finish, or at once when no animation starts, and onCancel does not destroy the
             * fragment.
             */
            override fun layoutItemOut(fragment: ItemFragment?, index: Int, x: Float, y: Float) {
                val cc = getColumnCount()
                val row = index / cc
                val col = index % cc
                val targetAlpha = 0.0f
                val initXOffset = x
                val initAlpha = 1.0f
                val targetXOffset = x + SLIDE_OUT_OFFSET
                val anim: Animation = object : Animation {
                    override fun getRepeatCount(): Int
                        = 1;

                    override fun getDuration(): Long
                        = HIDE_DURATION;

                    override fun getDelay(): Long
                        = row * ROW_STEP_DELAY + col * COLUMN_STEP_DELAY; // small anim offset based on view position

                    override fun onStart(target: Entity) {
                        target.setX(initXOffset);
                        target.alpha = initAlpha;
                    }

                    override fun onUpdate(target: Entity, interpolation: Float) {
                        target.setAlpha(Utilities.interpolateFloat(interpolation, 0.0f, 1.0f, initAlpha, targetAlpha));
                        target.setX(Utilities.interpolateFloat(interpolation, 0.0f, 1.0f, initXOffset, targetXOffset));
                    }

                    override fun onFinish(target: Entity) {
                        destroyItem(fragment);
                    }

                    override fun onCancel(target: Entity) {
                    }
                }

                val animId = "appitem_" + index + "_" + fragment?.hashCode();
                if (parent.startAnimation(anim, fragment, animId, null) == null) {
                    fragment?.alpha = targetAlpha
                    fragment?.setX(targetXOffset);
                    destroyItem(fragment);
                }
            }
        };
    }

    /**
     * Called from init when items are empty and from a background click in the error state; it
     * should start loading and report back through showState.
     */
    protected abstract fun onReset();

    /**
     * The adapter's createItem calls this for every grid cell; returning null throws there.
     */
    abstract fun createItemFragment(): ItemFragment?
}
