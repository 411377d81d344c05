/*
 * Carries one progress update for an upload request, tagged with a type that says which payload it
 * holds. The float constructor sets progress and progressRatio under typeFloat. The string
 * constructor sets text under typeString, and a null text keeps the empty default. The long
 * constructor sets bytes under typeLong. Payloads a constructor does not set keep their defaults.
 * For example, (request, 40, 0.4f) gives type 1. The public constructor sets only the request and
 * the type.
 */
package com.bravebex.main.services.upload.events

class FileUploadProgressChangedEvent {
    val type: Int
    private val requestEvent: FileUploadRequestEvent
    private var text: String = ""
    private var progress: Int = 0
    private var progressRatio: Float = 0.toFloat()
    private var bytes: Long = 0

    constructor(requestEvent: FileUploadRequestEvent, type: Int) {
        this.requestEvent = requestEvent
        this.type = type
    }

    internal constructor(requestEvent: FileUploadRequestEvent, progress: Int, progressRatio: Float) :
            this(requestEvent, typeFloat) {
        this.progress = progress
        this.progressRatio = progressRatio
    }

    internal constructor(requestEvent: FileUploadRequestEvent, text: String?) :
            this(requestEvent, typeString) {
        if (text != null) {
            this.text = text
        }
    }

    internal constructor(requestEvent: FileUploadRequestEvent, bytes: Long) :
            this(requestEvent, typeLong) {
        this.bytes = bytes
    }

    companion object {
        private val TYPE_NONE = 0
        val typeNone: Int
            get() = TYPE_NONE
        private var TYPE_FLOAT = 1
        val typeFloat: Int
            get() = TYPE_FLOAT
        private var TYPE_LONG = 2
        val typeLong: Int
            get() = TYPE_LONG
        private var TYPE_STRING = 3
        val typeString: Int
            get() = TYPE_STRING
    }
}
