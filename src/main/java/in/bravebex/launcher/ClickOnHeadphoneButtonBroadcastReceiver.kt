package `in`.bravebex.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import de.greenrobot.event.EventBus
import `in`.bravebex.launcher.events.HeadphoneButtonEvent

/**
 * Receives the media button that MainActivity registers with the AudioManager and hands its key
 * action on; a press (ACTION_DOWN, 0) is what MainActivity takes as a trigger.
 */
class ClickOnHeadphoneButtonBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val keyEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
        EventBus.getDefault().post(HeadphoneButtonEvent(intent.action ?: "", keyEvent.action))
    }
}
