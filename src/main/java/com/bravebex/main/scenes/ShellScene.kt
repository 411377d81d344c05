/*
 * Builds a 3D shell scene that arranges three panels (events on the left, a center panel and
 * friends on the right) on an arc in front of the viewer, and fills an action bar from a
 * configuration event. onCreate creates the panels and then registers with the default EventBus,
 * which feeds the configuration, video-list, friends, events and authentication events into the
 * panels and into the `configEvent` and `profile` fields. getActions reads those two fields to
 * choose the action items, and onActionClicked opens the matching scene. onStart and onStop set
 * and clear the skybox and refresh the panels each time the scene becomes active.
 */
package com.bravebex.main.scenes

import android.os.Bundle
import android.os.Handler

import com.bravebex.main.R
import com.bravebex.main.environment.MainModuleConfigurationEvent
import com.bravebex.main.fragments.main.CenterFragment
import com.bravebex.main.fragments.main.LeftFragment
import com.bravebex.main.fragments.main.RightFragment
import com.bravebex.main.interfaces.ISignInListener

import de.greenrobot.event.EventBus

import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.framework.ActionsScene
import `in`.bravebex.common.framework.ActionsScene.ActionItem
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.Scene
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.framework.TouchInfo
import `in`.bravebex.common.utils.Constants
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.SocialEventsEvent
import `in`.bravebex.social.events.SocialFriendsEvent
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.youtube.events.RemoteVideoListStateChangedEvent

