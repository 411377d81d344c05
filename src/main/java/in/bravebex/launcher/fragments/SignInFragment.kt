/*
 * Sign-in screen that switches between a sign-in form and a progress view according to the
 * authentication status. It calls presenter.load() once the status becomes STATUS_LOADED or when
 * the user skips.
 */
package `in`.bravebex.launcher.fragments

import android.os.Bundle
import android.view.View
import `in`.bravebex.launchers.base.R
import `in`.bravebex.social.events.AuthenticatedEvent

open class SignInFragment : SignInBaseFragment() {
    override val layoutId: Int get() {
        return R.layout.fragment_signin
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // load() is called straight after signIn() in the same click, without waiting for a
            // status event; an exception from either call is only printed.
            view.findViewById<View>(R.id.signin_button)?.setOnClickListener {
                try {
                    presenter.signIn()
                    presenter.load()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: NoSuchFieldError) {
        }
        // Because of the NoSuchFieldError catch above, this listener is still set when the
        // signin_button id is absent from the resource class at run time.
        view.findViewById<View>(R.id.startup_skip)!!.setOnClickListener { sendRequest() }
    }

    /**
     * STATUS_LOADED ends this step through load(); any other status only redraws.
     */
    open fun onEventMainThread(event: AuthenticatedEvent) {
        setAuthState(event.status)
        if (getAuthState() == AuthenticatedEvent.STATUS_LOADED) {
            sendRequest()
        } else {
            updateLayout()
        }
    }

    /**
     * The sign-in controls show only in STATUS_FAILED; every other status shows progress.
     */
    override fun updateLayout() {
        val view = view ?: return
        view.findViewById<View?>(R.id.signinLayout)?.apply {
            visibility = if (getAuthState() == AuthenticatedEvent.STATUS_FAILED) View.VISIBLE else View.GONE
        }
        view.findViewById<View?>(R.id.progressLayout)?.apply {
            visibility = if (getAuthState() == AuthenticatedEvent.STATUS_FAILED) View.GONE else View.VISIBLE
        }
    }
}
