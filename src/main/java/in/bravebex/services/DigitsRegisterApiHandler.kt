/*
 * Carries out register and sign-in requests against the Digits endpoints and reports each outcome
 * on an event bus. onEvent routes a DigitsRequestEvent by its requestType to requestRegister or
 * requestAuth, and each of these runs its body through the inherited execute. Both post a
 * DigitsAccessTokenEvent tagged with the caller's requestId: status 0 before the call, 1 with the
 * parsed session token on HTTP 200, and 2 on any other code or exception. Only the auth path posts
 * status 3, for HTTP 403.
 */
package `in`.bravebex.services

import android.os.Bundle
import de.greenrobot.event.EventBus
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.events.DigitsAccessTokenEvent
import `in`.bravebex.events.DigitsRequestEvent
import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.services.AuthorizedApiBaseHandler
import `in`.bravebex.social.services.network.ApiRequestBuilder
import org.json.JSONObject
import java.util.concurrent.ExecutorService

class DigitsRegisterApiHandler : AuthorizedApiBaseHandler {
    /**
     * Uses the default bus unless the two-argument constructor supplies another.
     */
    private var eventBus: EventBus = EventBus.getDefault()

    constructor(threadExecutor: ExecutorService) : super(threadExecutor)

    constructor(threadExecutor: ExecutorService, eventBus: EventBus) : super(threadExecutor) {
        this.eventBus = eventBus
    }

    /**
     * Request kinds other than enter-name and sign-in are ignored.
     */
    fun onEvent(event: DigitsRequestEvent) {
        val kind = event.requestType
        if (kind == DigitsRequestEvent.enterNameKind) {
            requestRegister(event.requestId, event.token, event.name)
        } else if (kind == DigitsRequestEvent.signInKind) {
            requestAuth(event.requestId, event.token)
        }
    }

    fun requestRegister(requestId: Int, credentials: String?, username: String?) = execute {
        HLog.debug(tag, "register")
        try {
            // Posted before the network call, so subscribers see status 0 even when the request
            // later fails.
            eventBus.post(DigitsAccessTokenEvent(requestId, 0))

            val extras = Bundle()
            extras.putString("username", username)
            extras.putString("credentials", credentials)

            // Sends a POST to base URL plus register/digits, with the username and credentials
            // bundle as the body.
            val result = ApiRequestBuilder.createJson(SocialConstants.getBaseUrl())
                .addPathSegment("register")
                .addPathSegment("digits")
                .setBodyFromBundle(extras)
                .setMethod("POST")
                .execute()

            when (result.code) {
                200 -> {
                    val event = DigitsAccessTokenEvent(requestId, 1)
                    // If the body is not valid JSON or lacks the key, the resulting exception
                    // skips this post, and only status 2 is sent from the catch.
                    event.token = parseSessionToken(result.body)
                    eventBus.post(event)
                }

                else -> {
                    eventBus.post(DigitsAccessTokenEvent(requestId, 2))
                }
            }
        } catch (ex: Exception) {
            // Any failure, whether network, builder or parsing, ends with status 2 for this
            // requestId.
            HLog.warn(tag, "Error in digits register: ${ex.message}")
            eventBus.post(DigitsAccessTokenEvent(requestId, 2))
        }
    }

    fun requestAuth(requestId: Int, credentials: String?) = execute {
        HLog.debug(tag, "auth")
        try {
            eventBus.post(DigitsAccessTokenEvent(requestId, 0))

            val extras = Bundle()
            extras.putString("credentials", credentials)

            val result = ApiRequestBuilder.createJson(SocialConstants.getBaseUrl())
                .addPathSegment("auth")
                .addPathSegment("digits")
                .setBodyFromBundle(extras)
                .setMethod("POST")
                .execute()

            when (result.code) {
                200 -> {
                    val event = DigitsAccessTokenEvent(requestId, 1)
                    event.token = parseSessionToken(result.body)
                    eventBus.post(event)
                }

                // A 403 here posts 3, whereas the register path treats 403 like any other non-200
                // code.
                403 -> eventBus.post(DigitsAccessTokenEvent(requestId,
                        3))

                else -> eventBus.post(DigitsAccessTokenEvent(requestId,
                        2))
            }
        } catch (ex: Exception) {
            HLog.warn(tag, "Error in digits auth: ${ex.message}")
            eventBus.post(DigitsAccessTokenEvent(requestId, 2))
        }
    }

    /**
     * Reads the session_token field from a JSON body, so {"session_token":"abc"} yields "abc".
     * JSONObject throws on malformed input, and getString throws when the key is missing.
     */
    private fun parseSessionToken(data: String): String {
        var token: String
        var json = JSONObject(data)
        token = json.getString("session_token")
        return token
    }

    companion object {
        private val tag = DigitsRegisterApiHandler::class.java.simpleName
    }
}
