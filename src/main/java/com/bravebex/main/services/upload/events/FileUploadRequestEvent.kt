/*
 * Describes one file to upload, with its path, title, size and whether it is resumable. The base
 * event gets requestType before requestId, plus an empty Bundle, so no extras travel with it.
 */
package com.bravebex.main.services.upload.events

import android.os.Bundle
import `in`.bravebex.social.events.AbstractRequestEvent

class FileUploadRequestEvent : AbstractRequestEvent {
    val filePath: String
    val title: String
    val fileSize: Long
    val resumable: Boolean

    constructor(
            requestId: Int,
            requestType: Int,
            pathToFile: String,
            title: String,
            fileSize: Long,
            isResumable: Boolean) :
            super(requestType, requestId, Bundle.EMPTY) {
        this.filePath = pathToFile
        this.title = title
        this.fileSize = fileSize
        this.resumable = isResumable
    }
}
