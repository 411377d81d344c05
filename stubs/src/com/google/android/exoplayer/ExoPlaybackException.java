// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.ExoPlaybackException.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
