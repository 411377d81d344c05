// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.metadata.MetadataParser.
// The parser type a MetadataTrackRenderer is given; this stand-in reads no samples to parse.
package com.google.android.exoplayer.metadata;

public interface MetadataParser<T> {
}
