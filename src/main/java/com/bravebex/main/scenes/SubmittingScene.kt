/*
 * Shows a single 5 by 5 view control, centred on its pivot, that holds the inflated "submiting"
 * layout. Beyond that it has only what ActionsScene provides. The inflater is built from the
 * resources manager's context when the scene is constructed.
 */
package com.bravebex.main.scenes

import android.view.LayoutInflater
import android.view.ViewGroup

import com.bravebex.main.R

import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.framework.ActionsScene
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager

class SubmittingScene(sceneManager: SceneManager, resourcesManager: ResourcesManager, soundManager: SoundManager) : ActionsScene(sceneManager, resourcesManager, soundManager) {
    private lateinit var viewControl: ViewControl
    private val inflater: LayoutInflater = LayoutInflater.from(resourcesManager.context)

    override fun onCreate() {
        super.onCreate()
        viewControl = ViewControl(resourcesManager)
        viewControl.setPivot(0.5f, 0.5f)
        viewControl.setFixedSize(5f, 5f)
        // With a null parent, the root view's own layout parameters from the XML are not applied.
        viewControl.setView(inflater.inflate(R.layout.submiting, null as ViewGroup?))
        addControl(viewControl)
    }
}
