/*
 * Plays a video stream, with an optional separate audio track, through an ExoPlayerWrapper and
 * shows it on a surface texture owned by a child PlayerDisplayControl, framed by a GlowingControl.
 * playUrl stores the URLs and posts preparePlayer to the main looper. preparePlayer tears down any
 * old player while keeping its position, picks a renderer builder by sourceType, registers this
 * object for every wrapper callback and starts playback. The Surface is attached later from
 * onUpdate, once the display control can supply a SurfaceTexture. Wrapper callbacks are passed on
 * to the outside listeners stored here, and release posts teardown through the same handler, so
 * setup and teardown run in the order they were posted.
 */
package in.bravebex.youtube.fragments;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.animation.Interpolator;

import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;

import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.GlowingControl;
import in.bravebex.common.controls.PlayerDisplayControl;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.Constants;
import in.bravebex.common.utils.HLog;
import in.bravebex.media.exoplayer.ExoPlayerWrapper;
import in.bravebex.media.exoplayer.ExtractorRendererBuilder;
import in.bravebex.media.exoplayer.HlsRendererBuilder;

import java.io.IOException;
import java.util.List;

public class ExoPlayerControl extends FrameLayout implements AudioCapabilitiesReceiver.Listener, ExoPlayerWrapper.CaptionListener, ExoPlayerWrapper.Id3MetadataListener, ExoPlayerWrapper.InfoListener, ExoPlayerWrapper.InternalErrorListener, ExoPlayerWrapper.Listener {
    private static final String logTag = ExoPlayerControl.class.getSimpleName();
    private static final float maxWidthOffset = 5.f;
    private static final float minWidthOffset = 0.0f;
    /**
     * Used to build renderer builders and to fetch the AudioManager; kept for the control's
     * lifetime.
     */
    private final Context context;
    /**
     * Stereo mode for the display control; it may be set before init, which applies it then.
     */
    private int displayMode;
    private PlayerDisplayControl displayControl;
    private GlowingControl glowControl;
    /**
     * Non-null once a Surface has been created for the current player; preparePlayer and release
     * set it back to null so that updateSurface attaches a new one.
     */
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private String videoUrl;
    private String audioUrl;
    private ExoPlayerWrapper player;
    /**
     * Bound to the main looper; preparePlayer and the release teardown both run through it.
     */
    private Handler handler;
    /**
     * Layout 2 is handled apart: the display pivots at its corner, gets its own parent provider,
     * and the glow is hidden. Every other value centres the display.
     */
    private int layoutMode;
    private boolean glowEnabled;
    /**
     * Width-to-height ratio; 1.7777 is about 16:9.
     */
    private float aspectRatio;
    private boolean parentEnabled;
    /**
     * Position in ms handed to a newly built player; release resets it to 0.
     */
    private long savedPosition;
    /**
     * Expected in 0..100; it drives the size offset in updateDisplaySize.
     */
    private float progress;
    /**
     * 2 selects the HLS builder; the default 3, like any other value, selects the extractor
     * builder.
     */
    private int sourceType;
    private ExoPlayerWrapper.Listener listener;
    private AudioManager audioManager;
    /**
     * Top index of the music stream; the 0..1 volume is scaled against it.
     */
    private int maxVolume;
    private ExoPlayerWrapper.InfoListener infoListener;
    private ExoPlayerWrapper.InternalErrorListener errorListener;
    private ExoPlayerWrapper.CaptionListener captionListener;
    private ExoPlayerWrapper.Id3MetadataListener id3Listener;

    public ExoPlayerControl(final ResourcesManager resourcesManager, final Context context) {
        super(resourcesManager);
        displayMode = 0;
        displayControl = null;
        glowControl = null;
        videoUrl = null;
        audioUrl = null;
        layoutMode = 0;
        glowEnabled = true;
        aspectRatio = 1.7777f;
        parentEnabled = true;
        savedPosition = 0;
        progress = 0.0f;
        sourceType = 3;
        listener = null;
        audioManager = null;
        maxVolume = 1;
        infoListener = null;
        errorListener = null;
        captionListener = null;
        id3Listener = null;
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Read only once, so the 0..1 volume scale assumes the stream maximum stays fixed.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        if (displayControl != null) {
            displayControl.setStereoMode(this.displayMode);
        }
    }

