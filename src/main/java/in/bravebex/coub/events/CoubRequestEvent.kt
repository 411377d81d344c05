/*
 * Request event whose kind is one of the three constants; a null bundle becomes an empty one, so
 * requestId then reads -1.
 */
package `in`.bravebex.coub.events

import android.os.Bundle

class CoubRequestEvent(val requestKind: Int, b: Bundle?) {
    val bundle = b ?: Bundle()
    companion object {
        const val HOTTEST_VIDEO = 0
        const val SEARCH_VIDEO = 1
        const val SEARCH_CHANNEL = 2
    }
    val requestId: Int get() = bundle.getInt("requestId", -1)
}
