/*
 * Builds the audio, video and ID3 metadata renderers for an HLS stream and hands them to an
 * ExoPlayerWrapper. The outer class only creates and cancels a private AsyncRendererBuilder, which
 * fetches the playlist once on the wrapper's main looper and then wires the renderers in its
 * callback. When the master playlist lists separate audio renditions, a second chunk and sample
 * source is made for audio. This second source shares the load control, bandwidth meter and
 * timestamp adjuster with the main one. The result goes to wrapper.onRenderers, or a fetch failure
 * goes to wrapper.onRenderersError, unless cancel() ran first.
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
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.metadata.id3.Id3Parser;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

public class HlsRendererBuilder implements ExoPlayerWrapper.RendererBuilder {

    /**
     * Allocator unit of 65,536 bytes; the two buffer limits below are counted in these segments.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * 254 segments give the main sample source a buffer contribution of 254 × 65,536 = 16,646,144
     * bytes.
     */
    private static final int VIDEO_BUFFER_SEGMENTS = 254;
    /**
     * 54 segments give the separate audio source 54 × 65,536 = 3,538,944 bytes.
     */
    private static final int AUDIO_BUFFER_SEGMENTS = 54;
    /**
     * Passed to the video renderer as its allowed joining time in milliseconds.
     */
    private static final long MAIN_BUFFER_MILLIS = 5000L;

    private final Context context;
    private final String userAgent;
    private final String manifestUrl;

    /**
     * Holds only the most recent load, so cancel() can reach it; it is null before buildRenderers
     * and after cancel.
     */
    private AsyncRendererBuilder builder;

    public HlsRendererBuilder(Context context, String userAgent, String manifestUrl) {
        this.context = context;
        this.userAgent = userAgent;
        this.manifestUrl = manifestUrl;
    }

    @Override
    public void buildRenderers(ExoPlayerWrapper wrapper) {
        // A fresh builder replaces any earlier one without cancelling it, so call cancel() first
        // if a previous load may still report back.
        builder = new AsyncRendererBuilder(context, userAgent, manifestUrl, wrapper);
        builder.startLoad();
    }

    @Override
    public void cancel() {
        // The null check makes a repeated cancel, or one before any build, a no-op.
        if (builder != null) {
            builder.cancel();
            builder = null;
        }
    }

    private static final class AsyncRendererBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist> {

        private final Context context;
        private final String userAgent;
        private final ExoPlayerWrapper wrapper;
        private final ManifestFetcher<HlsPlaylist> manifestFetcher;

        /**
         * Once set, the fetch still finishes but its success and error callbacks are ignored.
         */
        private boolean canceled;

        public AsyncRendererBuilder(Context context, String userAgent, String manifestUrl, ExoPlayerWrapper wrapper) {
            this.context = context;
            this.userAgent = userAgent;
            this.wrapper = wrapper;

            HlsPlaylistParser parser = new HlsPlaylistParser();

            // The playlist fetch uses no bandwidth meter, so only segment downloads below feed the
            // bandwidth estimate.
            manifestFetcher = new ManifestFetcher<>(manifestUrl,
                    new DefaultUriDataSource(context, userAgent), parser);
        }

        public void startLoad() {
            // The wrapper's main looper is given to the fetcher, so the callbacks below run on
            // that handler's thread.
            manifestFetcher.singleLoad(wrapper.getMainHandler().getLooper(), this);
        }

        public void cancel() {
            canceled = true;
        }

        @Override
        public void onSingleManifestError(IOException e) {
            if (!canceled) {
                wrapper.onRenderersError(e);
            }
        }

        @Override
        public void onSingleManifest(HlsPlaylist manifest) {
            buildRenderers(manifest);
        }

        public void buildRenderers(HlsPlaylist manifest) {
            if (canceled) {
                return;
            }

            Handler mainHandler = wrapper.getMainHandler();

            // One allocator and load control are shared by the main and audio sample sources, so
            // both draw on the same buffer budget.
            DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

            // Both chunk sources share this provider, so segments from the two streams are
            // timestamped on the same timeline.
            PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();

            boolean haveAudios = false;

            if (manifest instanceof HlsMasterPlaylist) {
                HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
                // A media playlist, or a master playlist with no audio renditions, leaves this
                // false, and audio is then read from the main stream.
                haveAudios = !masterPlaylist.audios.isEmpty();
            }

            // The trailing true allows redirects that switch protocol, and passing the bandwidth
            // meter lets segment loads update its estimate.
            DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent,
                    true);
            HlsChunkSource chunkSource = new HlsChunkSource(true, dataSource, manifest,
                    DefaultHlsTrackSelector.newDefaultInstance(context), bandwidthMeter,
                    timestampAdjusterProvider, 0);
            // The last argument is the event source id reported to the wrapper, 0 here and 1 for
            // the audio source, so their events can be told apart.
            HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
                    VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, wrapper,
                    0);
            MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
                    sampleSource, MediaCodecSelector.DEFAULT,
                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, MAIN_BUFFER_MILLIS,
                    mainHandler, wrapper, 50);
            // The ID3 renderer reads from the same sample source as video, taking its metadata
            // track from the main stream.
            MetadataTrackRenderer id3Renderer = new MetadataTrackRenderer<>(
                    sampleSource, new Id3Parser(), wrapper, mainHandler.getLooper());

            MediaCodecAudioTrackRenderer audioRenderer;

            // Separate audio renditions get their own chunk and sample source.
            if (haveAudios) {
                DataSource audioDataSource = new DefaultUriDataSource(context, bandwidthMeter,
                        userAgent, true);
                HlsChunkSource audioChunkSource = new HlsChunkSource(false, audioDataSource, manifest,
                        DefaultHlsTrackSelector.newAudioInstance(), bandwidthMeter,
                        timestampAdjusterProvider, 0);
                HlsSampleSource audioSampleSource = new HlsSampleSource(audioChunkSource, loadControl,
                        AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, wrapper,
                        1);
                // Given both sources, the audio renderer can take its track from either the main
                // stream or the separate rendition.
                audioRenderer = new MediaCodecAudioTrackRenderer(
                        new SampleSource[]{sampleSource, audioSampleSource}, MediaCodecSelector.DEFAULT,
                        null, true, wrapper.getMainHandler(), wrapper, AudioCapabilities.getCapabilities(context),
                        AudioManager.STREAM_MUSIC);
            } else {
                audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT,
                        null, true, wrapper.getMainHandler(), wrapper, AudioCapabilities.getCapabilities(context),
                        AudioManager.STREAM_MUSIC);
            }

            // Slots: 0 video, 1 audio, 2 unused, 3 metadata.
            TrackRenderer[] renderers = new TrackRenderer[ExoPlayerWrapper.RENDERER_COUNT];

            renderers[ExoPlayerWrapper.TYPE_VIDEO] = videoRenderer;
            renderers[ExoPlayerWrapper.TYPE_AUDIO] = audioRenderer;
            // The metadata slot uses a literal index, unlike the two named slots above.
            renderers[3] = id3Renderer;

            // The bandwidth meter goes along with the renderers, so the wrapper can read the
            // estimate that segment loads feed.
            wrapper.onRenderers(renderers, bandwidthMeter);
        }

    }

}
