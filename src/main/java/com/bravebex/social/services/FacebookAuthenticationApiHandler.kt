/*
 * Extends the Digits handler for responses whose provider object carries a facebookToken. Those
 * yield a Facebook security context that holds the session token, the Facebook token, its scopes
 * and the provider id. Other responses fall back to the Digits context. Profile parsing reads the
 * same five fields as the Digits handler.
 */
package com.bravebex.social.services

import android.text.TextUtils
import de.greenrobot.event.EventBus
import `in`.bravebex.common.framework.security.ISecurityContext
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.social.model.FacebookToken
import `in`.bravebex.social.model.ProfileItem
import java.util.concurrent.ExecutorService
import org.json.JSONException
import org.json.JSONObject

class FacebookAuthenticationApiHandler(threadExecutor: ExecutorService, eventBus: EventBus) :
        DigitsAuthenticationApiHandler(threadExecutor, eventBus) {

    @Throws(JSONException::class)
    override fun parseSecurityContext(json: String): ISecurityContext? {
        val jsonObject = JSONObject(json)
        // A phone sign-in's answer has no Facebook token and keeps the Digits context.
        if (jsonObject.optJSONObject("provider")?.has("facebookToken") != true) {
            return super.parseSecurityContext(json)
        }
        val token = parseFacebookToken(
                jsonObject.getJSONObject("provider").getJSONObject("facebookToken"))
        // getString throws JSONException if the provider has no id. authenticate catches it and
        // posts the loaded profile without a security context.
        val facebookProfileId = jsonObject.getJSONObject("provider").getString("id")
        return FacebookSecurityContext(userData?.braveBexSessionToken!!,
                token?.getToken()!!,
                token?.getScopes()!!,
                facebookProfileId)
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

    /**
     * Returns null when the object is missing, lacks value, or has an empty value; otherwise it
     * collects the scopes.
     */
    private fun parseFacebookToken(json: JSONObject?): FacebookToken? {
        if (json != null && json.has("value")) {
            val token = json.optString("value")
            if (TextUtils.isEmpty(token)) {
                return null
            }
            // A missing or non-array scopes field gives an empty scope list rather than null.
            val scopes = json.optJSONArray("scopes")
            // A set drops duplicate scopes and keeps no order, so scopes [email, email,
            // public_profile] give two entries.
            val result = HashSet<String>()
            if (scopes != null) {
                for (i in 0..scopes.length() - 1) {
                    try {
                        result.add(scopes.getString(i))
                    } catch (e: JSONException) {
                        HLog.error(className, e)
                    }

                }
            }
            return FacebookToken(token, result.toTypedArray())
        }

        return null
    }

    companion object {
        val className = FacebookAuthenticationApiHandler.javaClass.name
    }
}
