package in.bravebex.social.events;

import android.os.Bundle;

/**
 * Defaults to type -1, status STATUS_LOADING (0) and a null payload. status and payload are not
 * final, so subclasses can set them after the no-argument constructor.
 */
public class SocialBaseEvent {
    public static final int STATUS_LOADING = 0;
    public static final int STATUS_LOADED = 1;
    public static final int STATUS_FAILED = 2;

    protected final int type;
    protected int status;
    protected Bundle payload;

    public SocialBaseEvent() {
        this(-1, 0, null);
    }

    public SocialBaseEvent(final int type, final int status) {
        this(type, status, null);
    }

    public SocialBaseEvent(final int type, final int status, final Bundle payload) {
        this.type = type;
        this.payload = payload;
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public Bundle getPayload() {
        return payload;
    }

    public int getRequestType() {
        return type;
    }
}
