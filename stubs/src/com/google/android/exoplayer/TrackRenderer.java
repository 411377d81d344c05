// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.TrackRenderer.
// Renders nothing; it holds the sample sources it reads and answers their duration.
package com.google.android.exoplayer;

import java.io.IOException;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    public static final long UNKNOWN_TIME_US = -1;

    private final SampleSource[] sources;

    protected TrackRenderer(SampleSource... sources) {
        this.sources = sources;
    }

    /** The longest duration its sources know, or UNKNOWN_TIME_US. */
    long getDurationUs() throws IOException {
        long durationUs = UNKNOWN_TIME_US;
        for (SampleSource source : sources) {
            durationUs = Math.max(durationUs, source.getDurationUs());
        }
        return durationUs;
    }

    /** A renderer takes only the messages its class names; any other is a caller's mistake. */
    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        throw new ExoPlaybackException(getClass().getSimpleName() + " takes no message " + messageType);
    }
}
