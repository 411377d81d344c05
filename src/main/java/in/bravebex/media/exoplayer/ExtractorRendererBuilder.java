/*
 * Builds the renderers for a progressive stream synchronously. buildRenderers creates the data
 * sources, one shared allocator and bandwidth meter, and the extractor sample sources. It then
 * hands the array straight to the wrapper's onRenderers on the calling thread. When audioUri is
 * null, the video and audio renderers read from one sample source; otherwise the audio renderer
 * gets a second source for audioUri.
 */
package in.bravebex.media.exoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Renderers for progressive media (MP4, WebM, ...). Audio comes from the video's own stream, or
 * from audioUri when the audio is a stream of its own (YouTube's separate audio, for one).
 */
public class ExtractorRendererBuilder implements ExoPlayerWrapper.RendererBuilder {

    /**
     * Sizes are in bytes. The video source may buffer 256 × 65536 = 16,777,216 bytes and the
     * separate audio source 54 × 65536 = 3,538,944 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;
    private static final int AUDIO_BUFFER_SEGMENT_COUNT = 54;
    private static final long ALLOWED_JOINING_TIME_MS = 5000L;

    private final Context context;
    private final String userAgent;
    private final Uri videoUri;
    private final Uri audioUri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri videoUri, Uri audioUri) {
        this.context = context;
        this.userAgent = userAgent;
        this.videoUri = videoUri;
        this.audioUri = audioUri;
    }

    @Override
    public void buildRenderers(ExoPlayerWrapper wrapper) {
        Handler mainHandler = wrapper.getMainHandler();
        // Both sources take segments from this one allocator, so their buffers come from a shared
        // pool.
        DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        // Source ids: 0 the video stream, 1 the separate audio stream.
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(videoUri,
                new DefaultUriDataSource(context, bandwidthMeter, userAgent, true), allocator,
                BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, mainHandler, wrapper, 0);
        // Without audioUri the same source feeds both renderers and no audio buffer is sized, so
        // source id 1 never appears in load callbacks.
        ExtractorSampleSource audioSource = audioUri == null ? sampleSource : new ExtractorSampleSource(audioUri,
                new DefaultUriDataSource(context, bandwidthMeter, userAgent, true), allocator,
                AUDIO_BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, mainHandler, wrapper, 1);

        // Slots 2 and 3 stay null, and onRenderers fills them with renderers that play nothing.
        TrackRenderer[] renderers = new TrackRenderer[ExoPlayerWrapper.RENDERER_COUNT];
        renderers[ExoPlayerWrapper.TYPE_VIDEO] = new MediaCodecVideoTrackRenderer(context, sampleSource,
                MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, ALLOWED_JOINING_TIME_MS,
                mainHandler, wrapper, 50);
        // Neither renderer here is given a DRM session manager; the audio one gets null in that
        // slot.
        renderers[ExoPlayerWrapper.TYPE_AUDIO] = new MediaCodecAudioTrackRenderer(audioSource,
                MediaCodecSelector.DEFAULT, null, true, mainHandler, wrapper,
                AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
        wrapper.onRenderers(renderers, bandwidthMeter);
    }

    @Override
    public void cancel() {
        // The renderers are built before buildRenderers returns, so no build is ever left running.
    }
}
