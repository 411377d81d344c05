/*
 * Event describing a change to a remote video list, with an action code, optional extras, an
 * optional list of video descriptions and flags.
 */
package in.bravebex.youtube.events;

import android.os.Bundle;

import in.bravebex.youtube.service.data.RemoteVideoItemDescription;

import java.util.List;

public class RemoteVideoListStateChangedEvent {
    protected final int action;
    protected final Bundle extras;
    protected final List<RemoteVideoItemDescription> videos;
    protected final int flags;

    /**
     * Action-only form: videos stays null and flags is 0, so getVideos callers have to handle
     * null.
     */
    public RemoteVideoListStateChangedEvent(final int action, Bundle extras) {
        this.action = action;
        this.extras = extras;
        this.videos = null;
        this.flags = 0;
    }

    /**
     * The extras and the list are stored as passed, with no copying or null check.
     */
    public RemoteVideoListStateChangedEvent(final int action, Bundle extras, final List<RemoteVideoItemDescription> videos, final int flags) {
        this.action = action;
        this.extras = extras;
        this.videos = videos;
        this.flags = flags;
    }

    public int getAction() {
        return action;
    }

    public List<RemoteVideoItemDescription> getVideos() {
        return videos;
    }

    /**
     * Reads requestId from extras and gives -1 when extras is null or the key is absent.
     */
    public int getRequestId() {
        return extras != null ? extras.getInt("requestId", -1) : -1;
    }
}
