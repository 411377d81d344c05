/*
 * A splash scene that fades a logo in, waits, loads four sprite buckets and then fades the logo
 * out before showing ShellScene. Each stage is a FloatAnimation whose onFinish starts the next
 * one: startup delay, show, wait, finish. The ready flag links this chain to onUpdate. onUpdate
 * polls every frame for a keyboard sprite and starts the finish stage once that sprite resolves.
 */
package com.bravebex.main.scenes

import android.graphics.BitmapFactory

import com.bravebex.main.R

import `in`.bravebex.common.controls.Entity
import `in`.bravebex.common.controls.ImageControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.Scene
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.framework.animation.FloatAnimation

class LogoScene(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager) : Scene(sceneManager, resourcesManager, soundManager) {
    private lateinit var logo: ImageControl
    /**
     * Set to true only after loadResources, then cleared on the first successful check so the
     * finish animation starts once.
     */
    private var ready: Boolean = false

    public override fun onCreate() {
        super.onCreate()
        setRanges(0f, 0f, 0f)
        setCursorVisible(false)

        logo = ImageControl()
        val bitmap = BitmapFactory.decodeResource(resourcesManager.resources, R.drawable.loading_logo)
        logo.uploadBitmap(bitmap)
        bitmap.recycle()
        logo.setScale(0.2f)
        logo.setSize(6f, 6f)
        logo.setPosition(0f, 0f, 0f)
        logo.setPivot(0.5f, 0.5f)
        // Starts fully transparent, and the show stage raises alpha from 0 to 1.
        logo.setAlpha(0f)
        addControl(logo)
    }

    public override fun onStart() {
        super.onStart()

        startStartupAnimation()
    }

    public override fun onUpdate(deltaTime: Long) {
        super.onUpdate(deltaTime)
        // Leave the logo once the sprite buckets have finished loading.
        if (ready && resourcesManager.getSprite("keyboard.json", "zero_key") != null) {
            ready = false
            startFinishAnimation()
        }
    }

    private fun startStartupAnimation() {
        logo.setAlpha(0f)
        val animation = object : FloatAnimation(1, startupDuration) {

            override fun onFinish(entity: Entity?) {
                startShowAnimation()
            }
        }
        // The target is null and onUpdate is not overridden, so this stage is only a
        // startupDuration (300) delay before the show stage.
        startAnimation(animation, null, "startup",
                       resourcesManager.linearInterpolator)
    }

    private fun startShowAnimation() {
        val animation = object : FloatAnimation(1, showDuration) {

            override fun onUpdate(entity: Entity?, progress: Float) {
                entity?.run {
                    setAlpha(progress)
                    // Scale grows from 0.2 at progress 0 to 1.0 at progress 1. For example, at
                    // halfway it is 0.2 + 0.8 × 0.5 = 0.6.
                    setScale(0.2f + 0.8f * progress)
                }
            }

            override fun onFinish(entity: Entity?) {
                startWaitAnimation()
            }
        }
        startAnimation(animation, logo, "show",
                       resourcesManager.accelerateInterpolator)
    }

    private fun startWaitAnimation() {
        val animation = object : FloatAnimation(1, waitDuration) {

            override fun onFinish(entity: Entity?) {
                // Loading begins only after the waitDuration (2000) pause. Setting ready
                // afterwards lets onUpdate start polling.
                loadResources()
                ready = true
            }
        }
        startAnimation(animation, null, "wait",
                       resourcesManager.linearInterpolator)
    }

    private fun loadResources() {
        resourcesManager.loadSpriteBucket("emotions.json", R.drawable.emotions)
        resourcesManager.loadSpriteBucket("shell.json", R.drawable.shell)
        resourcesManager.loadSpriteBucket("keyboard.json", R.drawable.keyboard)
        resourcesManager.loadSpriteBucket("videoplayer.json", R.drawable.videoplayer)
    }

    private fun startFinishAnimation() {
        val animation = object : FloatAnimation(1, showDuration) {
            override fun onUpdate(entity: Entity?, progress: Float) {
                entity?.run {
                    setAlpha(1 - progress)
                    // Mirrors the show stage: alpha drops from 1 to 0 while scale shrinks from 1.0
                    // back to 0.2.
                    setScale(1f - 0.8f * progress)
                }
            }

            override fun onFinish(entity: Entity?) {
                // ShellScene is shown before this scene dismisses itself, both from inside the
                // finish callback.
                sceneManager.showSceneDefault(ShellScene(sceneManager, resourcesManager, soundManager))
                dismiss()
            }
        }
        startAnimation(animation, logo, "finish", resourcesManager.decelerateInterpolator)
    }

    companion object {
        private val TAG = LogoScene::class.java.simpleName
        /**
         * These durations live in the companion, so every LogoScene shares them. The show and
         * finish stages both use showDuration.
         */
        private var startupDuration: Long = 300
        private var showDuration: Long = 300
        private var waitDuration: Long = 2000
    }
}
