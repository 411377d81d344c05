/*
 * Drives the rate-the-app step: on view creation it shows a rating dialog, then reacts to rating
 * and comment events from the default EventBus while started. A rating above 3 is reported and
 * opens the store page. A rating from 0 to 3 opens a comment dialog, whose result comes back as a
 * RateCommentEvent. The rating is held in a field and saved across recreation, so the later
 * comment event still reports it. Each path, like the skip button, ends in presenter.load().
 */
package `in`.bravebex.launcher.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import de.greenrobot.event.EventBus
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launcher.events.RateAppEvent
import `in`.bravebex.launcher.events.RateCommentEvent
import `in`.bravebex.launchers.base.R
import `in`.bravebex.social.events.SocialRequestEvent

class RateAppFragment : LauncherFragment() {
    private val eventBus = EventBus.getDefault()
    /**
     * -1 means no rating yet; the value survives recreation through the "mRate" key.
     */
    private var rating = -1

    override val layoutId: Int get() {
        return R.layout.fragment_rateapp
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.startup_skip)!!.setOnClickListener { sendRequest() }
        // Runs on every view creation; a dialog restored after recreation is kept instead of adding another.
        if (fragmentManager?.findFragmentByTag("rateapp") == null) {
            RateDialogueFragment().show(fragmentManager, "rateapp")
        }
    }

    private fun sendRequest() {
        try {
            presenter.load()
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(TAG, e.toString())
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // Registration covers only the started period, so events posted while stopped are not
            // delivered here; the isRegistered check avoids a second registration.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this)
            }
        } catch (ignored: Exception) {
        }
    }

    override fun onStop() {
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this)
            }
        } catch (ignored: Exception) {
        }
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState!!.putInt("mRate", rating)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        savedInstanceState?.also {
            rating = it.getInt("mRate", -1)
        }
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * The bundle always carries the stored rating. Text is added, and a toast is shown, only when
     * the message is non-empty. Example: rating 2 with message "slow" posts both values, then
     * calls load() and shows the toast.
     */
    fun onEventMainThread(event: RateCommentEvent) {
        try {
            val data = Bundle()
            data.putInt("rating", rating)
            val message = event.message
            var hasMessage = false
            if (!TextUtils.isEmpty(message)) {
                data.putString("message", message)
                hasMessage = true
            }
            eventBus.post(SocialRequestEvent(9, 0, data))
            setProperty("executecount", -1)
            presenter.load()
            if (hasMessage) {
                Toast.makeText(context, R.string.rate_feedback_received, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(TAG, e.toString())
        }
    }

    fun onEventMainThread(event: RateAppEvent) {
        var openMarket = false
        // Stored before branching so a following RateCommentEvent sends this value. Example: 5
        // reports the rating and opens the store. 2 shows the comment dialog and returns, leaving
        // load() to the comment event. -1 matches neither branch and only calls load().
        rating = event.rating
        // High ratings open the store page, lower ones ask for a comment
        if (rating > 3) {
            val data = Bundle()
            data.putInt("rating", rating)
            eventBus.post(SocialRequestEvent(9, 0, data))
            setProperty("executecount", -1)
            openMarket = true
        } else if (rating >= 0) {
            CommentDialogueFragment().show(fragmentManager, "rateapp")
            return
        }
        sendRequest()
        if (openMarket) {
            val context = context!!
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: ActivityNotFoundException) {
                // When no app handles the market scheme, the same package id is opened as a web
                // page instead.
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)
                    )
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    /**
     * Writes one int into the private preferences file named after the package plus "_preference".
     * apply() saves asynchronously, and any failure is only printed.
     */
    fun setProperty(tag: String, value: Int) {
        try {
            context!!.getSharedPreferences("${context!!.packageName}_preference", Context.MODE_PRIVATE)
                .edit().putInt(tag, value).apply()
            HLog.debug(TAG, "setProperty: $value  $tag")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private val TAG: String = RateAppFragment::class.java.simpleName
    }
}
