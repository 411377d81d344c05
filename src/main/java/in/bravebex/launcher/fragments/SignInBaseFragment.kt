/*
 * Checks for a saved access token whenever the fragment starts, while it is sticky-registered on
 * the default EventBus between onStart and onStop. A missing token posts a sticky STATUS_FAILED
 * AuthenticatedEvent. A present token is sent as a UserAuthenticatedRequestEvent, but only once
 * something subscribes to SocialRequestEvent; until then the check is retried every second.
 * Subclasses provide updateLayout and set the status through setAuthState.
 */
package `in`.bravebex.launcher.fragments

import android.os.Handler
import com.bravebex.social.services.data.UserAuthenticatedData
import com.bravebex.social.services.events.UserAuthenticatedRequestEvent
import de.greenrobot.event.EventBus
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launcher.AccessTokenPreference
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.SocialRequestEvent

/**
 * Shared sign-in logic; authState starts at STATUS_LOADING and is updated by subclasses.
 */
abstract class SignInBaseFragment : LauncherFragment() {
    private val eventBus: EventBus
    private var authState: Int
    /**
     * Holds the pending one-second retry; onStop clears it, so no check runs while the fragment is
     * stopped.
     */
    private val retryHandler = Handler()

    init {
        eventBus = EventBus.getDefault()
        authState = AuthenticatedEvent.STATUS_LOADING
    }

    protected fun getEventBus(): EventBus? {
        return eventBus
    }

    protected fun setAuthState(i: Int) {
        authState = i
    }

    protected fun getAuthState(): Int {
        return authState
    }

    protected abstract fun updateLayout()

    override fun onStart() {
        super.onStart()
        try {
            if (!eventBus.isRegistered(this)) {
                // Sticky registration delivers the most recent sticky event of each subscribed
                // type at once, so a status posted before this start still reaches the subclass.
                eventBus.registerSticky(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(TAG, e.toString())
        }
        // Once the status is STATUS_LOADED, the token is not checked again.
        if (authState != AuthenticatedEvent.STATUS_LOADED) {
            // Runs after registration so that a sticky STATUS_FAILED posted here is also delivered
            // to this fragment.
            checkAuthentication()
        }
        updateLayout()
    }

    override fun onStop() {
        retryHandler.removeCallbacksAndMessages(null)
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(TAG, e.toString())
        }
        super.onStop()
    }

    protected fun sendRequest() {
        try {
            presenter.load()
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(TAG, e.toString())
        }
    }

    protected fun checkAuthentication() {
        val accessToken = AccessTokenPreference.getAccessToken(context!!)
        if (accessToken == null) {
            eventBus.postSticky(AuthenticatedEvent(AuthenticatedEvent.STATUS_FAILED))
        } else if (!eventBus.hasSubscriberForEvent(SocialRequestEvent::class.java)) {
            // MainApp takes the request too, so wait for SocialService's handlers, which register together
            retryHandler.removeCallbacksAndMessages(null)
            // Clearing first keeps at most one retry queued, so repeated starts or checks do not
            // stack timers.
            retryHandler.postDelayed(
                {
                    try {
                        checkAuthentication()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                1000
            )
        } else {
            eventBus.post(UserAuthenticatedRequestEvent(UserAuthenticatedData(accessToken)))
        }
    }

    companion object {
        private val TAG: String = SignInBaseFragment::class.java.simpleName
    }
}
