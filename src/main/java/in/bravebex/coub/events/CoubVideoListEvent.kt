/*
 * Reports a list request's status as one of the three constants, with the request bundle and, when
 * the caller supplies one, the list of items.
 */
package `in`.bravebex.coub.events

import android.os.Bundle

import `in`.bravebex.coub.service.data.CoubItemDescription

class CoubVideoListEvent {
    companion object {
        const val STATUS_LOADING = 0
        const val STATUS_LOADED = 1
        const val STATUS_FAILED = 2
    }

    /**
     * Reads requestId from the bundle and falls back to -1 when the bundle or the key is missing.
     */
    val requestId: Int get() = bundle?.getInt("requestId", -1) ?: -1
    val status: Int
    val bundle: Bundle?
    val list: List<CoubItemDescription>?

    constructor(status: Int, bundle: Bundle) {
        this.status = status
        this.bundle = bundle
        this.list = null
    }

    constructor(status: Int, bundle: Bundle, list: List<CoubItemDescription>?) {
        this.status = status
        this.bundle = bundle
        this.list = list
    }
}
