// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.TimeRange.
// Used only as a listener parameter type.
package com.google.android.exoplayer;

public interface TimeRange {
}
