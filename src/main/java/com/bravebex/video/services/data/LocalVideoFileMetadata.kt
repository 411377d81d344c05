/*
 * Holds the metadata read for one video: its title, duration and thumbnail file path.
 */
package com.bravebex.video.services.data

data class LocalVideoFileMetadata(
        val title: String,
        val duration: Long,
        val thumbnailPath: String
)
