/*
 * Offers two buttons driven by touch events, and each acts only on ACTION_UP. Proceed calls
 * presenter.load. Install opens the store page for Constants.shellPackage and then finishes the
 * activity. Both listeners return true for every event, so each consumes its whole gesture and no
 * click handling runs.
 */
package `in`.bravebex.launcher.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launcher.Constants
import `in`.bravebex.launchers.base.R

class InstallShellFragment : LauncherFragment() {

    override val layoutId: Int
        get() = R.layout.fragment_install_shell

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.proceed_button)!!.setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                try {
                    presenter.load()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    HLog.error(TAG, ex.toString())
                }
            }
            true
        }
        view.findViewById<View>(R.id.install_button)!!.setOnTouchListener { view, event ->
            if (event.actionMasked != MotionEvent.ACTION_UP) return@setOnTouchListener true
            try {
                // Tries the store app's market scheme first; when no app handles it,
                // ActivityNotFoundException leads to the web store URL instead.
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + Constants.shellPackage)))
            } catch (ex: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + Constants.shellPackage)))
            }
            try {
                // The activity is closed after the store opens; if the fragment is detached,
                // activity!! throws and the error is logged.
                activity!!.finish()
            } catch (ex: Exception) {
                ex.printStackTrace()
                HLog.error(TAG, ex.toString())
            }
            true
        }
    }

    companion object {
        private val TAG = InstallShellFragment::class.java.simpleName
    }
}
