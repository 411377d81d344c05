/*
 * Builds a paged grid menu of video items on a frame layout. init lays out a transparent full-size
 * background, a centred status label, the page menu and two arrow buttons, and the menu reads its
 * items through the adapter from createAdapter. Subclasses supply the grid shape, the item
 * fragments, loading and selection. activate loads items when none are held, and updateEmptyLabel
 * raises pendingUpdate so the next onUpdate redraws the page dots and arrows. init must run before
 * activate or any update method, since those use the lateinit controls it creates.
 */
package `in`.bravebex.youtube.fragments

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import `in`.bravebex.common.components.Sprite
import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.RectangleControl
import `in`.bravebex.common.controls.SpriteControl
import `in`.bravebex.common.controls.TextboxControl
import `in`.bravebex.common.controls.menus.AbstractPageMenuControl
import `in`.bravebex.common.controls.menus.AbstractPageMenuControl.AbstractPageMenuAdapter
import `in`.bravebex.common.controls20.ButtonControl
import `in`.bravebex.common.framework.ControlsBuilder
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.video.R
import kotlin.math.max

/**
 * ItemDescription is the data for one entry, and ItemFragment is the control that shows it; the
 * adapter passes an ItemDescription to ItemFragment.bindItem.
 */
abstract class AbstractVideoMenuFragment<ItemDescription,
        ItemFragment : AbstractVideoItemFragment<in ItemDescription>>(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager) : FrameLayout(sceneManager,
        resourcesManager,
        soundManager) {
    protected lateinit var menu: AbstractPageMenuControl<ItemFragment>
    protected lateinit var adapter: AbstractPageMenuAdapter<ItemFragment>
    protected lateinit var background: RectangleControl
    protected lateinit var emptyLabel: TextboxControl
    private lateinit var prevButton: ButtonControl
    private lateinit var nextButton: ButtonControl

    /**
     * Decoded in init and recycled in dismiss, so it lives exactly as long as the fragment.
     */
    private var previewIcon: Bitmap? = null

    private var dotsY: Float = 0f
    /**
     * Zero means unset: init computes a default only while this is 0f, so setMenuY has an effect
     * only when it is called before init.
     */
    private var menuY: Float = 0f

    private lateinit var activeSprite: Sprite
    private lateinit var inactiveSprite: Sprite
    /**
     * Set by updateEmptyLabel for the loaded and error states, so onUpdate refreshes the dots and
     * arrows on the next frame.
     */
    private var pendingUpdate = false

    /**
     * Zero means no arrow click yet. Both arrows share this value, so a click on either one blocks
     * both for CLICK_DELAY ms.
     */
    private var lastClickTime: Long = 0

    private var isActive = false

    companion object {
        const val STATE_LOADING = 0
        const val STATE_LOADED = 1
        const val STATE_ERROR = 2
        private val PREV_BUTTON_ID = 0
        private val NEXT_BUTTON_ID = 1

        protected var CLICK_DELAY = 500L

        private val TAG = AbstractVideoMenuFragment::class.java.simpleName
    }

    /**
     * Subclasses set this; it chooses the label text, whether the arrows may show and whether the
     * background accepts the retry click.
     */
    protected var state = STATE_LOADING
    /**
     * The adapter reads this list at call time for its count and by position, so assigning a new
     * list is seen by the menu on its next pass.
     */
    protected var items: List<ItemDescription> = ArrayList()
    /**
     * Holds one dot per menu page, in page order; updateDots rebuilds it whenever the page count
     * changes.
     */
    private val dots = ArrayList<SpriteControl>()

    protected val inflater: LayoutInflater = LayoutInflater.from(resourcesManager.context)

    /**
     * Read only in init when the cells are sized, so a subclass must set it before init runs.
     */
    protected var itemSpacing = 0f

    abstract fun onItemSelected(item: ItemDescription)

    private var dotSpacing = 1f
    private val buttonSize = 1.5f
    private var dotSize = 0.5f

    /**
     * These names are compared with each dot's current sprite name, so they must match the keys
     * the sprites are loaded from.
     */
    private val activeSpriteKey = "dot_active"
    private val inactiveSpriteKey = "dot_inactive"

    var emptyTextResId: Int = R.string.result_list_empty

    var errorTextResId: Int = R.string.error_loading_video

    override fun init() {
        super.init()

        previewIcon = BitmapFactory.decodeResource(resourcesManager.resources, R.drawable.preview_icon)

        val width = width
        val height = height
        val centerX = width * 0.5f
        // Reserves a strip above the menu for the dot row: with dotSize 0.5 the menu starts at
        // 0.9.
        val top = dotSize + 0.4f

        adapter = createAdapter()

        // Leaves one buttonSize on each side for the arrows: width 12 gives a menu 9 wide.
        val menuWidth = width - buttonSize * 2f
        val menuHeight = height - top

        if (menuY == 0f) {
            // Centres the label and arrows on the menu area: height 10 gives menuHeight 9.1 and
            // menuY 0.9 + 4.55 = 5.45.
            menuY = top + menuHeight * 0.5f
        }

        activeSprite = resourcesManager.findSprite(activeSpriteKey)
        inactiveSprite = resourcesManager.findSprite(inactiveSpriteKey)

        background = ControlsBuilder.createRectangle(0f,
                0f,
                0.2f,
                0f,
                0f,

                width,
                height,

                0,
                0,

                false,

                object : OnControlClick {
                    // The background click retries loading only in the error state;
                    // updatePageButtons also makes the background clickable only then.
                    override fun click(control: Control?) {
                        if (state == STATE_ERROR) {
                            loadItems()
                            updateEmptyLabel()
                        }
                    }
                }, null)
        // The background is fully transparent, so this keeps it clickable while invisible.
        background.setDisableWhenTransparent(false)
        background.setAlpha(0f)
        addControl(background)


        emptyLabel = ControlsBuilder.createTextbox(centerX,
                menuY,
                0f,
                0.5f, 0.5f,
                width,
                1f,
                Color.WHITE,
                0,
                "")
        emptyLabel.setCentered()


        addControl(emptyLabel)

        // Centres the dots vertically in the top strip: with dotSize 0.5 they sit at 0.25.
        dotsY = dotSize * 0.5f

        val totalColumns = getColumns().toFloat()
        val rows = getRows().toFloat()

        // Splits the space left after columns + 1 gaps: menuWidth 9, 3 columns and spacing 0.2
        // give (9 - 0.8) / 3 ≈ 2.73 per cell.
        val cellWidth = (menuWidth - itemSpacing * (totalColumns + 1)) / totalColumns
        val cellHeight = (menuHeight - itemSpacing * (rows + 1)) / rows

        menu = AbstractPageMenuControl(resourcesManager)

        ControlsBuilder.applyLayout(menu,
                centerX,
                top,
                0f,
                0.5f,
                0f,

                menuWidth,
                menuHeight - itemSpacing)
        menu.setGap(itemSpacing)
        menu.setCellSize(cellWidth, cellHeight)
        // The arrows get sort index 24, above the menu's 15.
        menu.setSortIndex(15)
        menu.setAdapter(adapter)

        addControl(menu)

        val onControlClick = object : OnControlClick {
            override fun click(control: Control) {
                onPageButtonClick(control)
            }
        }

        prevButton = ControlsBuilder.createButton(0f,

                menuY,
                -0.2f,
                0f, 0.5f,

                buttonSize, buttonSize,

                resourcesManager.findSprite("arrow_left_normal"),
                resourcesManager.findSprite("arrow_left_pressed"),
                PREV_BUTTON_ID,

                onControlClick)
        // The arrows start invisible; updatePageButtons fades them in through setTargetAlpha once
        // paging applies.
        prevButton.setAlpha(0f)
        prevButton.setSortIndex(24)

        addControl(prevButton)

        nextButton = ControlsBuilder.createButton(width,
                menuY,
                -0.2f,
                1f, 0.5f,

                buttonSize, buttonSize,

                resourcesManager.findSprite("arrow_right_normal"),
                resourcesManager.findSprite("arrow_right_pressed"),
                NEXT_BUTTON_ID,

                onControlClick)
        nextButton.setAlpha(0f)
        nextButton.setSortIndex(24)

        addControl(nextButton)

        updatePageButtons()
        updateDots()

        // Dots and arrows were just refreshed, so any flag raised earlier is cleared.
        pendingUpdate = false
    }

    /**
     * Loads only when the list is empty, so reactivating a filled menu keeps its items and page.
     */
    open fun activate() {
        isActive = true

        if (items.isEmpty()) {
            loadItems()
        }

        updateEmptyLabel()
    }

    open fun deactivate() {
        isActive = false
    }

    /**
     * The bitmap is recycled once, guarded by isRecycled; any exception is printed, so
     * super.dismiss still runs.
     */
    override fun dismiss() {
        try {
            previewIcon?.let {
                if (!it.isRecycled) {
                    it.recycle()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.dismiss()
    }

    protected abstract fun loadItems()

    /**
     * The uid is the id given to createButton. A click counts only if none came before or the last
     * was over CLICK_DELAY ms ago. lastClickTime is reset even when the page does not change.
     */
    private fun onPageButtonClick(control: Control) {
        val id = control.uid.toInt()
        if (id == PREV_BUTTON_ID) {
            if (lastClickTime == 0L || lastClickTime + CLICK_DELAY < System.currentTimeMillis()) {
                val firstIndex = menu.getFirstItemIndex()
                if (firstIndex > 0) {
                    // Steps back one page and clamps at zero: firstIndex 6 with 6 per page gives
                    // 0, and firstIndex 4 also gives 0.
                    menu.setFirstItemIndex(max(0, firstIndex - menu.getItemsPerPage()))

                    updatePageButtons()
                    updateDots()
                }

                lastClickTime = System.currentTimeMillis()
            }
        } else if (id == NEXT_BUTTON_ID) {
            if (lastClickTime == 0L || lastClickTime + CLICK_DELAY < System.currentTimeMillis()) {
                val firstIndex = menu.getFirstItemIndex()
                // Pages forward only while items remain past this page: with 10 items and 6 per
                // page, 0 moves to 6, but 6 stays because 12 is not below 10.
                if (firstIndex + menu.getItemsPerPage() < adapter.getItemCount()) {
                    menu.setFirstItemIndex(firstIndex + menu.getItemsPerPage())

                    updatePageButtons()
                    updateDots()
                }

                lastClickTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Applies a refresh raised by updateEmptyLabel once, on the next frame, before the base update
     * runs.
     */
    override fun onUpdate(time: Long) {
        if (pendingUpdate) {
            pendingUpdate = false

            updateDots()
            updatePageButtons()
        }
        super.onUpdate(time)
    }

    /**
     * The loading state does not raise pendingUpdate, so the dots and arrows keep their last look
     * until a loaded or error state is set. Any state outside the three constants also shows the
     * loading text.
     */
    protected fun updateEmptyLabel() {
        if (state == STATE_LOADED) {
            emptyLabel.setText(resourcesManager.getString(emptyTextResId))
            pendingUpdate = true
        } else if (state == STATE_ERROR) {
            emptyLabel.setText(resourcesManager.getString(errorTextResId))
            pendingUpdate = true
        } else if (state == STATE_LOADING) {
            emptyLabel.setText(resourcesManager.getString(R.string.loading))
        } else {
            emptyLabel.setText(resourcesManager.getString(R.string.loading))
        }

        // The label hides only when the state is STATE_LOADED and items exist. Loading and error
        // text stays visible.
        emptyLabel.setAlpha(if (state == STATE_LOADED &&
                items.isNotEmpty()) 0f else 1f)
    }

    protected fun updateDots() {
        val totalPages = menu.getPageCount()
        val currentPage = menu.getCurrentPage()

        // Centres the dot row on the fragment: width 12, 3 pages and spacing 1 give dots at 5, 6
        // and 7. max keeps the offset at zero when there are no pages.
        var startX = 0.5f * width - 0.5f * max(0, totalPages - 1) * dotSpacing

        if (totalPages != dots.size) {
            for (it in dots) {
                removeControl(it)
            }
            dots.clear()

            for (i in 0 until totalPages){
                val dot = SpriteControl()
                dot.setSize(dotSize, dotSize)
                dot.setPivot(0.5f, 0.5f)
                dot.setPosition(startX, dotsY, 0f)

                addControl(dot)

                dots.add(dot)

                startX += dotSpacing
            }
        }

        for (i in 0 until totalPages) {
            val dot = dots[i]
            val currentSprite = dot.getSpriteName()
            val expectedSpriteName = if (i == currentPage) {
                activeSpriteKey
            } else {
                inactiveSpriteKey
            }

            // Each sprite is replaced only when its name differs from the expected key, so
            // unchanged dots are left alone on every call.
            if (TextUtils.isEmpty(currentSprite) || currentSprite != expectedSpriteName) {
                val sprite = if (i == currentPage) {
                    activeSprite
                } else {
                    inactiveSprite
                }
                dot.setSprite(sprite)
            }
        }
    }

    /**
     * Sets target alphas rather than alphas, so the arrows animate toward their new visibility.
     */
    protected fun updatePageButtons() {
        val itemCount = adapter.getItemCount()
        // Arrows can show only in STATE_LOADED with at least one item. Each one also needs a page
        // in its own direction.
        val shouldBeVisible = state == STATE_LOADED && itemCount > 0

        HLog.debug(TAG, "updateVideoPageButtons: " + shouldBeVisible + "  count: " + itemCount)
        val firstIndex = menu.getFirstItemIndex()
        val prevVisible = firstIndex > 0
        // Uses the same test as the next-page click, so the right arrow shows only when that click
        // would move the page.
        val nextVisible = firstIndex + menu.getItemsPerPage() < itemCount

        prevButton.setTargetAlpha(if (shouldBeVisible && prevVisible) 1f else 0f)
        nextButton.setTargetAlpha(if (shouldBeVisible && nextVisible) 1f else 0f)

        background.setClickable(state == AbstractVideoMenuFragment.STATE_ERROR)
    }

    abstract fun getColumns(): Int

    abstract fun getRows(): Int

    abstract fun createItemFragment(): ItemFragment

    protected fun createAdapter(): AbstractPageMenuAdapter<ItemFragment> {
        return object : AbstractPageMenuAdapter<ItemFragment> {
            override fun getItemCount(): Int {
                return items.size
            }

            override fun getColumnCount(): Int {
                return getColumns()
            }

            override fun getRowCount(): Int {
                return getRows()
            }

            /**
             * New items start hidden and are disabled while transparent, so they take no clicks
             * until the menu lays them in.
             */
            override fun createItem(width: Float, height: Float): ItemFragment {
                val item = createItemFragment()
                item?.setSize(width, height)
                item?.layoutInflater = inflater
                item?.setVisible(false)

                item?.setDisableWhenTransparent(true)

                return item
            }

            override fun recycleItem(item: ItemFragment?) {

            }

            /**
             * A destroyed item is taken through onHidden.
             */
            override fun destroyItem(item: ItemFragment?) {
                item!!.onHidden()
            }

            override fun bindItem(item: ItemFragment?, position: Int, offset: Int) {
                item!!.bindItem(items[position], offset)
                // The listener keeps the bound position and reads items[position] at click time,
                // so it selects whatever the list holds at that index when clicked.
                item.setOnClickListener(object : OnControlClick {
                    override fun click(control: Control?) {
                        onItemSelected(items[position])
                    }
                })
            }

            override fun layoutItemIn(item: ItemFragment?, position: Int, x: Float, y: Float) {
                val columnCount = getColumnCount()
                // Turns the flat position into a grid cell: with 3 columns, position 7 is row 2,
                // column 1.
                val row = position / columnCount
                val column = position % columnCount
                item!!.show(x, y, row, column, position)

            }

            override fun layoutItemOut(item: ItemFragment?, position: Int, x: Float, y: Float) {
                val columnCount = getColumnCount()
                val row = position / columnCount
                val column = position % columnCount
                item!!.hide(x, y, row, column, position)
            }
        }
    }

    /**
     * Only the stored value changes, so it must be called before init to move the label and
     * arrows.
     */
    fun setMenuY(menuY: Float) {
        this.menuY = menuY
    }
}
