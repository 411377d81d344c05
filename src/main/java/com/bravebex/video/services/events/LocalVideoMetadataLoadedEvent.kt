/*
 * Carries the metadata result, keyed by the media path of the request it answers.
 */
package com.bravebex.video.services.events

import com.bravebex.video.services.data.LocalVideoFileMetadata

class LocalVideoMetadataLoadedEvent(val pathToMedia: String,
                                    val metadata: LocalVideoFileMetadata)
