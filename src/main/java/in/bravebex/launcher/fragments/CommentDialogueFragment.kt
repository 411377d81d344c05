/*
 * Builds the low-rating comment dialog from the dialog_comment layout and reports the result over
 * the default EventBus. The send button posts the typed text, which may be empty, and the later
 * button posts a null message.
 */
package `in`.bravebex.launcher.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.EditText
import de.greenrobot.event.EventBus
import `in`.bravebex.launcher.events.RateCommentEvent
import `in`.bravebex.launchers.base.R

/**
 * Asks what to improve after a low rating and posts it as a RateCommentEvent; "not now" posts no
 * message.
 */
class CommentDialogueFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = activity!!.layoutInflater.inflate(R.layout.dialog_comment, null)
        // The text is read when send is clicked, not when the dialog is built, so it carries
        // whatever the user typed last.
        val commentText = view.findViewById<EditText>(R.id.comment_text)!!
        return AlertDialog.Builder(activity)
            .setTitle(R.string.rate_comment_title)
            .setView(view)
            .setPositiveButton(R.string.rate_comment_send) { _, _ -> EventBus.getDefault().post(RateCommentEvent(commentText.text.toString())) }
            .setNegativeButton(R.string.rate_app_later) { _, _ -> EventBus.getDefault().post(RateCommentEvent(null)) }
            .create()
    }
}
