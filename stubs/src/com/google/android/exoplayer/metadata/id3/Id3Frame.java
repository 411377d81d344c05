// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.metadata.id3.Id3Frame.
// Used only as a listener parameter type (one ID3 frame); this stand-in reads no frames.
package com.google.android.exoplayer.metadata.id3;

public abstract class Id3Frame {
}
