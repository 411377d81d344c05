/*
 * Sign-in screen built on the Digits auth button. A successful Digits login saves the token and
 * secret, then posts a sign-in DigitsRequestEvent carrying the signed echo header. A
 * DigitsAccessTokenEvent with status 1 stores its token as the access token and rechecks
 * authentication, while status 3 asks the presenter to sign in and load once. AuthenticatedEvent
 * results choose between sending the request, posting the Digits request again and redrawing the
 * layout.
 */
package `in`.bravebex.fragments

import android.os.Bundle
import android.view.View

import com.digits.sdk.android.AuthCallback
import com.digits.sdk.android.DigitsAuthButton
import com.digits.sdk.android.DigitsException
import com.digits.sdk.android.DigitsSession
import com.twitter.sdk.android.core.TwitterAuthToken

import `in`.bravebex.DigitsPreferences
import `in`.bravebex.asia.R
import `in`.bravebex.events.DigitsAccessTokenEvent
import `in`.bravebex.events.DigitsRequestEvent
import `in`.bravebex.launcher.AccessTokenPreference
import `in`.bravebex.launcher.fragments.SignInBaseFragment
import `in`.bravebex.social.events.AuthenticatedEvent

class SignInDigitsFragment : SignInBaseFragment() {

    /**
     * Status of the last DigitsAccessTokenEvent; while it is 2, the auth state alone decides the
     * layout.
     */
    private var state = 2

    override val layoutId: Int get() {
        return R.layout.fragment_signin
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val digitsButton = view.findViewById<View>(R.id.signin_button) as DigitsAuthButton
        digitsButton.setCallback(object : AuthCallback {
            override fun success(session: DigitsSession, phoneNumber: String) {
                DigitsPreferences.setToken(context!!,
                        (session.authToken as TwitterAuthToken).token)
                DigitsPreferences.setSecret(context!!,
                        (session.authToken as TwitterAuthToken).secret)
                // Token and secret are saved first because postAuthRequest builds the header from
                // the stored values.
                postAuthRequest()
            }

            override fun failure(exception: DigitsException) {
            }
        })
        view.findViewById<View>(R.id.startup_skip)!!.setOnClickListener {
            sendRequest()
        }
    }

    private fun postAuthRequest() {
        val event = DigitsRequestEvent(DigitsRequestEvent.signInKind, 0)
        event.token = DigitsPreferences.getEchoAuthorizationHeader(context!!)
        // Nothing is posted when no header could be produced.
        if (event.token != null) {
            getEventBus()?.post(event)
        }
    }

    /**
     * The sign-in form shows only when auth failed; every other auth state shows progress.
     */
    override fun updateLayout() {
        val view = view
        if (view != null) {
            val signinLayout = view.findViewById<View>(R.id.signinLayout)
            signinLayout?.visibility =
                    if (getAuthState() == AuthenticatedEvent.STATUS_FAILED) View.VISIBLE else View.GONE
            val progressLayout = view.findViewById<View>(R.id.progressLayout)
            progressLayout?.visibility =
                    if (getAuthState() == AuthenticatedEvent.STATUS_FAILED) View.GONE else View.VISIBLE
        }
        // Any Digits status other than 2 keeps the progress layout shown
        if (state != 2) {
            val view1 = view
            if (view1 != null) {
                val signinLayout1 = view1.findViewById<View>(R.id.signinLayout)
                signinLayout1?.visibility = View.GONE
                val progressLayout1 = view1.findViewById<View>(R.id.progressLayout)
                progressLayout1?.visibility = View.VISIBLE
            }
        }
    }

    fun onEventMainThread(event: DigitsAccessTokenEvent) {
        when (event.status) {
            1 -> {
                AccessTokenPreference.setAccessToken(context!!, event.token!!)
                checkAuthentication()
            }
            3 -> {
                // state still holds the previous status here because it is assigned after this
                // block, so a run of status 3 events calls signIn and load only on the first.
                if (state != 3) {
                    try {
                        presenter.signIn()
                        presenter.load()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
        state = event.status
        updateLayout()
    }

    fun onEventMainThread(event: AuthenticatedEvent) {
        setAuthState(event.status)
        // For example, auth state 1 sends the request, state 2 posts the Digits sign-in request
        // again if a header exists and then redraws, and any other state only redraws.
        when (getAuthState()) {
            1 -> {
                sendRequest()
            }
            2 -> {
                postAuthRequest()
                updateLayout()
            }
            else -> {
                updateLayout()
            }
        }
    }
}
