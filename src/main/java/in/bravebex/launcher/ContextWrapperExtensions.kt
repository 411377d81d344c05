/*
 * Reads and writes int settings in a private preferences file named after the package plus
 * "_preference", and reads string meta-data from the app's manifest. No failure is thrown to the
 * caller: int reads fall back to the given default and meta-data reads to an empty string, with
 * the error logged or printed.
 */
package `in`.bravebex.launcher

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager

import `in`.bravebex.common.utils.HLog

fun ContextWrapper.getIntProperty(tag: String, defaultValue: Int): Int {
    var value = defaultValue
    try {
        val prefs = getSharedPreferences(packageName + "_preference", Context.MODE_PRIVATE)
        // The default also comes back when the key has never been written.
        value = prefs.getInt(tag, value)

        HLog.debug(javaClass.simpleName, "getProperty: $value  $tag")
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return value
}

fun ContextWrapper.setIntProperty(tag: String, value: Int) {
    try {
        val prefs = getSharedPreferences(packageName + "_preference", Context.MODE_PRIVATE)
        // apply updates memory at once and disk later, so an immediate getIntProperty already sees
        // the new value.
        prefs.edit().putInt(tag, value).apply()

        HLog.debug(javaClass.simpleName, "setProperty: $value  $tag")
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun ContextWrapper.getMetaTag(tag: String): String {
    var value: String?
    try {
        // A missing meta-data bundle ends in the NullPointerException branch below
        value = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.getString(tag) ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        value = ""
        HLog.error(javaClass.simpleName, "Failed to load meta-data, NameNotFound: " + e.message)
    } catch (e: NullPointerException) {
        value = ""
        HLog.error(javaClass.simpleName, "Failed to load meta-data, NullPointer: " + e.message)
    }

    HLog.debug(javaClass.simpleName, "checkMetaTag: $tag value: $value")

    return value ?: ""
}
