// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.metadata.MetadataTrackRenderer.
// Reads no samples, so its MetadataRenderer hears nothing.
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

public class MetadataTrackRenderer<T> extends TrackRenderer {

    public interface MetadataRenderer<T> {
    }

    public MetadataTrackRenderer(SampleSource source, MetadataParser<T> parser, MetadataRenderer<T> renderer,
            Looper looper) {
        super(source);
    }
}
