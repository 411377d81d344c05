/*
 * Persists the Digits OAuth token and secret in a private SharedPreferences file named after this
 * class, and turns them back into a signed OAuth echo header. The setters write through apply, and
 * the header builder reads both values back, so setToken and setSecret must have run first for the
 * header to carry real credentials.
 */
package `in`.bravebex

import android.content.Context
import android.content.SharedPreferences

import com.digits.sdk.android.DigitsOAuthSigning
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterCore

class DigitsPreferences {
    companion object {
        private val className = DigitsPreferences::class.java.name
        private var tokenKey = "token"
        private var secretKey = "secret"

        fun getToken(context: Context): String? {
            return getPreferences(context).getString(tokenKey, null)
        }

        fun setToken(context: Context, token: String?) {
            // apply updates the in-memory values at once and writes to disk in the background; a
            // null token removes the key instead of storing a value.
            getPreferences(context).edit().putString(tokenKey, token).apply()
        }

        fun getSecret(context: Context): String? {
            return getPreferences(context).getString(secretKey, null)
        }

        fun setSecret(context: Context, secret: String?) {
            getPreferences(context).edit().putString(secretKey, secret).apply()
        }

        // Signs the stored Digits token and secret into an OAuth echo header for credential verification
        fun getEchoAuthorizationHeader(context: Context): String? {
            val twitterAuthToken = TwitterAuthToken(getToken(context), getSecret(context))
            val config = TwitterCore.getInstance().authConfig
            val oauth = DigitsOAuthSigning(config, twitterAuthToken)
            // Returns null when the signing result has no entry under this header name.
            return oauth.getOAuthEchoHeadersForVerifyCredentials()[
                    "X-Verify-Credentials-Authorization"]
        }

        private fun getPreferences(context: Context): SharedPreferences {
            // Every accessor opens this same file name, so all of them share one store.
            return context.getSharedPreferences(className, Context.MODE_PRIVATE)
        }
    }
}
