/*
 * Holds the same three values as the thumbnail request event: requestId, description and position.
 */
package com.bravebex.main.services.upload.events

import `in`.bravebex.youtube.service.data.RemoteVideoItemDescription

data class FacebookVideoThumbnailResponseEvent(
        val requestId: Int,
        val description: RemoteVideoItemDescription,
        val position: Int
)
