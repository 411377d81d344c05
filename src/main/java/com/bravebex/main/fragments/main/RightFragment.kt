/*
 * Builds a right panel with a dark translucent backdrop, a two-tab strip, and below it a
 * ShellFragment and a FriendsFragment, of which only the one matching the selected tab is visible.
 * The strip calls back into onTabSelected. Friend refreshes and social events go only to the
 * FriendsFragment. init must run first, because it assigns every lateinit field the other methods
 * use.
 */
package com.bravebex.main.fragments.main

import com.bravebex.main.R
import com.bravebex.main.controls.Tabs
import com.bravebex.main.fragments.FriendsFragment
import com.bravebex.main.fragments.ShellFragment
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.RectangleControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.SocialFriendsEvent

class RightFragment(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
) : FrameLayout(sceneManager, resourcesManager, soundManager), Tabs.OnTabsListener {

    private lateinit var tabs: Tabs
    private lateinit var shellFragment: ShellFragment
    private lateinit var friendsFragment: FriendsFragment

    public override fun init() {
        super.init()

        val width: Float = width
        val height: Float = height
        val resourcesManager: ResourcesManager = resourcesManager
        // The backdrop fills the panel and takes neither focus nor clicks.
        val rectangleControl = RectangleControl()

        rectangleControl.setSize(width, height)
        rectangleControl.setColor(0.12f, 0.12f, 0.12f)
        rectangleControl.setZ(0.2f)
        rectangleControl.setAlpha(0.7f)
        rectangleControl.setFocusable(false)
        rectangleControl.setClickable(false)

        addControl(rectangleControl)

        tabs = Tabs(resourcesManager)
        // The strip is 3 units tall, and both content views start at y 3 and take the height minus
        // 3.
        tabs.setSize(width, 3.0f)

        var title = resourcesManager.getString(R.string.title_apps)

        tabs.addTab(title)

        title = resourcesManager.getString(R.string.title_friends)

        tabs.addTab(title)
        tabs.tabsListener = this
        addControl(tabs)
        shellFragment = ShellFragment(sceneManager, resourcesManager, soundManager)
        shellFragment.setY(3.0f)
        shellFragment.setSize(width, height - 3.0f)
        addControl(shellFragment)

        friendsFragment = FriendsFragment(sceneManager, resourcesManager, soundManager)
        friendsFragment.setY(3.0f)
        friendsFragment.setSize(width, height - 3.0f)
        addControl(friendsFragment)

        // This syncs visibility with the strip's initial selection and has to come after both
        // views are assigned.
        onTabSelected(tabs, tabs.selectedIndex)
    }

    /**
     * Index 0 shows the shell view and index 1 the friends view; any other index hides both.
     */
    override fun onTabSelected(tabs: Tabs, index: Int) {
        shellFragment.setVisible(index == 0)
        friendsFragment.setVisible(index == 1)
    }

    fun refreshFriends() {
        friendsFragment.refresh()
    }

    /**
     * Both event overloads and refreshFriends reach only the friends view; the shell view gets
     * none of them.
     */
    fun onEventMainThread(event: SocialFriendsEvent) {
        friendsFragment.onEventMainThread(event)
    }

    fun onEventMainThread(event: AuthenticatedEvent) {
        friendsFragment.onEventMainThread(event)
    }
}
