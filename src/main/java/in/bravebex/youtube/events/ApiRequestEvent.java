/*
 * Immutable event carrying a request type, a Bundle of extras and integer flags.
 */
package in.bravebex.youtube.events;

import android.os.Bundle;

public class ApiRequestEvent {
    public final int requestType;
    public final Bundle extras;
    public final int flags;

    public ApiRequestEvent(final int requestType, final Bundle extras, final int flags) {
        this.requestType = requestType;
        // A null Bundle becomes an empty one, so extras is never null.
        this.extras = extras != null ? extras : new Bundle();
        this.flags = flags;
    }

    /**
     * The two-argument form uses flags 0.
     */
    public ApiRequestEvent(final int requestType, final Bundle extras) {
        this(requestType, extras, 0);
    }
}
