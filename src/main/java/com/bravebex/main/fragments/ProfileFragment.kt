/*
 * Builds a profile panel on a scene-managed frame layout: a translucent background, an inflated
 * view with avatar, username and friend count, and upload and logout buttons below it. init()
 * creates the controls, registers on the default EventBus and posts a friends request for the
 * profile's uid. SocialFriendsEvent replies reach onEvent, which rebuilds amountText and calls
 * updateViews. updateViews writes into the inflated views only once the inflate listener has found
 * them, so data that arrived earlier is applied when inflation finishes. Logout clears WebView
 * cookies and then posts a LogoutRequestEvent, and dismiss() unregisters from the bus.
 */
package com.bravebex.main.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.widget.ImageView
import android.widget.TextView

import com.bravebex.main.R
import com.bravebex.social.services.events.LogoutRequestEvent
import com.bravebex.video.components.ImageLoaderByViewId

import de.greenrobot.event.EventBus

import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.OnControlFocus
import `in`.bravebex.common.controls.RectangleControl
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.social.events.SocialEventsEvent
import `in`.bravebex.social.events.SocialFriendsEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.model.ProfileItem

class ProfileFragment(
    sceneManager: SceneManager,
    resourcesManager: ResourcesManager,
    soundManager: SoundManager
) :
    FrameLayout(sceneManager, resourcesManager, soundManager) {
    private lateinit var background: RectangleControl
    private lateinit var usernameControl: ViewControl
    private lateinit var uploadButtonControl: ViewControl
    private lateinit var logoutButtonControl: ViewControl
    private lateinit var avatarView: ImageView
    private lateinit var usernameView: TextView
    private lateinit var amountView: TextView
    /**
     * Uses the same R.id.icon that the inflate listener later looks up as the avatar ImageView.
     */
    private val imageLoader = ImageLoaderByViewId(resourcesManager, R.id.icon)
    private val inflater: LayoutInflater = LayoutInflater.from(resourcesManager.context)
    /**
     * Guards the three lateinit view fields: they are read only after onViewInflated has assigned
     * them and set this flag.
     */
    private var inflated = false
    private lateinit var profile: ProfileItem
    /**
     * The friends are asked for once init() has registered this object on the bus.
     */
    fun setProfile(profile: ProfileItem) {
        this.profile = profile
        // The visible fields are not refreshed here. The new username and avatar appear on the
        // next SocialFriendsEvent or inflate callback, both of which call updateViews.
        if (eventBus.isRegistered(this)) requestFriends()
    }

    /**
     * Stays empty until a SocialFriendsEvent with STATUS_LOADED arrives.
     */
    private var amountText = ""

    /**
     * setProfile must run first, because the logout alpha and requestFriends read the lateinit
     * profile. Registering before posting the request lets a reply that is posted while the
     * request is being handled already reach onEvent.
     */
    override fun init() {
        super.init()
        background = RectangleControl()
        background.setSize(width, height)
        background.setColor(0.12f, 0.12f, 0.12f)
        background.setPivotX(0.5f)
        background.setAlpha(0.7f)
        addControl(background)

        usernameControl = ViewControl(resourcesManager)
        usernameControl.setFixedSize(width, height * 0.5f)
        usernameControl.setLayoutId(R.layout.fragment_profile)
        usernameControl.setPivotX(0.5f)
        usernameControl.setInflateListener(object : ViewControl.OnViewInflateListener {
            override fun onViewInflated(view: View) {
                // These casts throw ClassCastException if fragment_profile puts different view
                // types under these ids.
                avatarView = usernameControl.findViewById(R.id.icon) as ImageView
                usernameView = usernameControl.findViewById(R.id.username) as TextView
                amountView = usernameControl.findViewById(R.id.amount) as TextView
                inflated = true
                // Applies any username or friend count that arrived before inflation completed.
                updateViews()
            }
        })
        usernameControl.z -= 0.1f
        addControl(usernameControl)

        uploadButtonControl = ViewControl(resourcesManager)
        uploadButtonControl.setDisableWhenTransparent(true)
        uploadButtonControl.setFixedSize(width * 0.6f, height * 0.08f)
        // usernameControl fills the top half of the panel, and the buttons are 60% wide and 8%
        // tall. For example, with height 1000 this one sits at y 500 and is 80 tall, and the
        // logout button sits at y 800.
        uploadButtonControl.setY(height * 0.5f)
        uploadButtonControl.setPivotX(0.5f)
        uploadButtonControl.setView(inflater.inflate(R.layout.upload_button, null))
        uploadButtonControl.setAutoClick(true)
        uploadButtonControl.setOnFocusListener(object : OnControlFocus {
            override fun onFocusGained(control: Control) {
                uploadButtonControl.setTargetScale(1.1f)
            }

            override fun onFocusLost(control: Control) {
                uploadButtonControl.setTargetScale(1.0f)
            }
        })
        uploadButtonControl.setOnClickListener(object : OnControlClick {
            override fun click(control: Control?) {
                HLog.error("click on upload button")
            }
        })
        uploadButtonControl.z -= 0.1f
        addControl(uploadButtonControl)
        // The upload button starts fully transparent, and nothing in this class raises its alpha.
        uploadButtonControl.setAlpha(0f)

        logoutButtonControl = ViewControl(resourcesManager)
        logoutButtonControl.setDisableWhenTransparent(true)
        logoutButtonControl.setFixedSize(width * 0.6f, height * 0.08f)
        logoutButtonControl.setY(height * 0.8f)
        logoutButtonControl.setPivotX(0.5f)
        logoutButtonControl.setView(inflater.inflate(R.layout.logout_button, null))
        logoutButtonControl.setAutoClick(true)
        logoutButtonControl.setOnFocusListener(object : OnControlFocus {
            override fun onFocusGained(control: Control) {
                logoutButtonControl.setTargetScale(1.1f)
            }

            override fun onFocusLost(control: Control) {
                logoutButtonControl.setTargetScale(1.0f)
            }
        })
        logoutButtonControl.setOnClickListener(object : OnControlClick {
            override fun click(control: Control?) {
                val context = resourcesManager.context
                // Cookies are removed on the click thread before the logout event is posted.
                clearCookies(context)
                eventBus.post(LogoutRequestEvent())
            }
        })
        logoutButtonControl.z -= 0.1f
        addControl(logoutButtonControl)
        // Only the user's own profile shows the logout button. updateViews repeats this rule so
        // that the button follows later profile changes.
        logoutButtonControl.setAlpha(if (profile.isOwnProfile) 1.0f else 0.0f)
        eventBus.register(this)
        requestFriends()
    }

    override fun dismiss() {
        eventBus.unregister(this)
        super.dismiss()
    }

    /**
     * Initialized during construction in declaration order, so it is ready before setProfile or
     * init can use it, despite being written below them.
     */
    private var eventBus: EventBus = EventBus.getDefault()
    /**
     * Must run after init, because the last line touches logoutButtonControl even when the views
     * are not yet inflated.
     */
    fun updateViews() {
        if (inflated) {
            // A null username shows as empty text rather than "null".
            usernameView.text = profile.username ?: ""
            amountView.text = amountText
            loadAvatar(usernameControl, profile.avatarUrl)
            usernameControl.requestInflate()
        }
        logoutButtonControl.setAlpha(if (profile.isOwnProfile) 1.0f else 0.0f)
    }

    private fun loadAvatar(viewControl: ViewControl, url: String) {
        imageLoader.load(viewControl, url)
    }

    fun onEvent(event: SocialFriendsEvent) {
        // Only STATUS_LOADED replaces the count. Any other status still refreshes the views with
        // the previous amountText.
        if (event.status == SocialEventsEvent.STATUS_LOADED) {
            val friends = event.friends
            // For example, a list of 12 friends gives "12 " followed by the profile_friends
            // string.
            amountText = "" + friends.size + " " +
                    resourcesManager.resources.getString(R.string.profile_friends)
        }
        updateViews()
    }

    private fun requestFriends() {
        val args = Bundle()
        // The profile's uid travels under the "userId" key; the two numeric arguments are passed
        // exactly as written.
        args.putString("userId", profile.uid)
        eventBus.post(SocialRequestEvent(2, 0, args))
    }

    companion object {

        private val LOG_TAG = ProfileFragment::class.java.simpleName


        /**
         * Chooses the cookie-clearing path by API level, splitting at LOLLIPOP_MR1 (API 22).
         */
        fun clearCookies(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                HLog.debug(LOG_TAG, "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1)
                val cookieManager = CookieManager.getInstance()
                // A null callback ignores the removal result, and flush() then writes the emptied
                // store to disk.
                cookieManager.removeAllCookies(null)
                cookieManager.flush()
            } else {
                HLog.debug(LOG_TAG, "Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1)
                // On older APIs the removal is bracketed by CookieSyncManager startSync/stopSync,
                // and the final sync() pushes the cleared state to storage.
                val cookieSyncMngr = CookieSyncManager.createInstance(context)
                cookieSyncMngr.startSync()
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieSyncMngr.stopSync()
                cookieSyncMngr.sync()
            }
        }
    }
}
