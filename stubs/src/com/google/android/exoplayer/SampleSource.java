// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.SampleSource.
// A source of media samples; here it only tells what it knows of the media's duration.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    /**
     * The media duration in µs, or {@link TrackRenderer#UNKNOWN_TIME_US}. May block on a load, so
     * the player asks it off the main thread.
     */
    long getDurationUs() throws IOException;
}
