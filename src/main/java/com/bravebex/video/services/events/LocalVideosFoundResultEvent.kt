/*
 * Carries the videos a search found, along with the request it answers, which is held privately.
 */
package com.bravebex.video.services.events

import com.bravebex.video.services.data.LocalVideoFileData

class LocalVideosFoundResultEvent(private val request: FindLocalVideosRequestEvent,
                                  val videos: List<LocalVideoFileData>)