    @Override
    public void init() {
        super.init();
        // Height comes from the layout and width from the aspect ratio: a height of 2 gives a
        // width of 3.5554.
        setWidth(getHeight() * aspectRatio);
        displayControl = new PlayerDisplayControl();
        displayControl.setSize(getWidth(), getHeight());
        displayControl.setStereoMode(displayMode);
        displayControl.setVideoType(layoutMode);
        displayControl.setSortIndex(-1000);
        // In layout 2 the pivot is left at the display control's default here; setLayoutMode sets
        // it to 0,0 for that mode.
        if (layoutMode != 2) {
            displayControl.setPivot(0.5f, 0.5f);
        }
        addControl(displayControl);
        // In layout 2, and only when parentEnabled, the display reads its alpha and starts
        // animations through this control and its parent instead of the group parent.
        if (layoutMode == 2 && parentEnabled) {
            displayControl.setParent(new ParentProvider() {
                @Override
                public float getAlpha() {
                    return ExoPlayerControl.this.getAlpha();
                }

                @Override
                public Animation startAnimation(Animation animation, Entity control, String propertyName, Interpolator interpolator) {
                    return ExoPlayerControl.this.parent.startAnimation(animation, control, propertyName, interpolator);
                }
            });
        }
        glowControl = new GlowingControl();
        // Sized after the display control's own size is set, so the glow matches the video area.
        glowControl.setSize(displayControl.getWidth(), displayControl.getHeight());
        glowControl.setPivot(0.5f, 0.5f);
        glowControl.setBorderAndPadding(2.25f, 0.1f);
        glowControl.setZ(0.20f);
        // setGlowEnabled only stores the flag, so a change takes effect at init or on a later
        // layout change.
        glowControl.setVisible(layoutMode != 2 && glowEnabled);
        addControl(glowControl);

    }

    @Override
    public void onUpdate(final long deltaTime) {
        super.onUpdate(deltaTime);

        // Polled every frame because the display control's SurfaceTexture may not exist yet when
        // the player is built.
        if (player != null) {
            updateSurface();
        }
    }

    private void updateSurface() {
        // The body runs once per player: after a Surface is made, surfaceTexture is non-null and
        // later calls return at once. If the display control still has no texture, the next frame
        // tries again.
        if (surfaceTexture == null && player != null) {
            HLog.debug(logTag, "updateSurface()");
            surfaceTexture = displayControl.getSurfaceTexture();
            if (surfaceTexture != null) {
                surface = new Surface(surfaceTexture);
                player.setSurface(surface);
            }
        }
    }

    @Override
    public void dismiss() {
        // Releasing first queues the player teardown before the base class dismisses the control.
        release();
        super.dismiss();
    }

