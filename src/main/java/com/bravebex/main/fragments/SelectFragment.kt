/*
 * Shows a single-column menu of selectable filter entries, each cell a dark rectangle with a
 * sprite and a title. The fragment's height is 4 units per entry, and layout is handed to a paged
 * menu control whose adapter builds FilterItemHolder cells and binds them from items. A tap on any
 * part of a cell checks only that entry, redraws the page, then passes the entry's type to the
 * listener. init divides by items.size, so items should be filled before init runs.
 */
package com.bravebex.main.fragments

import android.text.TextUtils
import `in`.bravebex.common.components.Sprite
import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.RectangleControl
import `in`.bravebex.common.controls.SpriteControl
import `in`.bravebex.common.controls.TextboxControl
import `in`.bravebex.common.controls.menus.AbstractPageMenuControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager

class SelectFragment(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
) : FrameLayout(sceneManager, resourcesManager, soundManager) {


    /**
     * Receives the type of a tapped entry; while null, taps still change which entry is checked.
     */
    var listener: onSelectListener? = null

    private lateinit var menu: AbstractPageMenuControl<FilterItemHolder>
    /**
     * The adapter reads this list on every bind, and selectItem changes each entry's checked flag
     * in place.
     */
    var items: List<FilterItem> = listOf()
    enum class SelectType {
        REACTIONS,
        UPLOADS,
        BOOKMARKS
    }

    /**
     * An empty spriteKey makes bindItem skip the sprite lookup.
     */
    class FilterItem(
            val title: String,
            val spriteKey: String,
            var checked: Boolean,
            val type: SelectType
    )

    class FilterItemHolder(resourcesManager: ResourcesManager) : FrameLayout(resourcesManager) {

      lateinit var background: RectangleControl
        lateinit var spriteControl: SpriteControl
        lateinit var textControl: TextboxControl
        lateinit var sprite: Sprite
        /**
         * Only init reads this, so it has to be set before init for the scale to apply.
         */
        var textScale = 1.0f

        override fun init() {
            super.init()

            background = RectangleControl()
            background.setSize(width, height)
            background.setColor(0.12f, 0.12f, 0.12f)
            addControl(background)

            spriteControl = SpriteControl()
            // The sprite is a square half the cell height, centred horizontally at 40% of the
            // height; the title sits lower, at 75%.
            spriteControl.setSize(height * 0.5f, height * 0.5f)
            spriteControl.setPosition(width * 0.5f, height * 0.4f, z - 0.1f)
            spriteControl.setPivot(0.5f, 0.5f)
            addControl(spriteControl)

            textControl = TextboxControl()
            textControl.setScale(textScale)
            textControl.setPosition(width * 0.5f, height * 0.75f, z - 0.1f)
            textControl.setPivot(0.5f, 0.5f)
            textControl.setCentered()
            addControl(textControl)

        }
    }

    override fun init() {
        super.init()
        // For example, three entries give a 5 by 12 frame and 4-unit cells.
        setSize(5f, 4f * items.size)

        menu = AbstractPageMenuControl(resourcesManager)
        menu.setSize(width, height)
        menu.setCellSize(width, height / items.size)
        // The gap is 20% of a cell's height, so 0.8 for 4-unit cells.
        menu.setGap(height / items.size * 0.2f)
        menu.setAdapter(createAdapter())
        addControl(menu)
    }

    /**
     * Every entry is assigned, so at most one stays checked, and none if the index is out of
     * range; invalidatePage makes the new alphas show.
     */
    fun selectItem(selectedIndex: Int) {
        for ((i, s) in items.withIndex()) {
            s.checked = (i == selectedIndex)
        }
        menu.invalidatePage()
    }

    /**
     * Repeats the sizing from init for the new list; menu must already exist, so init has to have
     * run.
     */
    fun updateItems(items: List<FilterItem>) {
        this.items = items

        setSize(5f, 4f * items.size)
        invalidateSize()

        menu.setSize(width, height)
        menu.setCellSize(width, height / items.size)
        menu.setGap(height / items.size * 0.2f)
        menu.invalidateLayout()
    }

    private fun createAdapter(): AbstractPageMenuControl.AbstractPageMenuAdapter<FilterItemHolder> {

        return object : AbstractPageMenuControl.AbstractPageMenuAdapter<FilterItemHolder> {
            override fun createItem(menuWidth: Float, menuHeight: Float): FilterItemHolder {
                return FilterItemHolder(resourcesManager).apply {
                    // Text is scaled up when there are fewer entries; any other count keeps the
                    // current textScale.
                    when (items.size) {
                        1 -> textScale = 2.5f
                        2 -> textScale = 1.25f
                        3 -> textScale = 1.0f
                    }
                    setSize(menuWidth, menuHeight)
                }
            }

            override fun recycleItem(holder: FilterItemHolder?) {}

            override fun bindItem(holder: FilterItemHolder?, listPosition: Int, pageIndex: Int) {

                // The sprite is looked up only when the key is non-empty and a holder was passed.
                if (!TextUtils.isEmpty(items[listPosition].spriteKey) && holder != null) {
                    val sprite = resourcesManager.findSprite(items[listPosition].spriteKey)
                    holder.sprite = sprite
                    holder.spriteControl.setSprite(holder.sprite)
                }

                // The textbox width grows with the title at 0.13 × width per character, so a
                // 9-character title at width 5 gives about 5.85.
                holder?.textControl?.setSize(items[listPosition].title.length * (0.13f * width), height * 0.065f)
                holder?.textControl?.setText(items[listPosition].title)

                // The checked entry is drawn fully opaque and the others at 70%.
                if (items[listPosition].checked) {
                    holder?.background?.setAlpha(1f)
                    holder?.spriteControl?.setAlpha(1f)
                    holder?.textControl?.setAlpha(1f)
                } else {
                    holder?.background?.setAlpha(0.7f)
                    holder?.spriteControl?.setAlpha(0.7f)
                    holder?.textControl?.setAlpha(0.7f)
                }


                // The same handler is set on the sprite, the text and the background, so a tap
                // anywhere in the cell selects it; selection is updated before the listener runs.
                holder?.spriteControl?.setOnClickListener(object : OnControlClick {
                    override fun click(clicked: Control?) {
                        selectItem(listPosition)
                        listener?.onSelect(items[listPosition].type)
                    }
                })

                holder?.textControl?.setOnClickListener(object : OnControlClick {
                    override fun click(clicked: Control?) {
                        selectItem(listPosition)
                        listener?.onSelect(items[listPosition].type)
                    }
                })

                holder?.background?.setOnClickListener(object : OnControlClick {
                    override fun click(clicked: Control?) {
                        selectItem(listPosition)
                        listener?.onSelect(items[listPosition].type)
                    }
                })

            }

            override fun destroyItem(holder: FilterItemHolder?) {
                holder?.isVisible = false
            }

            override fun layoutItemIn(holder: FilterItemHolder?, listPosition: Int, x: Float, y: Float) {
                holder?.setPosition(x, y, 0f)
                holder?.alpha = 1f
            }

            /**
             * A cell leaving the layout is hidden by alpha alone and keeps its position.
             */
            override fun layoutItemOut(holder: FilterItemHolder?, listPosition: Int, x: Float, y: Float) {
                holder?.alpha = 0f
            }

            override fun getItemCount(): Int {
                return items.size
            }

            /**
             * One column and one row per entry puts every entry on one page.
             */
            override fun getColumnCount(): Int {
                return 1
            }

            override fun getRowCount(): Int {
                return items.size
            }

        }

    }


    interface onSelectListener {
        fun onSelect(type: SelectType)
    }
}
