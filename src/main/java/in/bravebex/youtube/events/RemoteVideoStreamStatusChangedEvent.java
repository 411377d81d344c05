package in.bravebex.youtube.events;

import android.os.Bundle;

public class RemoteVideoStreamStatusChangedEvent {
    protected final int action;
    protected final Bundle extras;
    protected final String url;
    protected final String title;

    /**
     * With this constructor url and title are both null.
     */
    public RemoteVideoStreamStatusChangedEvent(final int action, Bundle extras) {
        this.action = action;
        this.extras = extras;
        this.url = null;
        this.title = null;
    }

    public RemoteVideoStreamStatusChangedEvent(final int action, Bundle extras, final String url, final String title) {
        this.action = action;
        this.extras = extras;
        this.url = url;
        this.title = title;
    }

    public int getAction() {
        return action;
    }

    public int getRequestId() {
        return extras != null ? extras.getInt("requestId", -1) : -1;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Reads the "index" extra, or -1 when extras is null or the key is absent. A stored -1 looks
     * the same as a missing one.
     */
    public int getIndex() {
        return extras != null ? extras.getInt("index", -1) : -1;
    }
}
