/*
 * Variant launcher whose finished step flow forwards the current intent to DayDreamMainActivity
 * rather than MainActivity; a failed start is only logged.
 */
package `in`.bravebex.launcher

import `in`.bravebex.common.utils.HLog

class DayDreamLauncherActivity : ShellLauncherActivity() {
    override fun launchMainActivity() {
        try {
            intent.setClassName(packageName, "in.bravebex.launcher.DayDreamMainActivity")
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            HLog.error("DayDreamLauncherActivity", e.toString())
            e.printStackTrace()
        }
    }
}
