// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.audio.AudioTrack.
// Only its exception types are used (listener parameters); this stand-in opens no audio track.
package com.google.android.exoplayer.audio;

public final class AudioTrack {

    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }
}
