// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.hls.HlsPlaylist.
// A parsed HLS playlist; a media playlist knows its duration once it is complete (#EXT-X-ENDLIST).
package com.google.android.exoplayer.hls;

public class HlsPlaylist {

    public final String baseUri;
    /** Sum of the segment durations in µs, or TrackRenderer.UNKNOWN_TIME_US (live, or a master playlist). */
    public final long durationUs;

    HlsPlaylist(String baseUri, long durationUs) {
        this.baseUri = baseUri;
        this.durationUs = durationUs;
    }
}
