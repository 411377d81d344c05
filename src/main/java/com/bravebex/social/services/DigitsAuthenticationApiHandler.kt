/*
 * Fills in the two parsing steps of the shared authentication flow. The profile comes from five
 * response fields, and the security context is built only from the stored session token.
 */
package com.bravebex.social.services

import de.greenrobot.event.EventBus
import `in`.bravebex.common.framework.security.ISecurityContext
import `in`.bravebex.social.model.ProfileItem
import java.util.concurrent.ExecutorService
import org.json.JSONException
import org.json.JSONObject

open class DigitsAuthenticationApiHandler(threadExecutor: ExecutorService, eventBus: EventBus) :
        AuthenticationApiHandler(threadExecutor, eventBus) {

    /**
     * Ignores the response; the !! means this must only run after authenticate has stored
     * userData.
     */
    override fun parseSecurityContext(json: String): ISecurityContext? {
        return DigitsSecurityContext(userData?.braveBexSessionToken!!)
    }

    override fun parseProfile(json: String): ProfileItem? {
        var userProfile: ProfileItem? = null
        try {
            userProfile = ProfileItem()
            val jsonObject = JSONObject(json)
            userProfile!!.setUid(jsonObject.optString("_id", null))
            userProfile.setEmail(jsonObject.optString("email", null))
            userProfile.setUsername(jsonObject.optString("username", null))
            userProfile.setFirstName(jsonObject.optString("firstName", null))
            userProfile.setLastName(jsonObject.optString("lastName", null))
        } catch (e: JSONException) {
            e.printStackTrace()
            userProfile = null
        }

        return userProfile
    }

    companion object {
        private val className = DigitsAuthenticationApiHandler.javaClass.name
    }
}
