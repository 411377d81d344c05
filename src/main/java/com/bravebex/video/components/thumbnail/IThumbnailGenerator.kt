/*
 * Contract for writing a media file's thumbnail image, reporting success.
 */
package com.bravebex.video.components.thumbnail

import java.io.File

interface IThumbnailGenerator {
    fun tryGenerateImage(pathToMedia: File, imageFileName: String, width: Int, height: Int): Boolean
}
