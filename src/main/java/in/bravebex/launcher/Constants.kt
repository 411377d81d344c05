/*
 * Compile-time keys, the shell package name and a default scene depth shared across the launcher.
 */
package `in`.bravebex.launcher

interface Constants {
    companion object {
        const val shellPackage: String = "in.bravebex.shell"
        const val defaultSceneZKey: String = "DEFAULT_SCENE_Z"
        const val defaultSceneDepth: Float = 8f
        const val adultFilterKey: String = "ADULT_FILTER"
    }
}
