// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.upstream.BandwidthMeter.
// Used only as a type: this stand-in transfers no media, so there is nothing to measure.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter {
}
