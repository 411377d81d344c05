package `in`.bravebex.launcher

import android.support.v4.app.Fragment

/**
 * One step of the launch flow: the fragment to show, and whether Back may return to it.
 */
class LaunchStep(val fragment: Fragment, val isAddToBackStack: Boolean)
