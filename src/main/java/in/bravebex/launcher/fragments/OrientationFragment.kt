/*
 * Shows a startup screen with a skip control and two forum links, and moves on through
 * presenter.load whenever the device is not in portrait. The orientation is checked on every
 * onResume and on each configuration change delivered to the fragment, so the screen proceeds
 * without a tap when it is resumed or rotated outside portrait. Each action catches and logs its
 * exceptions instead of passing them on.
 */
package `in`.bravebex.launcher.fragments

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launchers.base.R

class OrientationFragment : LauncherFragment() {

    override val layoutId: Int
        get() = R.layout.fragment_orientation

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each lookup allows null, so a layout without any of these controls just leaves it
        // unbound.
        val skip = view.findViewById<View>(R.id.startup_skip)
        skip?.setOnClickListener(View.OnClickListener {
            proceed()
        })
        // Both forum views open the same page.
        view.findViewById<View>(R.id.startup_forum)?.setOnClickListener(View.OnClickListener {
            openForum()
        })
        view.findViewById<View>(R.id.startup_forum_btn)?.setOnClickListener(View.OnClickListener {
            openForum()
        })
    }

    private fun proceed() {
        try {
            presenter.load()
        } catch (ex: Exception) {
            ex.printStackTrace()
            HLog.error(TAG, ex.toString())
        }
    }

    private fun openForum() {
        try {
            val forumIntent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://forum.example/"))
            // If no app can handle the URL, startActivity throws ActivityNotFoundException, which
            // is caught below and logged.
            startActivity(forumIntent)
        } catch (ex: Exception) {
            ex.printStackTrace()
            HLog.error(TAG, ex.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        checkOrientation()
    }

    /**
     * Any value other than portrait, including ORIENTATION_UNDEFINED, proceeds; onResume and a
     * configuration change can each trigger proceed, so load may run more than once.
     */
    private fun checkOrientation() {
        try {
            if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                proceed()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            HLog.error(TAG, ex.toString())
        }
    }

    /**
     * Runs only when the activity handles the configuration change itself; otherwise the activity
     * is recreated and the check happens again in onResume.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        checkOrientation()
    }

    companion object {
        private val TAG = OrientationFragment::class.java.simpleName
    }
}
