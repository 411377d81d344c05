/*
 * Screen for entering a name after Digits sign-in: the OK button posts a DigitsRequestEvent with
 * the signed echo header and the typed name. The fragment listens on the default EventBus only
 * between onStart and onStop. A DigitsAccessTokenEvent with status 1 is forwarded as a
 * UserAuthenticatedRequestEvent, and an AuthenticatedEvent reporting STATUS_LOADED asks the
 * presenter to load. The state field mirrors the last token event's status and chooses between the
 * entry form and the progress layout.
 */
package `in`.bravebex.fragments

import android.os.Bundle
import android.view.View
import android.widget.EditText

import com.bravebex.social.services.data.UserAuthenticatedData
import com.bravebex.social.services.events.UserAuthenticatedRequestEvent

import de.greenrobot.event.EventBus

import `in`.bravebex.DigitsPreferences
import `in`.bravebex.asia.R
import `in`.bravebex.events.DigitsAccessTokenEvent
import `in`.bravebex.events.DigitsRequestEvent
import `in`.bravebex.launcher.fragments.LauncherFragment
import `in`.bravebex.social.events.AuthenticatedEvent

class EnterNameFragment : LauncherFragment() {
    override val layoutId: Int get() {
        return R.layout.fragment_enter_name
    }

    private val eventBus: EventBus = EventBus.getDefault()
    /**
     * The entry form shows only while state is 2, so starting at 2 shows the form before any event
     * arrives.
     */
    private var state = 2

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.okButton)!!.setOnClickListener {
            val event = DigitsRequestEvent(DigitsRequestEvent.enterNameKind, 0)
            // The header is signed from the token and secret that SignInDigitsFragment saved at
            // sign-in.
            event.token = DigitsPreferences.getEchoAuthorizationHeader(context!!)
            event.name = (view.findViewById<View>(R.id.nameEditText) as EditText).text.toString()
            eventBus.post(event)
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // greenrobot EventBus throws when a subscriber registers twice, so the check keeps a
            // repeated onStart from failing.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        updateVisibility()
    }

    override fun onStop() {
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onStop()
    }

    private fun updateVisibility() {
        val view = view
        if (view != null) {
            val signinLayout = view.findViewById<View>(R.id.enterLayout)
            signinLayout?.visibility =
                    if (state == 2) View.VISIBLE else View.GONE
            val progressLayout = view.findViewById<View>(R.id.progressLayout)
            progressLayout?.visibility =
                    if (state != 2) View.VISIBLE else View.GONE
        }
    }

    fun onEventMainThread(event: DigitsAccessTokenEvent) {
        // Any status other than 2 hides the form and shows progress when updateVisibility runs
        // below.
        state = event.status
        when (event.status) {
            // The received token is used to authenticate the user
            1 -> {
                val data = UserAuthenticatedData(event.token!!)
                eventBus.post(UserAuthenticatedRequestEvent(data))
            }
        }
        updateVisibility()
    }

    fun onEventMainThread(event: AuthenticatedEvent) {
        when (event.status) {
            AuthenticatedEvent.STATUS_LOADED -> {
                try {
                    presenter.load()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        updateVisibility()
    }
}