class ShellScene(sceneManager: SceneManager, resourcesManager: ResourcesManager,
                 soundManager: SoundManager) : ActionsScene(sceneManager, resourcesManager, soundManager) {
    /**
     * All three panels share this y, -10, and the height of 22; only the side panels use
     * `sideFragmentWidth` (18), while the center panel is 28 wide.
     */
    private val fragmentY: Float
    private val fragmentHeight: Float
    /**
     * Set on the first isTutorialShown() call, so the stored tutorial property is read at most
     * once per scene instance.
     */
    private var tutorialShown: Boolean = false
    /**
     * Stays null until the first MainModuleConfigurationEvent arrives; getActions then returns no
     * items, and showSignIn or showUpload keep retrying until it is set.
     */
    private var configEvent: MainModuleConfigurationEvent? = null
    /**
     * Non-null only after an AuthenticatedEvent with STATUS_LOADED; it decides whether the action
     * bar offers sign-in or profile.
     */
    private var profile: ProfileItem? = null
    private lateinit var leftFragment: LeftFragment
    private lateinit var centerFragment: CenterFragment
    private lateinit var rightFragment: RightFragment
    private val eventBus = EventBus.getDefault()
    private val sideFragmentWidth: Float

    init {
        fragmentY = -10.0f
        sideFragmentWidth = 18.0f
        fragmentHeight = 22.0f
    }

    override fun onCreate() {
        super.onCreate()
        // 3π/2
        rangeY = 4.71238898038469.toFloat()
        leftFragment = LeftFragment(sceneManager, resourcesManager, soundManager)
        leftFragment.disableWhenTransparent = true
        leftFragment.setSize(sideFragmentWidth, fragmentHeight)
        leftFragment.y = fragmentY
        leftFragment.setPivotX(0.5f)
        // At -80 degrees and radius 15 the left panel lands at x ≈ -14.77 and z ≈ -12.40, turned
        // toward the center; the right panel mirrors it at +80 degrees.
        positionControl(leftFragment, -80f, 15.0)
        addControl(leftFragment)
        centerFragment = CenterFragment(sceneManager, resourcesManager, soundManager)
        centerFragment.disableWhenTransparent = true
        centerFragment.setSize(28f, fragmentHeight)
        centerFragment.y = fragmentY
        centerFragment.setPivotX(0.5f)
        // The center panel is not passed through positionControl; angle 0 would also give x = 0
        // and z = 0, so it sits where the arc starts.
        addControl(centerFragment)
        centerFragment.setScene(this)
        rightFragment = RightFragment(sceneManager, resourcesManager, soundManager)
        rightFragment.disableWhenTransparent = true
        rightFragment.setSize(sideFragmentWidth, fragmentHeight)
        rightFragment.y = fragmentY
        rightFragment.setPivotX(0.5f)
        positionControl(rightFragment, 80f, 15.0)
        addControl(rightFragment)
        // Registration comes after all three panels exist because the event handlers forward to
        // the lateinit panel fields. A sticky registration immediately delivers the last posted
        // sticky event of each subscribed type, such as a configuration posted before this scene
        // was created.
        try {
            if (!eventBus.isRegistered(this)) {
                eventBus.registerSticky(this)
            }
        } catch (ex: Exception) {
            HLog.error(TAG, ex)
        }
    }

    // Places the control on a circle of radius r around the viewer, turned by angle degrees.
    private fun positionControl(control: Control, angle: Float, r: Double) {
        // Converts degrees to radians, for example -80 becomes about -1.396.
        val radians = Math.PI * angle.toDouble() / 180.0
        control.x = (r * Math.sin(radians)).toFloat()
        // Subtracting r moves the circle so that angle 0 lands at z = 0 and other angles curve
        // away from the viewer.
        control.z = (r * Math.cos(radians) - r).toFloat()
        control.setPostRotateY(radians)
    }

    override fun onDestroy() {
        try {
            // Unregistering stops the bus from holding this scene and delivering events to it
            // after it is destroyed.
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this)
            }
        } catch (ex: Exception) {
            HLog.error(TAG, ex)
        }
        super.onDestroy()
    }

    override fun getActions(): ArrayList<ActionItem> {
        val items = ArrayList<ActionItem>()
        // Items follow the order of actionIds. Unknown ids are skipped, a repeated id yields a
        // repeated item, and with no configuration the list is empty.
        val list = configEvent?.actionIds ?: emptyList()
        for (id in list) {
            if (id == MainModuleConfigurationEvent.actionSettings) {
                items.add(ActionItem(actionSettings, R.drawable.settings_normal,
                        R.drawable.settings_pressed, resourcesManager.getString(R.string.actionbar_settings)))
            } else if (id == MainModuleConfigurationEvent.actionTutorial) {
                items.add(ActionItem(actionTutorial, R.drawable.tutorial_icon_normal,
                        R.drawable.tutorial_icon_pressed, resourcesManager.getString(R.string.actionbar_tutorial)))
            } else if (id == MainModuleConfigurationEvent.actionSignInOrProfile) {
                // One configured id yields sign-in while no profile is loaded and profile once it
                // is, so the bar must be rebuilt whenever `profile` changes.
                if (profile == null) {
                    items.add(ActionItem(actionSignIn, R.drawable.icon_connect_normal,
                            R.drawable.icon_connect_pressed, resourcesManager.getString(R.string.actionbar_signin)))
                } else {
                    items.add(ActionItem(actionProfile, R.drawable.icon_profile_normal,
                            R.drawable.icon_profile_pressed, resourcesManager.getString(R.string.actionbar_profile)))
                }
            } else if (id == MainModuleConfigurationEvent.actionUpload) {
                items.add(ActionItem(actionUpload, R.drawable.icon_upload_normal,
                        R.drawable.icon_upload_pressed, resourcesManager.getString(R.string.actionbar_upload_video)))
            }
        }
        return items
    }

    override fun onActionClicked(action: Int) {
        if (action == actionSettings) {
            sceneManager.showSceneDefault(SettingsScene(sceneManager, resourcesManager, soundManager))
        } else if (action == actionTutorial) {
            showTutorial()
        } else if (action == actionSignIn) {
            showSignIn()
        } else if (action == actionProfile) {
            // getActions lists actionProfile only while `profile` is non-null, and every change to
            // `profile` triggers updateActions.
            showProfile(profile!!)
        } else if (action == actionUpload) {
            // Uploading runs in three steps: this tutorial scene, then a sign-in scene asking for
            // the publish_actions scope, then UploadScene once a profile has signed in.
            val scene: UploadTutorialScene = UploadTutorialScene(sceneManager, resourcesManager, soundManager)
            scene.completedListener = object : UploadTutorialScene.OnUploadTutorialCompletedListener {
                override fun onTutorialCompleted() {
                    val args = Bundle()
                    args.putStringArrayList(MainModuleConfigurationEvent.scopesKey,
                            arrayListOf("publish_actions"))
                    showUpload(args)
                }
            }
            sceneManager.showSceneDefault(scene)
        }
    }

    private fun showSignIn() {
        if (configEvent != null) {
            // onSignedIn is ignored; only a completed profile sign-in continues, and it opens that
            // profile.
            val scene = configEvent!!.getSignInScene(sceneManager, resourcesManager, soundManager, object : ISignInListener {
                override fun onSignedIn() {}
                override fun onProfileSignedIn(profileItem: ProfileItem) {
                    showProfile(profileItem)
                }
            })
            sceneManager.showSceneDefault(scene)
        } else {
            // The configuration has not arrived yet; try again later.
            Handler().postDelayed({
                try {
                    showSignIn()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }, MainModuleConfigurationEvent.timeoutMs)
        }
    }

    private fun showUpload(args: Bundle?) {
        if (configEvent != null) {
            // The same sign-in scene as showSignIn, but built with the scope arguments, and a
            // completed profile sign-in leads to UploadScene.
            val scene = configEvent!!.getSignInScene(sceneManager, resourcesManager, soundManager, object : ISignInListener {
                override fun onSignedIn() {}
                override fun onProfileSignedIn(profileItem: ProfileItem) {
                    sceneManager.showSceneDefault(UploadScene(sceneManager, resourcesManager, soundManager))
                }
            }, args)
            sceneManager.showSceneDefault(scene)
        } else {
            // The configuration has not arrived yet; try again later.
            Handler().postDelayed({
                try {
                    showUpload(args)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }, MainModuleConfigurationEvent.timeoutMs)
        }
    }

    fun showProfile(profileItem: ProfileItem) {
        val scene = ProfileScene(sceneManager, resourcesManager, soundManager)
        scene.profile = profileItem
        sceneManager.showSceneDefault(scene)
    }

    override fun onStart() {
        // the distance chosen in the settings, also when it changed while the shell was stopped
        setActiveSceneDistance(Constants.sceneDistance)
        // The inactive distance is always 3 units further than the active one; with a setting of
        // 10 it becomes 13.
        setInactiveSceneDistance(Constants.sceneDistance + 3f)
        super.onStart()
        // The panels are refreshed on every start, not only on creation, so data that changed
        // while the scene was stopped is shown.
        leftFragment.refreshEvents()
        rightFragment.refreshFriends()
        centerFragment.onActivated()
        sceneManager.setSkybox(resourcesManager.currentSkybox)
        // Without a dialogue the scene fades in from fully transparent; with one open it appears
        // fully opaque at once.
        if (!hasCurrentDialogue()) {
            alpha = 0f
            setTargetAlpha(1f)
        } else {
            alpha = 1f
        }
    }

    override fun onStop() {
        // The skybox is cleared here and set again in onStart, so it exists only while this scene
        // is started.
        sceneManager.setSkybox(null)
        super.onStop()
    }

    public override fun isTutorialShown(): Boolean {
        if (!tutorialShown) {
            tutorialShown = true
            // The first call returns the stored flag (false when none is stored); every later call
            // on this instance returns true.
            return resourcesManager.getBooleanProperty(tutorialTag, false)
        }
        return true
    }

    override fun onTouchEvent(touchInfo: TouchInfo, target: Control?): Boolean {
        if (HLog.isEnabled()) HLog.debug(TAG, "onTouchEvent: " + touchInfo.control + " target: " + target)
        return super.onTouchEvent(touchInfo, target)
    }

    override fun hideDialogue() {
        super.hideDialogue()
        // Closing a dialogue restores autoclick from the current resource setting.
        isAutoclickEnabled = resourcesManager.isAutoClick
    }

    public override fun getTutorial(): Scene {
        val scene = ShellTutorialScene(sceneManager, resourcesManager, soundManager)
        // This tag is the same key that isTutorialShown reads from the stored properties.
        scene.setTag(tutorialTag)
        return scene
    }

    /**
     * With greenrobot EventBus, onEvent runs on the posting thread and onEventMainThread runs on
     * the main thread. This handler also refreshes the action bar for the new actionIds.
     */
    fun onEvent(event: MainModuleConfigurationEvent) {
        // A replaced configuration simply overwrites the previous one; the actions are rebuilt
        // from the new ids.
        configEvent = event
        updateActions()
    }

    fun onEvent(event: RemoteVideoListStateChangedEvent) {
        // Forwarded on the posting thread, unlike the friends, events and authentication handlers
        // below, which run on the main thread.
        centerFragment.onEvent(event)
    }

    fun onEventMainThread(event: SocialFriendsEvent) {
        rightFragment.onEventMainThread(event)
    }

    fun onEventMainThread(event: SocialEventsEvent) {
        leftFragment.onEventMainThread(event)
    }

    fun onEventMainThread(event: AuthenticatedEvent) {
        rightFragment.onEventMainThread(event)
        // Clearing the profile only changes the actions when one was set.
        var needActionsUpdate = true
        var userId: String? = null
        val status = event.status
        // Example: LOADED with uid "42" stores the profile, filters events by "42" and rebuilds
        // the bar, switching sign-in to profile. LOADING while no profile was set filters by null
        // and skips the rebuild.
        if (status == AuthenticatedEvent.STATUS_LOADING) {
            needActionsUpdate = profile != null
            profile = null
            // STATUS_LOADING passes null to filterEvents and STATUS_FAILED passes an empty string, so
            // the two statuses filter differently.
            userId = null
        } else if (status == AuthenticatedEvent.STATUS_FAILED) {
            needActionsUpdate = profile != null
            profile = null
            userId = ""
        } else if (status == AuthenticatedEvent.STATUS_LOADED) {
            profile = event.profile
            // STATUS_LOADED requires `event.profile` to be non-null.
            userId = profile!!.uid
        }
        // Runs for every status; a status not matched above leaves `profile` unchanged, passes
        // null and still rebuilds the actions.
        leftFragment.filterEvents(userId)
        if (needActionsUpdate) {
            updateActions()
        }
    }

    companion object {
        private val TAG: String = ShellScene::class.java.simpleName

        private val tutorialTag = "tutorial_shell"

        /**
         * These ids only need to differ from one another; onActionClicked matches on them, and
         * sign-in and profile share one configured slot.
         */
        private val actionSettings = 0
        private val actionTutorial = 1
        private val actionSignIn = 13
        private val actionProfile = 14
        private val actionUpload = 15
    }
}
