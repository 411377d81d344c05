package `in`.bravebex.launcher

import android.os.Bundle
import `in`.bravebex.common.logging.IActionTracker
import `in`.bravebex.common.utils.HLog

/**
 * Sends events nowhere: it only writes them to the log.
 */
class FakeTrackerImplementation : IActionTracker {
    override fun trackEvent(eventName: String, params: Bundle?) {
        HLog.debug(TAG, "$eventName $params")
    }

    companion object {
        private val TAG = FakeTrackerImplementation::class.java.simpleName
    }
}
