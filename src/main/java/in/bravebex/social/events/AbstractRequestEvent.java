/*
 * Base for request events that carry a type, a caller-chosen request id and a payload bundle that
 * is never null: the short constructor supplies an empty Bundle, and a null payload is replaced by
 * a new one.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public abstract class AbstractRequestEvent {
    protected final int requestId;
    protected final Bundle payload;
    protected final int requestType;

    protected AbstractRequestEvent(final int type, final int requestId) {
        this(type, requestId, new Bundle(0));
    }

    protected AbstractRequestEvent(final int type, final int requestId, final Bundle payload) {
        this.requestType = type;
        this.requestId = requestId;

        this.payload = payload != null ? payload : new Bundle();
    }

    public int getRequestType() {
        return requestType;
    }

    public Bundle getPayload() {
        return payload;
    }

    public int getRequestId() {
        return requestId;
    }
}
