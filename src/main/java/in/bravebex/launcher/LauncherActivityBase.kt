/*
 * Runs start-up as a stack of launch steps, each a fragment shown in one container, before handing
 * off to the main activity. Subclasses supply the stack; onCreate may push a rating step and shows
 * the top step, showNextFragment pops and shows the next, and an empty stack launches the main
 * activity with the current intent. A new intent with a MIME type restarts the flow at the
 * orientation step. Permission requests are guarded by one flag that survives recreation and is
 * cleared when the result for PERMISSIONS_REQUEST_CODE arrives.
 */
package `in`.bravebex.launcher

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback
import android.support.v7.app.AppCompatActivity

import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launcher.fragments.BrowserFragment
import `in`.bravebex.launcher.fragments.OrientationFragment
import `in`.bravebex.launcher.fragments.PermissionsFragment
import `in`.bravebex.launcher.fragments.RateAppFragment
import `in`.bravebex.launcher.fragments.SignInFragment
import `in`.bravebex.launcher.fragments.SingleAppPermissionsFragment
import `in`.bravebex.launchers.base.R

import java.util.Stack

abstract class LauncherActivityBase : AppCompatActivity(), ILauncherMethodsProvider {

    companion object {
        private val TAG = LauncherActivityBase::class.java.simpleName

        const val PERMISSIONS_REQUEST_CODE = 2128506

        /**
         * Gives one callback path on every API level: from M the platform shows the dialog, while
         * below it nothing happens unless the activity implements
         * OnRequestPermissionsResultCallback.
         */
        fun requestPermissionsCompat(activity: Activity, permissions: Array<String>, requestCode: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(permissions, requestCode)
            } else if (activity is OnRequestPermissionsResultCallback) {
                // Before runtime permissions, report the install-time grant state to the callback
                Handler(Looper.getMainLooper()).post {
                    // Posting to the main looper delivers the result after this call returns, as a
                    // real request would; grantResults[i] belongs to permissions[i].
                    val grantResults = IntArray(permissions.size)
                    val packageManager = activity.packageManager
                    val packageName = activity.packageName

                    for (i in permissions.indices) {
                        grantResults[i] = packageManager.checkPermission(permissions[i], packageName)
                    }

                    val callback = activity as? OnRequestPermissionsResultCallback
                    callback?.onRequestPermissionsResult(requestCode, permissions, grantResults)
                }
            }
        }

