/*
 * Shows a user profile as a scene: a dark translucent backdrop, a video fragment in front of it,
 * and a tab selector and profile card placed on a circle to either side. onCreate builds these
 * controls and then registers for sticky EventBus events, so the profile must be assigned before
 * the scene is created. onStart either refreshes from a profile that is already loaded or posts a
 * SocialRequestEvent, and replies are matched by requestId. A MainModuleConfigurationEvent
 * supplies the tab ids and the sign-in scene, and failures on the user's own profile lead to that
 * sign-in scene. Retries run through a main-looper handler that onDestroy clears.
 */
package com.bravebex.main.scenes

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.bravebex.main.R
import com.bravebex.main.environment.MainModuleConfigurationEvent
import com.bravebex.main.fragments.ProfileFragment
import com.bravebex.main.fragments.SelectFragment
import com.bravebex.main.fragments.ShellVideoFragment
import com.bravebex.main.interfaces.ISignInListener

import de.greenrobot.event.EventBus

import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.RectangleControl
import `in`.bravebex.common.framework.ActionsScene
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.SocialProfileEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.events.UploadStatusReceivedEvent
import `in`.bravebex.social.model.ProfileItem

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Implements onSelectListener so that tab changes in the selector reach onSelect.
 */
class ProfileScene(
    sceneManager: SceneManager,
    resourcesManager: ResourcesManager,
    soundManager: SoundManager
) : ActionsScene(sceneManager, resourcesManager, soundManager), SelectFragment.onSelectListener {

    /**
     * Created in onCreate, so onStart's non-null assertions rely on onCreate having run first.
     */
    private var shellVideoFragment: ShellVideoFragment? = null
    private lateinit var profileFragment: ProfileFragment
    private lateinit var selectFragment: SelectFragment
    private lateinit var background: RectangleControl
    /**
     * Decides which single action getActions returns, so it must be set before the action bar asks
     * for actions.
     */
    var showHomeAction: Boolean = false
    private var eventBus = EventBus.getDefault()
    /**
     * Stays null until a sticky configuration event arrives; while it is null, buildFilterItems
     * yields no tabs and showConfigurationScene keeps retrying.
     */
    private var configurationEvent: MainModuleConfigurationEvent? = null
    private val backgroundY: Float = -10f
    private val sceneWidth: Float = 24f
    private val sceneHeight: Float = 22f
    /**
     * The video fragment is videoInset shorter and offset by it: with -10 and 1, y is -9 and
     * height is 21.
     */
    private val videoInset: Float = 1f
    /**
     * Marks which tab is built as selected and what the video fragment shows; it starts at
     * REACTIONS.
     */
    private var selectType = SelectFragment.SelectType.REACTIONS
    // Id of the social profile request whose answer is awaited, -1 if none
    private var pendingRequestId: Int = -1
    /**
     * Read in onCreate and onStart, so it must be assigned before either runs or lateinit access
     * throws.
     */
    lateinit var profile: ProfileItem
    /**
     * Bound to the main looper, so retry callbacks run on the UI thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()

        // Sets the inherited rangeY to 3π/4, about 2.356.
        rangeY = (PI * 3 / 4).toFloat()

        background = RectangleControl()
        background.setPosition(0f, backgroundY, 0.2f)
        background.setSize(sceneWidth, sceneHeight)
        background.setColor(0.12f, 0.12f, 0.12f)
        background.sortIndex = 10
        background.pivotX = 0.5f
        background.alpha = 0.7f
        addControl(background)

        shellVideoFragment = ShellVideoFragment(sceneManager, resourcesManager, soundManager).apply {
            this.setSize(sceneWidth, sceneHeight - videoInset)
            this.sortIndex = 20
            this.pivotX = 0.5f
            this.y = backgroundY + videoInset
            this@ProfileScene.addControl(this)
            // The escaped dollar passes the literal "$me" for the user's own profile; any other
            // profile passes its uid.
            val userId = if (profile.isOwnProfile) "\$me" else profile.uid
            setUserId(userId)
        }

        selectFragment = SelectFragment(sceneManager, resourcesManager, soundManager).apply {
            listener = this@ProfileScene
            // Registration happens only later in onCreate, so configurationEvent is still null
            // here and this list is empty; onEvent replaces it once configuration arrives.
            items = buildFilterItems()
            sortIndex = 5
            setPivot(0.5f, 0.5f)
            // At 60° and radius 12 the selector lands at x ≈ 10.39 and z = 6 − 12 = −6; the
            // profile card at −60° mirrors it to x ≈ −10.39.
            positionControl(this, 60f, radius = 12.0)
            this@ProfileScene.addControl(this)
        }

        profileFragment = ProfileFragment(sceneManager, resourcesManager, soundManager).apply {
            setSize(5f, 12f)
            setPivot(0.5f, 0.5f)
            setProfile(this@ProfileScene.profile)
            positionControl(this, -60f, radius = 12.0)
            this@ProfileScene.addControl(this)
        }
        try {
            if (!eventBus.isRegistered(this)) {
                // registerSticky delivers already posted sticky events at once, so it must run
                // after selectFragment exists, because onEvent updates that fragment.
                eventBus.registerSticky(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Drops pending retries so they cannot fire after the scene is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun getActions(): ArrayList<ActionItem> {
        return ArrayList<ActionItem>().apply {
            // Exactly one action is offered: back when showHomeAction is false, home otherwise.
            if (!showHomeAction) {
                add(
                    ActionItem(
                        backActionId,
                        R.drawable.back_normal,
                        R.drawable.back_pressed,
                        resourcesManager.getString(R.string.actionbar_back)
                    )
                )
            } else {
                add(
                    ActionItem(
                        homeActionId,
                        R.drawable.home_normal,
                        R.drawable.home_pressed,
                        resourcesManager.getString(R.string.actionbar_home)
                    )
                )
            }
        }
    }

    override fun onActionClicked(actionId: Int) {
        super.onActionClicked(actionId)
        if (actionId == backActionId) {
            dismiss()
        } else if (actionId == homeActionId) {
            // Home opens a new ShellScene, while back only dismisses this scene.
            show(ShellScene(sceneManager, resourcesManager, soundManager))
        }
    }

    private fun buildFilterItems(): List<SelectFragment.FilterItem> {
        return mutableListOf<SelectFragment.FilterItem>().apply {
            // Without configuration there are no tab ids, so no tabs are built.
            val tabIds = configurationEvent?.profileTabIds ?: emptyList()
            for (id in tabIds) {
                // Tabs follow the order of profileTabIds. Unknown ids add nothing, and a repeated id
                // adds its tab again.
                when (id) {
                    MainModuleConfigurationEvent.profileTabReactions -> add(
                        SelectFragment.FilterItem(
                            resources.getString(R.string.profile_reactions),
                            "profile-reactions-icon-tab",
                            selectType == SelectFragment.SelectType.REACTIONS,
                            SelectFragment.SelectType.REACTIONS
                        )
                    )
                    MainModuleConfigurationEvent.profileTabUploads -> add(
                        SelectFragment.FilterItem(
                            resources.getString(R.string.profile_uploads),
                            "profile-upload-icon-tab",
                            selectType == SelectFragment.SelectType.UPLOADS,
                            SelectFragment.SelectType.UPLOADS
                        )
                    )
                    // The bookmarks tab is offered only on the user's own profile.
                    MainModuleConfigurationEvent.profileTabBookmarks -> if (profile.isOwnProfile) {
                        add(
                            SelectFragment.FilterItem(
                                resources.getString(R.string.profile_bookmarks),
                                "profile-bookmark-icon-tab",
                                selectType == SelectFragment.SelectType.BOOKMARKS,
                                SelectFragment.SelectType.BOOKMARKS
                            )
                        )
                    }
                }
            }
        }
    }

    private fun showConfigurationScene() {
        val event = configurationEvent
        if (event != null) {
            // Queues this scene's dismissal before showing sign-in; a successful profile sign-in
            // opens a fresh ProfileScene with the signed-in profile, and onSignedIn does nothing.
            sceneManager.enqueueDismiss(this)
            sceneManager.showSceneDefault(
                event.getSignInScene(
                    sceneManager,
                    resourcesManager,
                    soundManager,
                    object : ISignInListener {
                        override fun onSignedIn() = Unit
                        override fun onProfileSignedIn(profile: ProfileItem) {
                            sceneManager.showSceneDefault(
                                ProfileScene(
                                    sceneManager,
                                    resourcesManager,
                                    soundManager
                                ).also { it.profile = profile }
                            )
                        }
                    })
            )
        } else {
            // Configuration has not arrived yet, try again later
            handler.postDelayed({
                try {
                    // Retries every timeoutMs with no limit until configuration arrives or
                    // onDestroy clears the handler.
                    showConfigurationScene()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, MainModuleConfigurationEvent.timeoutMs)
        }
    }

    fun onEventMainThread(event: AuthenticatedEvent) {
        // Authentication failure matters only when this scene shows the user's own profile.
        if (profile.isOwnProfile && event.status == SocialProfileEvent.STATUS_FAILED) {
            showConfigurationScene()
        }
    }

    fun onEventMainThread(event: SocialProfileEvent) {
        // A missing payload or key reads as 0, so such events match only if pendingRequestId is 0;
        // replies to superseded requests are ignored.
        val requestId = event.payload?.getInt("requestId", 0) ?: 0
        if (pendingRequestId == requestId) {
            // STATUS_LOADING leaves the request pending; every other status completes it.
            if (event.status != SocialProfileEvent.STATUS_LOADING) {
                pendingRequestId = -1
            }
            if (event.status == SocialProfileEvent.STATUS_LOADING) {
                // Loading passes null and failure passes an empty string to setUserId, so the two
                // states reach the fragment as different values.
                shellVideoFragment?.setUserId(null)
            } else if (event.status == SocialProfileEvent.STATUS_FAILED) {
                shellVideoFragment?.setUserId("")
                if (profile.isOwnProfile) {
                    showConfigurationScene()
                }
            } else if (event.status == SocialProfileEvent.STATUS_LOADED) {
                // The loaded profile takes over the own-profile flag of the profile this scene was
                // given.
                event.profile.isOwnProfile = profile.isOwnProfile
                profile = event.profile
            }
            // Runs for every matching status, loading included, so the card updates even before
            // data arrives.
            profileFragment.setProfile(profile)
            refreshProfile()
        }
    }

    fun onEvent(event: MainModuleConfigurationEvent) {
        configurationEvent = event
        // Rebuilt tabs mark as selected the tab for the current selectType, so a user's earlier
        // choice survives.
        selectFragment.updateItems(buildFilterItems())
    }

    fun onEvent(event: UploadStatusReceivedEvent) {
        // The video list reloads only when the uploads tab is active.
        if (event.status == UploadStatusReceivedEvent.STATUS_LOADED) {
            if (selectType == SelectFragment.SelectType.UPLOADS) {
                shellVideoFragment?.setSelectType(selectType)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        sceneManager.setSkybox(resourcesManager.getCurrentSkybox())
        // A non-empty username counts as already loaded; otherwise a request goes out only if a
        // uid exists, and with neither nothing is requested.
        if (profile.username.isNotEmpty()) {
            refreshProfile()
        } else {
            if (!profile.uid.isNullOrEmpty()) {
                requestSocialProfile()
            }
        }
        shellVideoFragment!!.onActivated()
        shellVideoFragment!!.setSelectType(selectType)
    }

    private fun requestSocialProfile() {
        // Checks every 1000 ms until a SocialRequestEvent subscriber exists, then posts once.
        if (!eventBus.hasSubscriberForEvent(SocialRequestEvent::class.java)) {
            // Nobody handles social requests yet, retry in a second
            handler.postDelayed({
                try {
                    requestSocialProfile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 1000L)
        } else {
            // Each request takes a new id from the shared counter, so only the latest request's
            // replies are handled.
            pendingRequestId = SocialConstants.requestCounter.incrementAndGet()
            val extras = Bundle(1).apply {
                putString("userId", profile.uid)
                putInt("requestId", pendingRequestId)
            }
            eventBus.post(SocialRequestEvent(0, 0, extras))
        }
    }

    override fun onSelect(type: SelectFragment.SelectType) {
        selectType = type
        shellVideoFragment?.setSelectType(selectType)
    }

    private fun refreshProfile() {
        shellVideoFragment?.apply {
            // Uses the same user id rule as onCreate.
            val userId = if (profile.isOwnProfile) "\$me" else profile.uid
            setUserId(userId)
        }
        profileFragment.updateViews()
    }

    override fun onStop() {
        // Clears the skybox that onStart set.
        sceneManager.setSkybox(null)
        super.onStop()
    }

    // Places the control on a circle of the given radius and turns it by the angle
    private fun positionControl(
        control: Control,
        angleDegrees: Float,
        radius: Double
    ) {
        // Points lie on a circle of the given radius centred at z = −radius, so angle 0 gives x =
        // 0 and z = 0.
        val angleRadians = angleDegrees * PI / 180.0
        val x = (sin(angleRadians) * radius).toFloat()
        val z = (cos(angleRadians) * radius - radius).toFloat()
        control.x = x
        control.z = z
        // The control is turned by the same angle, in radians, that placed it.
        control.setPostRotateY(angleRadians)
    }

    companion object {
        /**
         * Distinct ids that onActionClicked compares to tell back from home.
         */
        private val backActionId = 0
        private var homeActionId = 1
    }
}
