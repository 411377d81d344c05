/*
 * Launch-flow operations that LauncherActivityBase implements for advancing steps and handling
 * permissions.
 */
package `in`.bravebex.launcher

interface ILauncherMethodsProvider {

    fun showNextFragment()

    fun requestPermissions()

    fun pushBrowserStep()

    fun getUngrantedPermissions(): List<String>
}
