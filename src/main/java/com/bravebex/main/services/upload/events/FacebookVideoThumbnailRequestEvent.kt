/*
 * Carries a request id, a remote video description and a position for a thumbnail request.
 */
package com.bravebex.main.services.upload.events

import `in`.bravebex.youtube.service.data.RemoteVideoItemDescription

data class FacebookVideoThumbnailRequestEvent(
        val requestId: Int,
        val description: RemoteVideoItemDescription,
        val position: Int
)
