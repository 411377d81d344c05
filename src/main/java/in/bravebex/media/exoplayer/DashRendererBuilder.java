/*
 * Builds the video and audio renderers for a DASH manifest in two phases. buildRenderers starts a
 * one-shot manifest load on the wrapper's main looper. The AsyncRendererBuilder callback then
 * makes the Widevine session manager, the shared load control and bandwidth meter, the two chunk
 * sources and the renderers. The result or any failure goes back to the wrapper through
 * onRenderers or onRenderersError. cancel only marks the pending callback, so a manifest that
 * arrives after release is ignored.
 */
package in.bravebex.media.exoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

/**
 * Renderers for a DASH stream protected by Widevine: the manifest is loaded first, then video and
 * audio read their adaptation sets through one DRM session manager that asks drmCallback for keys.
 */
public class DashRendererBuilder implements ExoPlayerWrapper.RendererBuilder {

    /**
     * Sizes are in bytes. With 64 KiB segments, video may buffer 200 × 65536 = 13,107,200 bytes
     * and audio 54 × 65536 = 3,538,944 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int VIDEO_BUFFER_SEGMENTS = 200;
    private static final int AUDIO_BUFFER_SEGMENTS = 54;
    /**
     * Passed to the video renderer as its allowed joining time, in ms.
     */
    private static final long ALLOWED_JOINING_TIME_MS = 5000L;

    private final Context context;
    private final String userAgent;
    private final String manifestUrl;
    private final MediaDrmCallback drmCallback;

    /**
     * The callback that singleLoad will call; cancel clears it, so a second cancel does nothing
     * more.
     */
    private AsyncRendererBuilder builder;

    public DashRendererBuilder(Context context, String userAgent, String manifestUrl, MediaDrmCallback drmCallback) {
        this.context = context;
        this.userAgent = userAgent;
        this.manifestUrl = manifestUrl;
        this.drmCallback = drmCallback;
    }

    @Override
    public void buildRenderers(ExoPlayerWrapper wrapper) {
        builder = new AsyncRendererBuilder(wrapper);
        // singleLoad fetches and parses the manifest once and calls the callback back on the main
        // looper, the looper the wrapper is driven on.
        new ManifestFetcher<>(manifestUrl, new DefaultUriDataSource(context, userAgent),
                new MediaPresentationDescriptionParser()).singleLoad(wrapper.getMainHandler().getLooper(), builder);
    }

    @Override
    public void cancel() {
        if (builder != null) {
            builder.canceled = true;
            builder = null;
        }
    }

    private final class AsyncRendererBuilder implements ManifestFetcher.ManifestCallback<MediaPresentationDescription> {

        private final ExoPlayerWrapper wrapper;
        /**
         * Set by cancel and checked before any work or report, so a released wrapper hears nothing
         * from this build.
         */
        private boolean canceled;

        AsyncRendererBuilder(ExoPlayerWrapper wrapper) {
            this.wrapper = wrapper;
        }

        @Override
        public void onSingleManifestError(IOException e) {
            if (!canceled) {
                wrapper.onRenderersError(e);
            }
        }

        @Override
        public void onSingleManifest(MediaPresentationDescription manifest) {
            if (canceled) {
                return;
            }
            Handler mainHandler = wrapper.getMainHandler();
            StreamingDrmSessionManager drmSessionManager;
            try {
                // Widevine support is checked only once the manifest has arrived; on a device
                // without it, the error goes to the wrapper and no renderers are built.
                drmSessionManager = StreamingDrmSessionManager.newWidevineInstance(mainHandler.getLooper(), drmCallback);
            } catch (UnsupportedDrmException e) {
                wrapper.onRenderersError(e);
                return;
            }
            // One allocator of 64 KiB segments backs both sources through this load control, so
            // video and audio draw from the same pool.
            DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
            // One meter is shared by both data sources and then handed to the wrapper.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

            // Source ids: 0 video, 1 audio.
            ChunkSampleSource videoSource = new ChunkSampleSource(new DashChunkSource(manifest, AdaptationSet.TYPE_VIDEO,
                    new DefaultUriDataSource(context, bandwidthMeter, userAgent, true)), loadControl,
                    VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, wrapper, 0);
            ChunkSampleSource audioSource = new ChunkSampleSource(new DashChunkSource(manifest, AdaptationSet.TYPE_AUDIO,
                    new DefaultUriDataSource(context, bandwidthMeter, userAgent, true)), loadControl,
                    AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, wrapper, 1);

            // Slots other than video and audio stay null here, and onRenderers fills them.
            TrackRenderer[] renderers = new TrackRenderer[ExoPlayerWrapper.RENDERER_COUNT];
            // Both renderers take the same DRM session manager, so one manager handles the keys
            // for both streams.
            renderers[ExoPlayerWrapper.TYPE_VIDEO] = new MediaCodecVideoTrackRenderer(context, videoSource,
                    MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, ALLOWED_JOINING_TIME_MS,
                    drmSessionManager, true, mainHandler, wrapper, 50);
            renderers[ExoPlayerWrapper.TYPE_AUDIO] = new MediaCodecAudioTrackRenderer(audioSource,
                    MediaCodecSelector.DEFAULT, drmSessionManager, true, mainHandler, wrapper,
                    AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
            wrapper.onRenderers(renderers, bandwidthMeter);
        }
    }
}
