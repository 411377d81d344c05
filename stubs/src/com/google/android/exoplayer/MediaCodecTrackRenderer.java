// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.MediaCodecTrackRenderer.
// Base of the decoding renderers; this stand-in never opens a MediaCodec, so its listener hears nothing.
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
    }

    public static class DecoderInitializationException extends Exception {
    }

    protected MediaCodecTrackRenderer(SampleSource... sources) {
        super(sources);
    }
}
