/*
 * Requests metadata for one file; the handler reads mediaPath, width and height, and ignores
 * requestType.
 */
package com.bravebex.video.services.events

class GetVideoMetadataRequestEvent(private val requestType: Int,
                                   val mediaPath: String,
                                   val width: Int = 512,
                                   val height: Int = 384)
