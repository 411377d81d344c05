/*
 * Builds the rating dialog from the dialog_rate layout and reports the choice over the default
 * EventBus, where listeners tell a given rating from none by its sign.
 */
package `in`.bravebex.launcher.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.RatingBar
import de.greenrobot.event.EventBus
import `in`.bravebex.launcher.events.RateAppEvent
import `in`.bravebex.launchers.base.R

/**
 * Asks for 0 to 5 stars and posts them as a RateAppEvent; "not now" posts -1, no rating.
 */
class RateDialogueFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = activity!!.layoutInflater.inflate(R.layout.dialog_rate, null)
        // The float rating is truncated by toInt when send is clicked, so 3.5 stars posts 3, and
        // an untouched bar posts 0, which still counts as a rating.
        val ratingBar = view.findViewById<RatingBar>(R.id.rating_bar)!!
        return AlertDialog.Builder(activity)
            .setTitle(R.string.rate_app_title)
            .setView(view)
            .setPositiveButton(R.string.rate_app_send) { _, _ -> EventBus.getDefault().post(RateAppEvent(ratingBar.rating.toInt())) }
            .setNegativeButton(R.string.rate_app_later) { _, _ -> EventBus.getDefault().post(RateAppEvent(-1)) }
            .create()
    }
}