        /**
         * Checks against this process's pid and uid; a null permission throws instead of being
         * passed on.
         */
        fun checkPermission(context: Context, permission: String?): Int {
            if (permission == null) {
                throw IllegalArgumentException("permission is null")
            }

            return context.checkPermission(permission, Process.myPid(), Process.myUid())
        }
    }

    /**
     * True while a request is outstanding, so requestPermissions does not raise a second system
     * dialog on top of the first.
     */
    private var waitingPermissionsAnswer: Boolean = false
    /**
     * Steps run in LIFO order: the last one pushed is shown next, and each is popped once shown.
     */
    abstract fun getStepStack(): Stack<LaunchStep>

    /**
     * Launch count stored before this launch, -1 when none is stored yet.
     */
    private var executeCount = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read before writing the incremented value: the first launch reads -1 and stores 0, the
        // second reads 0 and stores 1.
        executeCount = getIntProperty("executecount", -1)
        setIntProperty("executecount", executeCount + 1)
        // From a count of 5 (the seventh launch; a rating sets it back to -1) a launch from home asks for a rating first
        if (executeCount >= 5 && intent.type == null) getStepStack().push(createRateAppStep())

        // Both flags are true only when the meta-data value is "true" in any letter case; a
        // missing tag reads as false.
        `in`.bravebex.common.utils.Constants.isStageApk = "true".equals(getMetaTag("in.bravebex.launchers.base.stage"), ignoreCase = true)
        HLog.setEnabled("true".equals(getMetaTag("in.bravebex.launchers.base.logson"), ignoreCase = true))
        // The layout goes in before showNextFragment, whose transaction replaces into
        // R.id.fragment.
        setContentView(R.layout.activity_single_frame)
        showNextFragment()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // launchMainActivity hands on this intent, with its data and type
        setIntent(intent)

        val type = intent.type

        // Only an intent with a MIME type drops the queued steps and restarts at orientation;
        // without one the flow just moves on to the next queued step or to the main activity.
        if (type != null) {
            getStepStack().let {
                it.clear()
                it.push(createOrientationStep())
            }
        }

        showNextFragment()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved so that a recreation while the system dialog is open does not issue a second
        // request.
        outState?.putBoolean("mWaitPermissionsAnswer", waitingPermissionsAnswer)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        savedInstanceState?.let { waitingPermissionsAnswer = it.getBoolean("mWaitPermissionsAnswer", false) }
        HLog.debug(TAG, "onRestoreInstanceState: $waitingPermissionsAnswer")
    }

    /**
     * Retargets the current intent at MainActivity in this package rather than building a new one;
     * finish runs only if startActivity did not throw, so a failed start leaves this activity on
     * screen.
     */
    open fun launchMainActivity() {
        try {
            intent.setClassName(packageName, "in.bravebex.launcher.MainActivity")
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            HLog.error(TAG, e.toString())
            e.printStackTrace()
        }
    }

    private fun showStep(step: LaunchStep) {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment, step.fragment)
            // Of the steps built in this class only the browser step sets isAddToBackStack, so
            // Back can pop it and return to the fragment before it.
            if (step.isAddToBackStack) addToBackStack(step.fragment.javaClass.canonicalName)
            commit()
        }
    }

    /**
     * Each call consumes one step; once the stack is empty it launches the main activity, which
     * finishes this one.
     */
    override fun showNextFragment() {
        getStepStack().let {
            if (it.isEmpty()) {
                launchMainActivity()
            } else {
                val step = it.pop()

                HLog.debug(TAG, "Calling ${(step.fragment::class.java).name} fragment")
                showStep(step)
            }
        }
    }

    override fun pushBrowserStep() {
        getStepStack().push(createBrowserStep())
    }

    /**
     * Lists manifest-requested permissions not yet granted, skipping READ_PHONE_STATE so it is
     * never requested here; a lookup failure gives an empty list, which makes requestPermissions
     * do nothing.
     */
    override fun getUngrantedPermissions(): List<String> {
        return try {
            // A package that requests no permissions gives null here, treated as an empty array.
            val requestedPermissions = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)?.requestedPermissions
                    ?: arrayOf<String>()

            ArrayList<String>().apply {
                for (permission in requestedPermissions) {

                    if (permission == Manifest.permission.READ_PHONE_STATE) continue
                    if (checkPermission(this@LauncherActivityBase, permission) != PackageManager.PERMISSION_GRANTED) {
                        add(permission)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList<String>()
        }
    }

    override fun requestPermissions() {
        // Ignored while an answer is pending; the flag is set only when something is actually
        // requested, so an app with every permission granted never blocks later calls.
        if (waitingPermissionsAnswer) return

        try {
            val permissionsToRequest = getUngrantedPermissions()
            if (permissionsToRequest.isNotEmpty()) {
                waitingPermissionsAnswer = true
                requestPermissionsCompat(this, permissionsToRequest.toTypedArray(), PERMISSIONS_REQUEST_CODE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only clears the pending flag; the grant results are not inspected and no step is
        // advanced here.
        if (requestCode == PERMISSIONS_REQUEST_CODE) waitingPermissionsAnswer = false
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Each create function builds a fresh fragment; the caller decides its place in the flow by
     * pushing it onto the step stack.
     */
    open fun createSignInStep() = LaunchStep(SignInFragment(), false)

    fun createBrowserStep() = LaunchStep(BrowserFragment(), true)

    fun createPermissionsStep(isSingleApp: Boolean): LaunchStep {
        return when (isSingleApp) {
            true -> LaunchStep(SingleAppPermissionsFragment(), false)
            else -> LaunchStep(PermissionsFragment(), false)
        }
    }

    fun createOrientationStep() = LaunchStep(OrientationFragment(), false)

    fun createRateAppStep() = LaunchStep(RateAppFragment(), false)
}
