// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.chunk.Format.
// Used only as a listener parameter type (the format of loaded media); this stand-in loads none.
package com.google.android.exoplayer.chunk;

public class Format {
}