    public void playUrl(String videoUrl, String audioUrl) {
        this.videoUrl = videoUrl;
        this.audioUrl = audioUrl;

        HLog.debug(logTag, "playUrl: " + this.videoUrl + " audioUrl: " + this.audioUrl);

        // Posted to the main looper, so the player is built there whatever thread calls this, and
        // after any release already queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                preparePlayer();
            }
        });
    }

    /**
     * Reports false while no player exists, such as before playUrl has run or after release.
     */
    public boolean isPlaying() {
        boolean result = false;

        if (player != null) {
            result = player.isPlaying();
        }

        return result;
    }

    public void seekToPercent(double percent) {
        try {
            if (player != null) {
                long duration = player.getDuration();
                HLog.debug(logTag, "updateStreamPosition, duration: " + duration + " percent: " + percent);
                if (duration > 0) {
                    // The arithmetic gives duration × percent, cut to 100 ms steps, so percent
                    // works as a fraction: with duration 123456 and percent 0.5, 123456/100 is
                    // 1234, times 0.5 is 617, and times 100 is 61700.
                    long position = (long) ((float) (duration / 100) * (float) percent);
                    position *= 100;
                    player.seekTo(position, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Does nothing without a player; otherwise it switches between play and pause based on the
     * wrapper's current state.
     */
    public void togglePlayback() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        }
    }

    public void play() {
        if (player != null) {
            player.play();
        }
    }

    private ExoPlayerWrapper.RendererBuilder buildRendererBuilder() {
        ExoPlayerWrapper.RendererBuilder rendererBuilder = null;
        // source type 2 is an HLS stream, anything else goes through the extractor builder
        switch (sourceType) {
            case 2:
                rendererBuilder = new HlsRendererBuilder(context, Constants.getUserAgent(), videoUrl);
                break;
            default:
                // A null or empty audioUrl passes null as the audio Uri; videoUrl is parsed as it
                // is.
                rendererBuilder = new ExtractorRendererBuilder(context, Constants.getUserAgent(), Uri.parse(videoUrl), TextUtils.isEmpty(audioUrl) ? null : Uri.parse(audioUrl));
                break;
        }

        return rendererBuilder;
    }

    private void preparePlayer() {
        if (player != null) {
            // The old player's position is kept so the new player resumes from it; with no
            // previous player it is 0, which release() sets.
            savedPosition = player.getCurrentPosition();
            player.release();
            player = null;
        }

        // Clearing surfaceTexture lets updateSurface attach a fresh Surface to the new player on
        // the next frame; the old Surface, handed to the old player, is released.
        surfaceTexture = null;
        if (surface != null) {
            surface.release();
            surface = null;
        }

        player = new ExoPlayerWrapper(buildRendererBuilder());
        // Registers this object for every wrapper callback so that each can be passed on to the
        // matching stored listener.
        player.addListener(this);
        player.setCaptionListener(this);
        player.setMetadataListener(this);
        player.setInternalErrorListener(this);
        // Seeks to the saved position before prepare; the position is 0 on a first play or after
        // release.
        player.seekTo(savedPosition, true);
        player.setInfoListener(this);
        player.prepare();
        if (surfaceTexture != null) {
            player.setSurface(new Surface(surfaceTexture));
        }
        // Playback begins once the player is ready, with no separate play() call.
        player.setPlayWhenReady(true);
    }

    /**
     * synchronized covers only the posting; the teardown runs later on the main thread, so the
     * player may still exist when this returns.
     */
    public synchronized void release() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (player != null) {
                        player.release();
                        player = null;
                    }

                    surfaceTexture = null;
                    if (surface != null) {
                        surface.release();
                        surface = null;
                    }
                    // Resetting means the next preparePlayer starts from the beginning.
                    savedPosition = 0;
                } catch (Exception e) {
                    HLog.error(logTag, e);
                }

            }
        });
    }

    public void setGlowEnabled(final boolean glowEnabled) {
        this.glowEnabled = glowEnabled;
    }

    public void setListener(ExoPlayerWrapper.Listener listener) {
        this.listener = listener;
    }

    public float getVolume() {
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Converts the stream's current index to 0..1, using 0..maxVolume as the source range.
        return Utilities.interpolateFloat(currentVolume, 0.0f, maxVolume, 0.0f, 1.0f);
    }

    public void setVolume(float progress) {
        // Casting truncates, so a scaled value of 7.5 becomes index 7. Flags 0 means no system
        // volume UI is shown.
        int newProgress = (int) Utilities.interpolateFloat(progress, 0.0f, 1.0f, 0.0f, maxVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newProgress, 0);
    }

    public void setProgress(final float progress) {
        // Only a changed value resizes. This needs init to have run, because updateDisplaySize
        // uses the display and glow controls that init creates.
        if (progress != this.progress) {
            this.progress = progress;
            updateDisplaySize();
        }
    }


    private void updateDisplaySize() {
        // Progress 0 gives no offset and 100 gives the full 5 units; the offset is added to both
        // the frame width and the display height.
        final float offset = Utilities.interpolateFloat(progress, 0.0f, 100.0f, minWidthOffset, maxWidthOffset);

        setWidth(getHeight() * aspectRatio + offset);

        displayControl.setSize(getWidth(), getHeight() + offset);

        glowControl.setSize(displayControl.getWidth(), displayControl.getHeight());
        glowControl.setBorderAndPadding(2.25f, 0.1f);
    }

    public long getCurrentPosition() {
        long position = 0;
        if (player != null) {
            position = player.getCurrentPosition();
        }
        return position;
    }

    public long getDuration() {
        long duration = 0;
        if (player != null) {
            duration = player.getDuration();
        }
        return duration;
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {

    }

    @Override
    public char[] getIndices() {
        return null;
    }

    @Override
    public int getIndicesCount() {
        return 0;
    }

    public void setLayoutMode(int layoutMode) {
        // Only a changed mode does any work. Before init the value is just stored, and init
        // applies it.
        if (this.layoutMode != layoutMode) {
            this.layoutMode = layoutMode;
            if (displayControl != null) {
                if (this.layoutMode == 2) {
                    displayControl.setPivot(0.0f, 0.0f);
                } else {
                    displayControl.setPivot(0.5f, 0.5f);
                }
                displayControl.setVideoType(this.layoutMode);
                displayControl.invalidateSize();

                // In layout 2 the display gets a provider that forwards alpha, resources and
                // animations to this control and its parent; otherwise it goes back to the group
                // parent from getControlsGroupParent.
                displayControl.setParent(this.layoutMode == 2 ? new ParentProvider() {
                    @Override
                    public float getAlpha() {
                        return ExoPlayerControl.this.getAlpha();
                    }

                    @Override
                    public ResourcesManager getResourcesManager() {
                        return ExoPlayerControl.this.parent.getResourcesManager();
                    }

                    @Override
                    public Animation startAnimation(Animation animation, Entity control, String propertyName, Interpolator interpolator) {
                        return ExoPlayerControl.this.parent.startAnimation(animation, control, propertyName, interpolator);
                    }
                } : getControlsGroupParent());
            }
            if (glowControl != null) {
                glowControl.setVisible(this.layoutMode != 2 && glowEnabled);
            }
        }
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setInfoListener(ExoPlayerWrapper.InfoListener infoListener) {
        this.infoListener = infoListener;
    }

    /**
     * Each callback from here to the end is forwarded to the stored listener of the matching kind
     * and dropped when none is set. Captions go to captionListener and ID3 frames to id3Listener.
     * State, error and video-size events go to listener, format, load and bandwidth events to
     * infoListener, and renderer, audio, decoder, crypto, load and DRM errors to errorListener.
     */
    @Override
    public void onCues(List<Cue> cues) {
        if (captionListener != null) {
            captionListener.onCues(cues);
        }
    }

    @Override
    public void onId3Metadata(List<Id3Frame> id3Frames) {
        if (id3Listener != null) {
            id3Listener.onId3Metadata(id3Frames);
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int stateId) {
        if (listener != null) {
            listener.onStateChanged(playWhenReady, stateId);
        }
    }

    @Override
    public void onError(Exception exception) {
        if (listener != null) {
            listener.onError(exception);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (listener != null) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onVideoFormatEnabled(Format format, int trigger, long mediaTimeMs) {
        if (infoListener != null) {
            infoListener.onVideoFormatEnabled(format, trigger, mediaTimeMs);
        }
    }

    @Override
    public void onAudioFormatEnabled(Format format, int trigger, long mediaTimeMs) {
        if (infoListener != null) {
            infoListener.onAudioFormatEnabled(format, trigger, mediaTimeMs);
        }
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        if (infoListener != null) {
            infoListener.onDroppedFrames(count, elapsedMs);
        }
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        if (infoListener != null) {
            infoListener.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
        }
    }

    @Override
    public void onLoadStarted(int sourceId, long totalBytes, int trigger, int format, Format formatDetail, long rangeStart, long rangeEnd) {
        if (infoListener != null) {
            infoListener.onLoadStarted(sourceId, totalBytes, trigger, format, formatDetail, rangeStart, rangeEnd);
        }
    }

    @Override
    public void onLoadCompleted(int sourceId, long totalBytesLoaded, int trigger, int format, Format formatDetail, long rangeStart, long rangeEnd, long loadDurationMs, long loadDurationEndMs) {
        if (infoListener != null) {
            infoListener.onLoadCompleted(sourceId, totalBytesLoaded, trigger, format, formatDetail, rangeStart, rangeEnd, loadDurationMs, loadDurationEndMs);
        }
    }

    @Override
    public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        if (infoListener != null) {
            infoListener.onDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
        }
    }

    @Override
    public void onAvailableRangeChanged(int index, TimeRange range) {
        if (infoListener != null) {
            infoListener.onAvailableRangeChanged(index, range);
        }
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        if (errorListener != null) {
            errorListener.onRendererInitializationError(e);
        }
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        if (errorListener != null) {
            errorListener.onAudioTrackInitializationError(e);
        }
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        if (errorListener != null) {
            errorListener.onAudioTrackWriteError(e);
        }
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long elapsedSinceLastFeedMs, long writtenMs) {
        if (errorListener != null) {
            errorListener.onAudioTrackUnderrun(bufferSize, elapsedSinceLastFeedMs, writtenMs);
        }
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        if (errorListener != null) {
            errorListener.onDecoderInitializationError(e);
        }
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        if (errorListener != null) {
            errorListener.onCryptoError(e);
        }
    }

    @Override
    public void onLoadError(int type, IOException e) {
        if (errorListener != null) {
            errorListener.onLoadError(type, e);
        }
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        if (errorListener != null) {
            errorListener.onDrmSessionManagerError(e);
        }
    }
}
