// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.text.Cue.
// Used only as a listener parameter type (one caption); this stand-in reads no captions.
package com.google.android.exoplayer.text;

public class Cue {
}
