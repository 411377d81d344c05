/*
 * Describes one found video: its absolute path, its folder and optional metadata, which defaults
 * to null.
 */
package com.bravebex.video.services.data

data class LocalVideoFileData(
        val path: String,
        val folder: String,
        val metadata: LocalVideoFileMetadata? = null
)
