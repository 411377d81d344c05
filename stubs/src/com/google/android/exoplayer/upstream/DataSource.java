// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.upstream.DataSource.
// A source of media bytes, used here only as a type: this stand-in reads no media bytes.
package com.google.android.exoplayer.upstream;

public interface DataSource {
}
