/*
 * Builds a left panel with a dark translucent backdrop, a three-tab strip and three EventsFragment
 * lists that share the area below the strip. Only the list matching the selected tab is visible.
 * The strip reports selection back through onTabSelected, while refreshes, incoming
 * SocialEventsEvent objects and filters are passed on to the lists. init must run before any other
 * method, because it assigns every lateinit field.
 */
package com.bravebex.main.fragments.main

import com.bravebex.main.R
import com.bravebex.main.controls.Tabs
import com.bravebex.main.fragments.EventsFragment
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.RectangleControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.social.events.SocialEventsEvent

class LeftFragment(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
) : FrameLayout(sceneManager, resourcesManager, soundManager), Tabs.OnTabsListener {
    private lateinit var tabs: Tabs
    private lateinit var publicEventsFragment: EventsFragment
    private lateinit var friendsEventsFragment: EventsFragment
    private lateinit var meEventsFragment: EventsFragment

    public override fun init() {
        super.init()

        val width: Float = width
        val height: Float = height
        val rectangleControl = RectangleControl()

        // The backdrop covers the whole panel and is neither focusable nor clickable, so it takes
        // no input of its own.
        rectangleControl.setSize(width, height)
        rectangleControl.setColor(0.12f, 0.12f, 0.12f)
        rectangleControl.setZ(0.2f)
        rectangleControl.setAlpha(0.7f)
        rectangleControl.setFocusable(false)
        rectangleControl.setClickable(false)

        addControl(rectangleControl)

        tabs = Tabs(resourcesManager)

        // The strip is 3 units tall, and each list sits at y 3 with height minus 3; for a height
        // of 20, each list spans y 3 to 20.
        tabs.setSize(width, 3.0f)

        var title = resourcesManager.getString(R.string.title_public)

        tabs.addTab(title)

        title = resourcesManager.getString(R.string.title_following)

        tabs.addTab(title)

        title = resourcesManager.getString(R.string.title_me)

        tabs.addTab(title)
        tabs.tabsListener = this
        addControl(tabs)
        publicEventsFragment = EventsFragment(sceneManager, resourcesManager, soundManager)
        publicEventsFragment.setSize(width, height - 3.0f)
        publicEventsFragment.setY(3.0f)
        // Scope values do not follow tab order: tab 0 gets scope 0, tab 1 (following) gets scope 2
        // and tab 2 (me) gets scope 1.
        publicEventsFragment.scope = 0
        addControl(publicEventsFragment)

        friendsEventsFragment = EventsFragment(sceneManager, resourcesManager, soundManager)
        friendsEventsFragment.setSize(width, height - 3.0f)
        friendsEventsFragment.setY(3.0f)
        friendsEventsFragment.scope = 2
        addControl(friendsEventsFragment)

        meEventsFragment = EventsFragment(sceneManager, resourcesManager, soundManager)
        meEventsFragment.setSize(width, height - 3.0f)
        meEventsFragment.setY(3.0f)
        meEventsFragment.scope = 1
        addControl(meEventsFragment)
        // This applies the strip's initial selection only after all three lists exist; calling it
        // earlier would read an unassigned lateinit field.
        onTabSelected(tabs, tabs.selectedIndex)
    }

    /**
     * Index 0, 1 and 2 show the public, following and me lists; any other index hides all three.
     */
    override fun onTabSelected(tabs: Tabs, index: Int) {
        publicEventsFragment.setVisible(index == 0)
        friendsEventsFragment.setVisible(index == 1)
        meEventsFragment.setVisible(index == 2)
    }

    fun refreshEvents() {
        publicEventsFragment.reload()
        friendsEventsFragment.reload()
        meEventsFragment.reload()
    }

    /**
     * Each list receives the same event whether it is visible or not.
     */
    fun onEventMainThread(event: SocialEventsEvent) {
        friendsEventsFragment.onEventMainThread(event)
        publicEventsFragment.onEventMainThread(event)
        meEventsFragment.onEventMainThread(event)
    }

    /**
     * The filter, including null, is set on the following and me lists only.
     */
    fun filterEvents(filter : String?) {
        friendsEventsFragment.filter = filter
        meEventsFragment.filter = filter
    }
}
