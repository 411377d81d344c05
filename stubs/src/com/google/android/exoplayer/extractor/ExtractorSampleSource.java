// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.extractor.ExtractorSampleSource.
// Extracts no samples. It reads the media's duration through android.media.MediaMetadataRetriever,
// and reports a failure to open the media to its listener.
package com.google.android.exoplayer.extractor;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;

import java.io.IOException;
import java.util.HashMap;

public final class ExtractorSampleSource implements SampleSource {

    public interface EventListener {
        void onLoadError(int sourceId, IOException e);
    }

    private final Uri uri;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;
    private Long durationUs;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, DefaultAllocator allocator, int requestedBufferSize,
            Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.uri = uri;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public synchronized long getDurationUs() throws IOException {
        if (durationUs == null) {
            durationUs = readDurationUs();
        }
        return durationUs;
    }

    private long readDurationUs() throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                retriever.setDataSource(uri.toString(), new HashMap<String, String>());
            } else {
                retriever.setDataSource(scheme == null ? uri.toString() : uri.getPath());
            }
            String durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return durationMs == null ? TrackRenderer.UNKNOWN_TIME_US : Long.parseLong(durationMs) * 1000;
        } catch (RuntimeException e) {
            final IOException error = new IOException("Cannot open " + uri, e);
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadError(eventSourceId, error);
                    }
                });
            }
            throw error;
        } finally {
            retriever.release();
        }
    }
}
