// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.extractor.ExtractorSampleSource.
// Extracts no samples. It reads the media's duration through android.media.MediaMetadataRetriever,
// or else from the media's MP4 header, and reports a failure to open the media to its listener.
package com.google.android.exoplayer.extractor;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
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

    /**
     * The data source, allocator and buffer size are ignored and no media is loaded into memory,
     * whereas ExoPlayer's ExtractorSampleSource reads the stream through that data source into
     * allocator memory.
     */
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
            String known = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long durationMs = known == null ? mvhdDurationMs(uri) : Long.parseLong(known);
            return durationMs < 0 ? TrackRenderer.UNKNOWN_TIME_US : durationMs * 1000;
        } catch (RuntimeException e) {
            final IOException error = new IOException("Cannot open " + uri, e);
            // In this stub the listener hears only of a failure to open the media on the first
            // duration query, while ExoPlayer's source reports errors met while loading samples.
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

    /** The length in ms of an MP4 header's mvhd box, as a decoder reads it; -1 without one. */
    public static long mvhdDurationMs(Uri uri) {
        try (DataInputStream in = new DataInputStream(new URL(uri.getScheme() == null ? "file:" + uri : uri.toString()).openStream())) {
            while (true) {
                long size = in.readInt() & 0xffffffffL;
                int type = in.readInt();
                if (type == 0x6d766864) { // "mvhd": version, flags, two times, time scale, duration
                    boolean wide = in.readInt() >>> 24 == 1;
                    in.skipNBytes(wide ? 16 : 8);
                    long scale = in.readInt();
                    return (wide ? in.readLong() : in.readInt() & 0xffffffffL) * 1000 / scale;
                }
                if (type != 0x6d6f6f76) { // boxes other than "moov", which holds mvhd, are skipped
                    in.skipNBytes(size == 1 ? in.readLong() - 16 : size - 8);
                }
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
