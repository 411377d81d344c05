/*
 * Social event with a type and status, plus an optional token set after construction.
 */
package `in`.bravebex.events

import `in`.bravebex.social.events.SocialBaseEvent

class DigitsAccessTokenEvent(type: Int, status: Int) : SocialBaseEvent(type, status) {
    var token: String? = null
}
