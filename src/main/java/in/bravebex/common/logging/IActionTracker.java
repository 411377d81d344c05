package in.bravebex.common.logging;

import android.os.Bundle;

/**
 * Receives the analytics events of scenes: an event name with its parameters.
 */
public interface IActionTracker {
    void trackEvent(String eventName, Bundle params);
}
