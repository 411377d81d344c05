/*
 * Turns authentication and logout request events into AuthenticatedEvent posts on the EventBus,
 * and runs each request on the executor. authenticate fetches the current user from the API with
 * the session token. It then hands the response body to the subclass's parseProfile and
 * parseSecurityContext. The final result, success or failure, is posted sticky, so later
 * subscribers still see the latest state. The loading notice is posted plainly.
 */
package com.bravebex.social.services

import android.os.Bundle
import com.bravebex.social.services.events.LogoutRequestEvent
import com.bravebex.social.services.events.UserAuthenticatedRequestEvent
import com.bravebex.social.services.data.UserAuthenticatedData
import de.greenrobot.event.EventBus
import `in`.bravebex.common.framework.security.ISecurityContext
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.social.services.AsyncThreadHandler
import `in`.bravebex.social.services.network.ApiRequestBuilder
import java.util.concurrent.ExecutorService
import org.json.JSONException

abstract class AuthenticationApiHandler protected constructor(threadExecutor: ExecutorService, private val eventBus: EventBus) : AsyncThreadHandler(threadExecutor) {
    /**
     * Sent as the fields query parameter to limit which user attributes the response holds.
     */
    private var fields: String = "_id,email,username,firstName,lastName,provider"
    var userData: UserAuthenticatedData? = null
 private set

    override fun isSticky(): Boolean {
        return false
    }

    fun onEvent(event: UserAuthenticatedRequestEvent) {
        execute(Runnable { this.authenticate(event.data) })
    }

    fun onEvent(event: LogoutRequestEvent) {
        execute(Runnable { this.postLogout() })
    }

    fun authenticate(data: UserAuthenticatedData) {
        // Stored before the request because subclasses read the session token from userData while
        // parsing the security context.
        this.userData = data
        val bundle = buildBundle(data)
        eventBus.post(AuthenticatedEvent(AuthenticatedEvent.STATUS_LOADING))
        val builder = ApiRequestBuilder.create(SocialConstants.getBaseUrl())
                .addPathSegment("users")
                .addPathSegment("me")
                .setJsonContentType()
                .setAccessToken(data.braveBexSessionToken)
                .putQueryParam("fields", fields)
        var userProfile: ProfileItem? = null
        var securityContext: ISecurityContext? = null
        try {
            val dataResult = builder.execute()
            if (dataResult != null) {
                if (dataResult.body != null) {
                    userProfile = this.parseProfile(dataResult.body)
                    userProfile?.setOwnProfile(true)
                    securityContext = this.parseSecurityContext(dataResult.body)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            HLog.error(TAG, ex.toString())
        }
        // status 1 when the profile was parsed, 2 otherwise
        eventBus.postSticky(AuthenticatedEvent(if (userProfile != null) AuthenticatedEvent.STATUS_LOADED else AuthenticatedEvent.STATUS_FAILED, bundle, userProfile, securityContext))
    }

    @Throws(JSONException::class)
    abstract fun parseSecurityContext(result: String): ISecurityContext?

    abstract fun parseProfile(result: String): ProfileItem?

    private fun buildBundle(data: UserAuthenticatedData): Bundle {
        val bundle = Bundle()
        bundle.putString("token", data.braveBexSessionToken)
        // Fixed to me, matching the users/me path used for the request.
        bundle.putString("userId", "me")
        return bundle
    }

    private fun postLogout() {
        // Logout sends no request; it only replaces the sticky state with a failed status.
        eventBus.postSticky(AuthenticatedEvent(AuthenticatedEvent.STATUS_FAILED))
    }

    companion object {
        private val TAG = AuthenticationApiHandler::class.java.simpleName
    }
}
