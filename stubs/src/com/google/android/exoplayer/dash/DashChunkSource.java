// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.dash.DashChunkSource.
// Loads no segments; it knows the duration its manifest gives.
package com.google.android.exoplayer.dash;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.upstream.DataSource;

public class DashChunkSource {

    private final MediaPresentationDescription manifest;

    public DashChunkSource(MediaPresentationDescription manifest, int adaptationSetType, DataSource dataSource) {
        this.manifest = manifest;
    }

    /** In µs, or TrackRenderer.UNKNOWN_TIME_US. */
    public long getDurationUs() {
        return manifest.duration < 0 ? TrackRenderer.UNKNOWN_TIME_US : manifest.duration * 1000;
    }
}
