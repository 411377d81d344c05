package `in`.bravebex.launcher

import android.os.Bundle
import android.util.Log
import `in`.bravebex.common.logging.IActionTracker

/**
 * Sends events nowhere: it only writes them to the Android log.
 */
class FakeTrackerImplementation : IActionTracker {
    override fun trackEvent(eventName: String, params: Bundle?) {
        Log.d(TAG, "$eventName $params")
    }

    companion object {
        private val TAG = FakeTrackerImplementation::class.java.simpleName
    }
}
