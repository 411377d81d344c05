/*
 * Base for a list-item control that shows one item of type ItemDescription: subclasses size
 * themselves in configure, fill in an item and its list position in bind, reset in clear and free
 * resources in release.
 */
package com.bravebex.video.fragments

import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager

abstract class AbstractVideoItemFragment<ItemDescription>(sceneManager: SceneManager,
                            resourcesManager: ResourcesManager,
                            soundManager: SoundManager) : FrameLayout(sceneManager, resourcesManager, soundManager) {

    abstract fun configure(width: Float, height: Float)

    abstract fun clear()

    abstract fun release()

    abstract fun bind(itemDescription: ItemDescription, position: Int)

}
