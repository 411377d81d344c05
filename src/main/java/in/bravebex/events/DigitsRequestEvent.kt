/*
 * Request event whose kind is enterNameKind or signInKind; callers fill in token and name after
 * construction and before posting.
 */
package `in`.bravebex.events

import `in`.bravebex.social.events.AbstractRequestEvent

class DigitsRequestEvent(requestType: Int, requestId: Int) : AbstractRequestEvent(requestType, requestId) {
    var token: String? = null
    var name: String? = null

    companion object {
        val enterNameKind = 0
        var signInKind = 1
            private set
    }
}
