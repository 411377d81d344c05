// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.hls.HlsSampleSource.
// Loads no samples, so its listener hears nothing; it tells its chunk source's duration.
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

public final class HlsSampleSource implements SampleSource {

    public interface EventListener {
    }

    private final HlsChunkSource chunkSource;
    private long durationUs;
    private boolean durationKnown;

    public HlsSampleSource(HlsChunkSource chunkSource, DefaultLoadControl loadControl, int bufferSizeContribution,
            Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
    }

    @Override
    public synchronized long getDurationUs() throws IOException {
        // Several renderers read one source; the playlist is asked once.
        if (!durationKnown) {
            durationUs = chunkSource.getDurationUs();
            durationKnown = true;
        }
        return durationUs;
    }
}
