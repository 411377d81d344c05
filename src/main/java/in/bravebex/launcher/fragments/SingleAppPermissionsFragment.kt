/*
 * Reuses the permissions screen with a single-app intro and a list of readable permission names,
 * one per line. The list is built from the presenter's permissions when the view is created.
 */
package `in`.bravebex.launcher.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import `in`.bravebex.launchers.base.R

class SingleAppPermissionsFragment : PermissionsFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view.findViewById<View>(R.id.permissions_intro_message) as TextView).text =
            context!!.getString(R.string.permissions_message_single_app)
        // Labels are trimmed, blanks are dropped and distinct() merges duplicates. READ_ and
        // WRITE_EXTERNAL_STORAGE both map to permission_storage, so storage is listed once.
        val permissionList = presenter.permissions
            .map { getPermissionLabel(context!!, it).trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString("\n")
        (view.findViewById<View>(R.id.permissions_list_message) as TextView).text = permissionList
    }

    fun getPermissionLabel(ctx: Context, str: String?): String {
        val resId = when (str) {
            null -> return ""
            "android.permission.INTERNET" -> R.string.permission_internet
            "android.permission.READ_EXTERNAL_STORAGE" -> R.string.permission_storage
            "android.permission.ACCESS_NETWORK_STATE" -> R.string.permission_network_state
            "android.permission.CAMERA" -> R.string.permission_camera
            "android.permission.WRITE_EXTERNAL_STORAGE" -> R.string.permission_storage
            "android.permission.VIBRATE" -> R.string.permission_vibrate
            "android.permission.RECORD_AUDIO" -> R.string.permission_record_audio
            "android.permission.WAKE_LOCK" -> R.string.permission_wake_lock
            else -> {
                // Unknown permission: show the raw name after the dot
                val index = str.indexOf(".")
                // Only the first dot counts: "android.permission.FOO" gives "permission.FOO". A
                // name with no dot, or with a leading dot, comes back unchanged.
                if (index > 0) {
                    return str.substring(index + 1)
                }
                return str
            }
        }
        return ctx.getString(resId)
    }
}
