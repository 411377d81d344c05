/*
 * Shows one recommended video as a focusable tile that grows slightly while focused. init builds a
 * root ViewControl sized to the fragment, inflates the item layout into it and adds it to the
 * fragment. bindItem fills the title and icon from a RecommendationItem and shows the tile, and
 * onHidden blanks both and hides it. init must run before either of them, since both look up views
 * inside the inflated layout.
 */
package `in`.bravebex.youtube.fragments

import android.widget.ImageView
import android.widget.TextView
import com.bravebex.video.components.ImageLoaderByViewId
import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.OnControlFocus
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.framework.Utilities
import `in`.bravebex.video.R
import `in`.bravebex.youtube.service.data.RecommendationItem

class RecommendationVideoItemFragment(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager) : AbstractVideoItemFragment<RecommendationItem>(sceneManager, resourcesManager, soundManager) {
    private val imageLoader = ImageLoaderByViewId(resourcesManager, R.id.icon)
    private var rootControl = ViewControl(resourcesManager)

    override fun init() {
        setDisableWhenTransparent(true)
        rootControl = ViewControl(resourcesManager).apply {
            setDisableWhenTransparent(true)
            setPivot(0.5f, 0.5f)
            setFixedSize(this@RecommendationVideoItemFragment.width, this@RecommendationVideoItemFragment.height)
            sortIndex = 500

            // Copies the listener already held by the fragment, because init replaces rootControl
            // and would otherwise lose one set earlier through setOnClickListener.
            onClickListener = this@RecommendationVideoItemFragment.clickListener
            // Slightly enlarge the item while it has focus
            setOnFocusListener(object : OnControlFocus {
                override fun onFocusGained(control: Control) {
                    control.setScale(1.05f)
                }

                override fun onFocusLost(control: Control) {
                    control.setScale(1f)
                }
            })
            view = layoutInflater?.inflate(R.layout.shell_video_item, null)
        }
        addControl(rootControl)
    }

    override fun bindItem(itemDescription: RecommendationItem, id: Int) {
        (rootControl.findViewById(R.id.title) as TextView)
                .text = Utilities.htmlToText(itemDescription.title)
        // imageLoader was built for R.id.icon, so it loads into that view inside rootControl.
        imageLoader.load(rootControl, itemDescription.icon)
        rootControl.requestInflate()
        rootControl.setVisible(true)
    }

    override fun onHidden() {
        (rootControl.findViewById(R.id.title) as TextView).text = ""
        (rootControl.findViewById(R.id.icon) as ImageView).setImageResource(R.drawable.preview_icon)
        rootControl.requestInflate()
        rootControl.setVisible(false)
    }

    override fun setOnClickListener(click: OnControlClick?) {
        rootControl.onClickListener = click
        // Sets the same listener on the fragment as well, so both hold it and the copy made in
        // init matches.
        super.setOnClickListener(click)
    }
}
