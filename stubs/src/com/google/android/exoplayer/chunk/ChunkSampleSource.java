// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.chunk.ChunkSampleSource.
// Loads no chunks, so its listener hears nothing; it tells its chunk source's duration.
package com.google.android.exoplayer.chunk;

import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.dash.DashChunkSource;

public final class ChunkSampleSource implements SampleSource {

    public interface EventListener {
    }

    private final DashChunkSource chunkSource;

    public ChunkSampleSource(DashChunkSource chunkSource, DefaultLoadControl loadControl, int bufferSizeContribution,
            Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
    }

    @Override
    public long getDurationUs() {
        return chunkSource.getDurationUs();
    }
}
