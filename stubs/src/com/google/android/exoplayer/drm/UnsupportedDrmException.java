// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.drm.UnsupportedDrmException.
package com.google.android.exoplayer.drm;

public final class UnsupportedDrmException extends Exception {

    public UnsupportedDrmException(String message) {
        super(message);
    }
}
