package `in`.bravebex.launcher

/**
 * MainActivity under its own manifest entry, the one DayDreamLauncherActivity starts for Daydream
 * headsets.
 */
class DayDreamMainActivity : MainActivity()
