/*
 * Draws a horizontal strip of tabs that share the strip's width equally, one ViewControl per
 * title, built from R.layout.tab_item. addTab only queues a title, and the tab controls are made
 * when updateItems runs (init calls it). A click on a tab sets selectedIndex, whose setter moves
 * the highlight and tells tabsListener.
 */
package com.bravebex.main.controls

import android.view.View
import android.widget.TextView
import com.bravebex.main.R
import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.framework.ResourcesManager

class Tabs(
    resourcesManager: ResourcesManager
) : FrameLayout(resourcesManager) {

    interface OnTabsListener {

        fun onTabSelected(tabs: Tabs, position: Int)
    }

    var tabsListener: OnTabsListener? = null
    /**
     * Runs only when the value changes. An index outside the items is stored and reported but
     * highlights nothing. With three items, going from 0 to 2 unhighlights item 0 and highlights
     * item 2.
     */
    var selectedIndex: Int = 0
        set(value) {
            if (value != field) {
                field.takeIf { it in 0..items.size - 1 }
                    ?.let(items::get)
                    ?.apply {
                        isHighlighted = false
                        requestInflate()
                    }
                value.takeIf { it in 0..items.size - 1 }
                    ?.let(items::get)
                    ?.apply {
                        isHighlighted = true
                        requestInflate()
                    }
                field = value
                tabsListener?.onTabSelected(this@Tabs, field)
            }
        }

    private val titles = arrayListOf<String>()
    private val items = arrayListOf<ViewControl>()

    override fun init() {
        updateItems()
    }

    fun addTab(title: String) {
        titles.add(title)
    }

    fun updateItems() {
        // Removes the old controls before building new ones, so calling this again does not stack
        // duplicate tabs.
        items.forEach { removeControl(it) }
        items.clear()

        if (titles.isNotEmpty()) {
            // For example, a width of 300 with three titles gives tabs 100 wide, placed at x,
            // x+100 and x+200.
            val itemWidth = width / titles.size.toFloat()
            var currentX = x

            titles.forEachIndexed { index, title ->
                val control = ViewControl(resourcesManager).apply {
                    setPivot(0.0f, 0.0f)
                    setFixedSize(itemWidth, this@Tabs.height)
                    setPosition(currentX, this@Tabs.y, 0.0f)
                    // The click handler reads the tab's position back from uid.
                    uid = index.toLong()
                    layoutId = R.layout.tab_item
                    setInflateListener(object : ViewControl.OnViewInflateListener {
                        override fun onViewInflated(view: View) {
                            val titleControl = view.findViewById<View>(R.id.title) as? TextView
                            titleControl?.text = title
                            requestInflate()
                        }
                    })
                    setOnClickListener(object : OnControlClick {
                        override fun click(control: Control) {
                            selectedIndex = control.uid.toInt()
                        }
                    })
                    // Sets the first highlight here, since the selectedIndex setter does nothing
                    // while the value stays the same.
                    isHighlighted = index == selectedIndex
                    requestInflate()
                }
                addControl(control)
                items.add(control)

                currentX += itemWidth
            }
        }
    }
}
