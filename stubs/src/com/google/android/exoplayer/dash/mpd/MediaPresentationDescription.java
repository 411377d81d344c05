// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.dash.mpd.MediaPresentationDescription.
// A parsed DASH manifest (MPD); this stand-in keeps only what it tells of the duration.
package com.google.android.exoplayer.dash.mpd;

public class MediaPresentationDescription {

    /** In ms, or -1 when the MPD gives none (a live presentation). */
    public final long duration;

    MediaPresentationDescription(long duration) {
        this.duration = duration;
    }
}
