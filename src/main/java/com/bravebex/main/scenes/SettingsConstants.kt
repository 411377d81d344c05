package com.bravebex.main.scenes

/**
 * Shared setting keys and default scene dimensions as compile-time constants.
 */
class SettingsConstants {
    companion object {
        const val defaultSceneZKey = "DEFAULT_SCENE_Z"
        const val adultFilterKey = "ADULT_FILTER"
        const val defaultSceneZ = 16f
        const val defaultSceneWidth = 24f
        const val defaultSceneInset = 8f
    }
}
