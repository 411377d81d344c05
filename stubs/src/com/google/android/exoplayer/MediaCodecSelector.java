// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.MediaCodecSelector.
// Only the default selector, passed to the renderers as a type; no codec is ever chosen here.
package com.google.android.exoplayer;

public final class MediaCodecSelector {

    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
