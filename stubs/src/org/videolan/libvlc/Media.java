// Stand-in for LibVLC for Android, 2.x API (not served by Maven Central): org.videolan.libvlc.Media.
// A media item by path or URI. parse() reads what android.media.MediaMetadataRetriever can tell of
// it (title, duration), the duration else from its MP4 header; nothing is decoded.
package org.videolan.libvlc;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.io.File;
import java.io.IOException;

public class Media {

    public static final class Meta {
        public static final int Title = 0;
    }

    public static class Event {
        public static final int ParsedChanged = 3;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Context context;
    private final Uri uri;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventListener eventListener;
    private boolean parsed;
    private String title;
    private long durationMs = -1;

    /** A local file path. */
    public Media(LibVLC libVLC, String path) {
        this(libVLC, Uri.fromFile(new File(path)));
    }

    public Media(LibVLC libVLC, Uri uri) {
        if (libVLC.isReleased()) {
            throw new IllegalStateException("LibVLC is released");
        }
        this.context = libVLC.getContext();
        this.uri = uri;
    }

    /** A VLC input option, e.g. ":no-audio". */
    public void addOption(String option) {
    }

    /** Reads the metadata; false when the media cannot be opened. */
    public boolean parse() {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            if ("file".equals(uri.getScheme())) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(context, uri);
            }
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            durationMs = duration == null ? ExtractorSampleSource.mvhdDurationMs(uri) : Long.parseLong(duration);
            parsed = true;
        } catch (IOException | RuntimeException e) {
            parsed = false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) {
                    eventListener.onEvent(new Event(Event.ParsedChanged));
                }
            }
        });
        return parsed;
    }

    boolean isParsed() {
        return parsed;
    }

    /** Only the title is read here; null before parse() or when the media has none. */
    public String getMeta(int id) {
        return id == Meta.Title ? title : null;
    }

    /** In ms; -1 when not known. */
    public long getDuration() {
        return durationMs;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /** May be called more than once. */
    public void release() {
        eventListener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
