/*
 * Shows an authorisation page in a browser scene and watches page loads for the auth result URL.
 * onCreate builds the home URL from the scopes collected by addScope, so scopes only count if
 * added before onCreate. It then installs a WebViewClient that reads success or error from that
 * URL's query and posts any token on the default EventBus, and it registers the scene as a sticky
 * subscriber. AuthenticatedEvent replies arrive in onEventMainThread, which notifies the listener
 * and dismisses the scene; onDestroy unregisters from the bus.
 */
package com.bravebex.main.scenes

import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient

import com.bravebex.main.interfaces.ISignInListener
import com.bravebex.social.services.data.UserAuthenticatedData
import com.bravebex.social.services.events.UserAuthenticatedRequestEvent

import de.greenrobot.event.EventBus

import `in`.bravebex.browser.scenes.BrowserScene
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.framework.Utilities
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.AuthenticatedEvent

class SignInScene(
    sceneManager: SceneManager,
    resourcesManager: ResourcesManager,
    soundManager: SoundManager
) : BrowserScene(sceneManager, resourcesManager, soundManager) {
    private val eventBus = EventBus.getDefault()
    private var listener: ISignInListener? = null
    /**
     * A set, so a scope added twice appears only once in the URL. It is read only in onCreate.
     */
    private val scopes = HashSet<String>()

    init {
        setSearchEnabled(false)
        setHomeEnabled(true)
        setTutorialEnabled(false)
        setSurfaceSize(1600, 1200)
    }

    public override fun onCreate() {
        super.onCreate()

        setHomeUrl(SocialConstants.buildFacebookAuthUrl(
            scopes.toTypedArray()
        ))
        setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                HLog.debug(TAG, "onPageStarted: ${url?.substringBefore('?')}")
                // isEmpty also rejects null, so the !! after it cannot throw.
                if (!TextUtils.isEmpty(url)
                    && url!!.contains(SocialConstants.getAuthResultUrl())
                ) {
                    HLog.debug(TAG, "onPageStarted 2: ${url.substringBefore('?')}")

                    var urlText = url
                    // The fragment is cut off before parsing. Because the test is > 0, a '#' at
                    // index 0 is left in place.
                    val hashIndex = url.indexOf('#')
                    if (hashIndex > 0) {
                        urlText = url.substring(0, hashIndex)
                    }
                    val parameters = Utilities.parseQueryString(urlText)
                    // Only loads that carry success or error are acted on; other loads of the
                    // result URL continue normally.
                    if (parameters.containsKey("success") || parameters.containsKey("error")) {
                        HLog.debug(TAG, "onPageStarted, token received: " + !TextUtils.isEmpty(parameters["success"]))
                        val token = parameters["success"]
                        // Loading is stopped so the result page itself is not shown.
                        view.stopLoading()

                        // A missing or empty success value, for example when only error is
                        // present, reloads the home URL and posts no token.
                        if (TextUtils.isEmpty(token)) {
                            setHomeUrl(SocialConstants.getFacebookAuthUrl())
                        } else {
                            Bundle(1).putString("token", token)
                            eventBus.post(UserAuthenticatedRequestEvent(UserAuthenticatedData(token!!)))
                        }
                    }

                }
            }
        })

        try {
            if (!eventBus.isRegistered(this)) {
                // Sticky registration also delivers the last sticky event already posted. The
                // isRegistered check avoids registering twice when onCreate runs again.
                eventBus.registerSticky(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(TAG, e.toString())
        }
    }

    /**
     * Status 0 (the token was accepted and the profile is loading) tells the listener of the
     * sign-in; status 1 (the profile loaded, event.profile non-null) dismisses the scene before
     * notifying the listener; status 2 (failed) leaves the page open.
     */
    fun onEventMainThread(event: AuthenticatedEvent) {
        when (event.status) {
            AuthenticatedEvent.STATUS_FAILED -> {
            }
            AuthenticatedEvent.STATUS_LOADING -> {
                listener?.onSignedIn()
                setHomeUrl(SocialConstants.getFacebookAuthUrl())
            }
            AuthenticatedEvent.STATUS_LOADED -> {
                // The dismiss is queued before the listener hears about the profile.
                sceneManager.enqueueDismiss(this)
                listener?.onProfileSignedIn(event.profile!!)
            }
        }
    }

    override fun onDestroy() {
        try {
            // Unregistered before the base class tears down, so no bus events reach a destroyed
            // scene.
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(TAG, e.toString())
        }

        super.onDestroy()
    }

    fun setListener(listener: ISignInListener) {
        this.listener = listener
    }

    /**
     * Only affects the URL if called before onCreate.
     */
    fun addScope(scope: String) {
        scopes.add(scope)
    }

    companion object {
        private val TAG = SignInScene::class.java.simpleName
    }
}
