/*
 * Requests a local video search; the search handler reads none of these fields and only echoes the
 * request back.
 */
package com.bravebex.video.services.events

class FindLocalVideosRequestEvent(private val requestType: Int,
                                  private val maxWidth: Int = 512,
                                  private val maxHeight: Int = 384)
