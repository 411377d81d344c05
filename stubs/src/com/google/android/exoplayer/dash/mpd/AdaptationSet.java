// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.dash.mpd.AdaptationSet.
// Only its type constants are used, to tell a chunk source which kind of stream to read.
package com.google.android.exoplayer.dash.mpd;

public final class AdaptationSet {

    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
}
