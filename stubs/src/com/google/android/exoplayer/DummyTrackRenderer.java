// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.DummyTrackRenderer.
// Fills an unused renderer slot: it reads no source.
package com.google.android.exoplayer;

public final class DummyTrackRenderer extends TrackRenderer {

    public DummyTrackRenderer() {
        super();
    }
}
