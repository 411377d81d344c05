package `in`.bravebex.launcher.fragments

import `in`.bravebex.launcher.ILauncherMethodsProvider

/**
 * A step of the launch flow. Its presenter drives the hosting launcher activity.
 */
abstract class LauncherFragment : BaseFragment() {

    protected val presenter = Presenter()

    inner class Presenter {
        /**
         * Throws while the fragment is not attached to a launcher activity.
         */
        private val provider: ILauncherMethodsProvider
            get() = activity as ILauncherMethodsProvider

        /**
         * The manifest permissions this process is not granted yet.
         */
        val permissions: List<String>
            get() = provider.getUngrantedPermissions()

        /**
         * Shows the next step; after the last one the main activity starts.
         */
        fun load() = provider.showNextFragment()

        /**
         * Puts the host's sign-in step on top; the next load() shows it.
         */
        fun signIn() = provider.pushBrowserStep()

        fun request() = provider.requestPermissions()
    }
}
