/*
 * Event reporting a stream status change, with an action code and extras, and optionally a video
 * URL and an audio URL. The request id and the index are both read from the same extras.
 */
package in.bravebex.youtube.events;

import android.os.Bundle;

public class RemoteVideoStreamStatusChangedEvent {
    protected final int action;
    protected final Bundle extras;
    protected final String videoUrl;
    protected final String audioUrl;

    /**
     * With this constructor videoUrl and audioUrl are both null.
     */
    public RemoteVideoStreamStatusChangedEvent(final int action, Bundle extras) {
        this.action = action;
        this.extras = extras;
        this.videoUrl = null;
        this.audioUrl = null;
    }

    /**
     * Both URLs are stored as passed, with no check that either is non-null.
     */
    public RemoteVideoStreamStatusChangedEvent(final int action, Bundle extras, final String videoUrl, final String audioUrl) {
        this.action = action;
        this.extras = extras;
        this.videoUrl = videoUrl;
        this.audioUrl = audioUrl;
    }

    public int getAction() {
        return action;
    }

    /**
     * Gives -1 when extras is null or the requestId key is absent.
     */
    public int getRequestId() {
        return extras != null ? extras.getInt("requestId", -1) : -1;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    /**
     * The index follows the same rule and gives -1 when extras is null or has no index, so -1 also
     * covers a missing value.
     */
    public int getIndex() {
        return extras != null ? extras.getInt("index", -1) : -1;
    }
}
