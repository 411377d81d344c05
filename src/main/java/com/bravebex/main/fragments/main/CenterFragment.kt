/*
 * Builds a screen section that layers a translucent background, a video list, a search bar and a
 * filter control, and connects them. Filter changes and search text are passed to the
 * VideoFragment. A click on the search bar opens a text input dialogue in the scene given by
 * setScene, and the search bar's collapse state fades the filter control in or out. init must run
 * before any other method, because it creates the three lateinit children they use.
 */
package com.bravebex.main.fragments.main

import android.text.TextUtils

import com.bravebex.main.fragments.FilterFragment
import com.bravebex.main.fragments.SearchFragment
import com.bravebex.main.fragments.VideoFragment

import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.RectangleControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.Scene
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.scenes.SimpleInputSceneBuilder
import `in`.bravebex.youtube.events.RemoteVideoListStateChangedEvent

class CenterFragment(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
) : FrameLayout(sceneManager, resourcesManager, soundManager),
        FilterFragment.OnFilterListener,
        SearchFragment.OnCollapseListener,
        SearchFragment.SearchTextChangeListener,
        OnControlClick {
    
    private lateinit var videoFragment: VideoFragment
    private lateinit var searchFragment: SearchFragment
    private lateinit var filterFragment: FilterFragment

    /**
     * Hosts the input dialogue; while it is null, a click on the search bar shows nothing.
     */
    private var scene : Scene? = null

    /**
     * Kept so the video fragment built in init starts with the current filter; onFilterChanged
     * stores the listener's list itself, not a copy.
     */
    private var activeTags = arrayListOf<String>()
    /**
     * Height of the search and filter strip: the video list starts at y = offset with height h -
     * offset, so for h = 20 it starts at 3 and is 17 high.
     */
    private val offset = 3f
    private var filterEnabled = true

    fun setScene(scene: Scene?) {
        this.scene = scene
    }

    override fun init() {
        super.init()
        val w = width
        val h = height
        // Children are placed at cx with a horizontal pivot of 0.5, which keeps them centred in
        // the frame.
        val cx = w / 2
        val center = RectangleControl()
        center.setSize(w, h)
        center.setColor(0.12f, 0.12f, 0.12f)
        center.setZ(0.2f)
        center.setAlpha(0.7f)
        center.isFocusable = false
        center.isClickable = false
        addControl(center)
        // A width of w - 4 leaves 2 units free on each side once centred.
        videoFragment = VideoFragment(
                sceneManager,
                resourcesManager,
                soundManager
        ).apply {
            disableWhenTransparent = true
            setPosition(cx, offset, 0f)
            setSize(w - 4f, h - offset)
            updateReactionFilter(filterEnabled, activeTags)
            pivotX = 0.5f
            searchQuery = ""
        }
        addControl(videoFragment)
        searchFragment = SearchFragment(resourcesManager).apply {
            disableWhenTransparent = true
            setSize(w, offset)
            // The search bar and the filter share the same position and depth, so
            // onCollapseChanged fades the filter in or out against the search bar's collapse
            // state.
            setPosition(cx, 0f, -0.2f)
            pivotX = 0.5f
            setClickListener(this@CenterFragment)
            setTextChangeListener(this@CenterFragment)
            setCollapseListener(this@CenterFragment)
            setAnimationDuration(400L)
        }
        addControl(searchFragment)

        filterFragment = FilterFragment(resourcesManager).apply {
            disableWhenTransparent = true
            setSize(20f, offset)
            setPosition(cx, 0f, -0.2f)
            setPivot(0.5f, 0f)
            setFadeDuration(400L)
            alpha = 1f
        }
        addControl(filterFragment)
        filterFragment.setEmotionChecked(8, filterEnabled)
        filterFragment.setFilterListener(this)
        // The search bar starts collapsed.
        searchFragment.collapse(true)
    }

    fun onActivated(){
        videoFragment.onActivated()
    }

    override fun onFilterChanged(enabled: Boolean, activeTags: ArrayList<String>) {
        filterEnabled = enabled
        this.activeTags = activeTags
        videoFragment.updateReactionFilter(filterEnabled, this.activeTags)
    }

    override fun onTextChanged(text: String) {
        videoFragment.searchQuery = text

        // Clearing the text collapses the search bar again.
        if (TextUtils.isEmpty(text)) {
            searchFragment.collapse(false)
        }
    }

    override fun click(control: Control) {
        if (control === searchFragment) {
            // The dialogue opens with the current search text, and the entered input is written
            // back to the search bar.
            val scene = SimpleInputSceneBuilder.create()
                    .withInitialText(searchFragment.getText())
                    .withBack()
                    .withDismissOnInput()
                    .build(
                            sceneManager,
                            resourcesManager,
                            soundManager
                    ) { input -> searchFragment.setText(input) }

            this.scene?.showDialogue(scene, false)
        }
    }

    override fun onCollapseChanged(collapsed: Boolean) {
        if (collapsed) {
            filterFragment.fadeIn()
        } else {
            filterFragment.fadeOut()
        }
    }

    /**
     * Passes list state changes straight through to the video fragment.
     */
    fun onEvent(event: RemoteVideoListStateChangedEvent) {
        videoFragment.onEvent(event)
    }
}
