/*
 * Event describing a remote video status change, with an action code, optional extras and an
 * optional list of video items.
 */
package in.bravebex.youtube.events;

import android.os.Bundle;

import in.bravebex.youtube.service.data.VideoItem;

import java.util.List;

public class RemoteVideoStatusChangedEvent {
    protected final int action;
    protected final Bundle extras;
    protected final List<VideoItem> videos;

    /**
     * With this form videos stays null, so getVideos callers have to handle null.
     */
    public RemoteVideoStatusChangedEvent(final int action, Bundle extras) {
        this.action = action;
        this.extras = extras;
        this.videos = null;
    }

    public RemoteVideoStatusChangedEvent(final int action, Bundle extras, final List<VideoItem> videos) {
        this.action = action;
        this.extras = extras;
        this.videos = videos;
    }

    public int getAction() {
        return action;
    }

    public List<VideoItem> getVideos() {
        return videos;
    }

    /**
     * Gives -1 when extras is null or has no requestId, so a stored -1 cannot be told apart from a
     * missing id.
     */
    public int getRequestId() {
        return extras != null ? extras.getInt("requestId", -1) : -1;
    }
}
