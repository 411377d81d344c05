/*
 * Keeps one nullable access token in a private preferences file named after this class's qualified
 * name, under the key tokenKey.
 */
package `in`.bravebex.launcher

import android.content.Context
import android.content.SharedPreferences

class AccessTokenPreference {
    companion object {
        val className: String = AccessTokenPreference::class.java.name
        var tokenKey: String = "accessToken"
            private set

        private fun getPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(className, Context.MODE_PRIVATE)
        }

        fun getAccessToken(context: Context): String? {
            return getPreferences(context).getString(tokenKey, null)
        }

        fun setAccessToken(context: Context, token: String?) {
            // apply saves asynchronously; a null token removes the key, so later reads return
            // null.
            getPreferences(context).edit().putString(tokenKey, token).apply()
        }
    }
}
