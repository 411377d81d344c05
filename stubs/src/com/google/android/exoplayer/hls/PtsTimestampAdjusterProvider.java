// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider.
// Only its constructor is called; this stand-in reads no timestamps.
package com.google.android.exoplayer.hls;

public final class PtsTimestampAdjusterProvider {
}
