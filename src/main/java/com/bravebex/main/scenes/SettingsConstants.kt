package com.bravebex.main.scenes

/**
 * Shared setting keys and the range of the scene distance as compile-time constants.
 */
class SettingsConstants {
    companion object {
        const val sceneDistanceKey = "DEFAULT_SCENE_Z"
        const val adultFilterKey = "ADULT_FILTER"
        const val minDistance = 16f
        const val maxDistance = 24f
        const val distanceShift = 8f
    }
}
