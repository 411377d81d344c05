/*
 * Plays video through an ExoPlayerWrapper inside a framework FrameLayout and draws it on a
 * PlayerDisplayControl, with a glow frame and two progress bars, one flat and one curved, whose
 * visibility follows the layout mode. playUrl stores the URLs and posts preparePlayer to the main
 * looper. preparePlayer rebuilds the player from a renderer builder chosen by playerType and seeks
 * it to the last saved position. Each frame, onUpdate binds a Surface once the display's
 * SurfaceTexture exists and, while playing, pushes the position into both bars; clicks on either
 * bar seek by percentage. Player callbacks are relayed to listener fields, and dismiss queues the
 * release on the main looper.
 */
package in.bravebex.media.controls;

import android.graphics.SurfaceTexture;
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

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.CurvedProgressControl;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.GlowingControl;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.PlayerDisplayControl;
import in.bravebex.common.controls.ProgressControl;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.Constants;
import in.bravebex.common.utils.HLog;
import in.bravebex.media.exoplayer.DashRendererBuilder;
import in.bravebex.media.exoplayer.ExoPlayerWrapper;
import in.bravebex.media.exoplayer.ExtractorRendererBuilder;
import in.bravebex.media.exoplayer.WidevineTestMediaDrmCallback;

import java.io.IOException;
import java.util.List;

/**
 * Implements the wrapper's listener interfaces itself so it can register as the one listener for
 * each callback group and relay events outward.
 */
public class PlayerExoControl extends FrameLayout implements
        AudioCapabilitiesReceiver.Listener,
        OnControlClick,
        ExoPlayerWrapper.CaptionListener,
        ExoPlayerWrapper.Id3MetadataListener,
        ExoPlayerWrapper.InfoListener,
        ExoPlayerWrapper.InternalErrorListener,
        ExoPlayerWrapper.Listener {

    private static String logTag = PlayerExoControl.class.getSimpleName();

    /**
     * Outward targets for relayed player events; every relay checks for null, so an unset field
     * drops that group of callbacks.
     */
    private ExoPlayerWrapper.Listener playerListener;
    private ExoPlayerWrapper.Id3MetadataListener id3Listener;
    private ExoPlayerWrapper.CaptionListener captionListener;
    private ExoPlayerWrapper.InfoListener infoListener;
    private ExoPlayerWrapper.InternalErrorListener errorListener;

    /**
     * Null until the first preparePlayer run and again after release; every playback method checks
     * it first.
     */
    private ExoPlayerWrapper player;

    /**
     * While null, updateSurface2 keeps asking the display for a texture, so it also serves as the
     * "surface not yet bound" flag.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Kept so the Surface wrapping the current texture can be released when replaced or on
     * release.
     */
    private Surface surface;

    /**
     * Handed to the display as its stereo mode; it may be set before init, which applies it then.
     */
    private int scaleMode = 0;
    private PlayerDisplayControl displayControl = null;
    private ProgressControl progressControl = null;
    private CurvedProgressControl curvedProgressControl = null;
    private GlowingControl glowControl = null;

    private String videoUrl = null;
    private String audioUrl = null;
    /**
     * Mode 2 changes the display pivot and parent provider, hides the glow and flat bar and shows
     * the curved bar; every other value shares one layout.
     */
    private int layoutMode = 0;
    private boolean disabled = false;

    /**
     * Set when a new player is built so that prepare() runs once for it, right after creation.
     */
    private boolean needsPrepare;

    private boolean playWhenReady = true;
    private boolean glowEnabled = true;
    /**
     * init sets this control's width to height times this factor, e.g. a height of 9 gives a width
     * of 15.9993.
     */
    private float aspectRatio = 1.7777f;
    /**
     * Stored value; it reaches the player only through setVolume while a player exists.
     */
    private float volume = 1f;
    private boolean useParentProvider = true;

    /**
     * Selects the branch in createRendererBuilder: 0 and 3 are handled, and any other value
     * throws.
     */
    private int playerType = 3;

    private String drmLicenseUrl = "";
    private String drmToken = "";
    private boolean progressEnabled = true;

    /**
     * Position captured whenever a player is released or replaced; the next player seeks here
     * before prepare, so switching URLs continues from the old spot.
     */
    private long resumePosition = 0;

    /**
     * Player creation and release are posted here so they run on the main thread whatever thread
     * calls playUrl or dismiss.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public PlayerExoControl(final ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
        if(displayControl != null) {
            displayControl.setStereoMode(this.scaleMode);
        }
    }

    @Override
    public void init() {
        super.init();
        // Width is derived before the children are built, because the display and glow copy this
        // control's size.
        setWidth(getHeight() * aspectRatio);

        displayControl = new PlayerDisplayControl();
        displayControl.setSize(getWidth(), getHeight());
        displayControl.setStereoMode(scaleMode);
        // Sort indices order drawing: glow at -200, display at -100, progress bars at 20.
        displayControl.setSortIndex(-100);
        displayControl.setVideoType(layoutMode);
        if (layoutMode != 2) {
            displayControl.setPivot(0.5f, 0.5f);
        }
        addControl(displayControl);
        // In mode 2, when useParentProvider is set, the display reads alpha from this control and
        // runs animations through this control's parent.
        if (layoutMode == 2 && useParentProvider) {
            displayControl.setParent(new ParentProvider() {
                @Override
                public float getAlpha() {
                    return PlayerExoControl.this.getAlpha();
                }

                @Override
                public Animation startAnimation(Animation animation, Entity parent, String name, Interpolator interpolator) {
                    return PlayerExoControl.this.parent.startAnimation(animation, parent, name, interpolator);
                }
            });
        }

        progressControl = new ProgressControl(getResourcesManager());
        progressControl.setSize(15.0f, 2.0f);
        progressControl.setPivot(0.5f, 0.5f);
        // Sits 2.5 units below the display's bottom edge, with a z offset of -0.2.
        progressControl.setPosition(0.0f, displayControl.getBottom() + 2.5f, -0.2f);
        progressControl.setOnClickListener(this);
        progressControl.setSortIndex(20);
        // The two bars never show together: the flat one only outside mode 2, the curved one only
        // in mode 2, both also gated by progressEnabled.
        progressControl.setVisible(layoutMode != 2 && progressEnabled);
        addControl(progressControl);

        curvedProgressControl = new CurvedProgressControl(getResourcesManager());
        curvedProgressControl.setSize(15.0f, 2.0f);
        curvedProgressControl.setPivot(0.5f, 0.5f);
        curvedProgressControl.setPosition(0.0f, getHeight() / 2.0f, -0.5f);
        curvedProgressControl.setOnClickListener(this);
        curvedProgressControl.setVisible(layoutMode == 2 && progressEnabled);
        curvedProgressControl.setSortIndex(20);
        addControl(curvedProgressControl);

        glowControl = new GlowingControl();
        glowControl.setSize(displayControl.getWidth(), displayControl.getHeight());
        glowControl.setPivot(0.5f, 0.5f);
        glowControl.setBorderAndPadding(2.25f, 0.1f);
        glowControl.setZ(0.2f);
        glowControl.setVisible(layoutMode != 2 && glowEnabled);
        glowControl.setSortIndex(-200);
        addControl(glowControl);
    }

    @Override
    public void onUpdate(long dt) {
        super.onUpdate(dt);

        if (player != null) {
            // Polled every frame because the display's texture may not exist yet when the player
            // is created.
            updateSurface2();
            if (isPlaying()) {
                // Both values are divided by 100 before the int casts, keeping the ratio in a
                // smaller range, e.g. 125000 of 600000 becomes 1250 of 6000. Bars are only
                // advanced while playing.
                long duration = player.getDuration() / 100;
                long time = player.getCurrentPosition() / 100;
                progressControl.setProgress((int) time, (int) duration);
                curvedProgressControl.updateProgress((int) time, (int) duration);
            }
        }
    }

    private void updateSurface2() {
        // Binds once per texture: after a Surface is set, surfaceTexture stays non-null until
        // preparePlayer or releasePlayer clears it.
        if (surfaceTexture == null && player != null) {
            HLog.debug(logTag, "updateSurface()");

            surfaceTexture = displayControl.getSurfaceTexture();

            if(surfaceTexture != null) {
                // A Surface from an earlier texture is released before the new one replaces it on
                // the player.
                if (surface != null) {
                    surface.release();
                }
                surface = new Surface(surfaceTexture);
                player.setSurface(surface);
            }
        }
    }

    @Override
    public void dismiss() {
        // The release is posted to the main looper, so it completes only after super.dismiss has
        // returned.
        releasePlayer();
        super.dismiss();
    }

    public void playUrl(final String videoUrl, final String audioUrl) {
        this.videoUrl = videoUrl;
        this.audioUrl = audioUrl;

        HLog.debug(logTag, "playUrl: " + this.videoUrl + " audioUrl: " + this.audioUrl);

        // Preparation is deferred to the main looper; the URL fields are set first so the posted
        // call reads the new values.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                preparePlayer();
            }
        });
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void seekToPercent(final double percent) {
        try {
            if (player != null) {
                long duration = player.getDuration();

                HLog.debug(logTag, "updateStreamPosition, duration: " + duration + " percent: " + percent);

                // A non-positive duration skips the seek and the bar refresh.
                if (duration > 0) {
                    // Duration is cut to hundreds, scaled, then multiplied back, so the target is
                    // a multiple of 100, e.g. percent 0.5 with 60050: 60050/100=600, 0.5*600=300,
                    // 300*100=30000.
                    long newPosition = (long) ((float) percent * (duration / 100)) * 100;
                    player.seekTo(newPosition, false);
                    // Bars are refreshed at once so they reflect the seek even when paused, since
                    // onUpdate only moves them while playing.
                    long time = (int) player.getCurrentPosition();
                    progressControl.setProgress((int) time, (int) duration);
                    curvedProgressControl.updateProgress((int) time, (int) duration);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void click(final Control control) {
        if(control == progressControl) {
            double progress = progressControl.getCursorPosition();
            // A negative cursor value counts as no valid hit on the bar and is ignored.
            if (progress >= 0) {
                seekToPercent(progress);
            }

        } else if(control == curvedProgressControl) {
            double progress = curvedProgressControl.getProgressFromCursor();
            if (progress >= 0) {
                seekToPercent(progress);
            }
        }
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
    }

    public void pausePlayback() {

        if (player != null) {
            player.pause();
        }
    }

    public void togglePlayback() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        }
    }

    /**
     * Builds the renderer source for the current URLs: type 0 uses DASH with a Widevine callback
     * built from the DRM license URL and token; type 3 uses the extractor builder with a separate
     * audio URI when one is given.
     */
    private ExoPlayerWrapper.RendererBuilder createRendererBuilder() {

        switch (playerType) {
            case 0: // DASH with Widevine DRM
               return new DashRendererBuilder(getResourcesManager().getContext(),
                        Constants.getUserAgent(), videoUrl,
                        new WidevineTestMediaDrmCallback(drmLicenseUrl, drmToken));

            case 3:
                return new ExtractorRendererBuilder(getResourcesManager().getContext(),
                        Constants.getUserAgent(),
                        Uri.parse(videoUrl), TextUtils.isEmpty(audioUrl) ? null : Uri.parse(audioUrl));
            default:
                // Any other playerType fails here, inside the posted preparePlayer call.
                throw new IllegalStateException("Unsupported type: " + playerType);
        }

    }

    /**
     * Always builds a fresh player: an existing one has its position saved and is released first.
     */
    private void preparePlayer() {
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            player.release();
            player = null;
        }

        // Cleared so onUpdate binds the display's texture to the new player on the next frame.
        surfaceTexture = null;

        if (player == null) {
            player = new ExoPlayerWrapper(createRendererBuilder());
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            player.setInternalErrorListener(this);
            // Seeks before prepare so playback starts at the saved position, which stays 0 until
            // some player has been released.
            player.seekTo(resumePosition, true);
            needsPrepare = true;
            player.setInfoListener(this);
        }

        if (needsPrepare) {
            player.prepare();
            needsPrepare = false;
        }

        if (surfaceTexture != null) {
            player.setSurface(new Surface(surfaceTexture));
        }

        // Playback begins as soon as the player is ready, since playWhenReady starts as true.
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Queues the teardown on the main looper, saving the position first so a later preparePlayer
     * resumes from it; the Surface and texture are dropped as well.
     */
    private synchronized void releasePlayer() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (player != null) {
                        resumePosition = player.getCurrentPosition();
                        player.release();
                        player = null;
                    }

                    if (surface != null) {
                        surface.release();
                        surface = null;
                    }
                    surfaceTexture = null;
                } catch (Exception e) {
                    // Failures during teardown are logged rather than thrown back to the looper.
                    HLog.error(logTag, e);
                }
            }
        });
    }

    /**
     * Only stored; it takes effect when init or a later mode change recomputes the glow's
     * visibility.
     */
    public void setGlowEnabled(boolean enabled) {
        glowEnabled = enabled;
    }


    /**
     * Applied at once to bars that already exist; before init, init reads the stored flag.
     */
    public void setProgressEnabled(boolean enabled) {
        progressEnabled = enabled;
        if(progressControl != null) {
            progressControl.setVisible(layoutMode != 2 && progressEnabled);
        }
        if(curvedProgressControl != null) {
            curvedProgressControl.setVisible(layoutMode == 2 && progressEnabled);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if(player != null) {
            player.setVolume(this.volume);
        }
    }

    public void setMuted(final boolean mute) {
        // Unmuting sets full volume 1, not the value that was in effect before muting.
        setVolume(mute ? 0 : 1);
    }

    public void setLayoutMode(int mode) {
        // Does nothing when the mode is unchanged, so repeated calls keep the current parent and
        // layout.
        if(this.layoutMode != mode) {
            this.layoutMode = mode;
            if(displayControl != null) {
                if(this.layoutMode == 2) {
                    displayControl.setPosition(0, 0, 0);
                    displayControl.setPivot(0, 0);
                } else {
                    displayControl.setPivot(0.5f, 0.5f);
                    displayControl.setPosition(0, 0, 0);
                }
                displayControl.setVideoType(this.layoutMode);
                displayControl.invalidateSize();
                // Outside mode 2 the display returns to the controls-group parent; mode 2 uses a
                // provider that also supplies this control's parent's resources.
                displayControl.setParent(this.layoutMode == 2 ? new ParentProvider() {
                    @Override
                    public float getAlpha() {
                        return PlayerExoControl.this.getAlpha();
                    }

                    @Override
                    public ResourcesManager getResourcesManager() {
                        return PlayerExoControl.this.parent.getResourcesManager();
                    }

                    @Override
                    public Animation startAnimation(Animation animation, Entity parent, String name, Interpolator interpolator) {
                        return PlayerExoControl.this.parent.startAnimation(animation, parent, name, interpolator);
                    }
                } : getControlsGroupParent());
            }
            if(glowControl != null) {
                glowControl.setVisible(layoutMode != 2 && glowEnabled);
            }
            if(progressControl != null) {
                progressControl.setVisible(layoutMode != 2 && progressEnabled);
            }
            if(curvedProgressControl != null) {
                curvedProgressControl.setVisible(layoutMode == 2 && progressEnabled);
            }
        }
    }
    // ExoPlayerWrapper.CaptionListener
    @Override
    public void onCues(List<Cue> cues) {
        // Each callback below is relayed to its matching listener field only when that field is
        // set; nothing here changes player state.
        if(captionListener != null){
            captionListener.onCues(cues);
        }
    }

    // ExoPlayerWrapper.Id3MetadataListener
    @Override
    public void onId3Metadata(List<Id3Frame> id3Frames) {
        if(id3Listener != null) {
            id3Listener.onId3Metadata(id3Frames);
        }
    }

    // ExoPlayerWrapper.Listener

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState){
        if(playerListener != null) {
            playerListener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onError(Exception e) {
        if(playerListener != null) {
            // Playback errors reach playerListener only; the player is left as it is, not
            // released.
            playerListener.onError(e);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if(playerListener != null) {
            playerListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onVideoFormatEnabled(Format format, int trigger, long mediaTimeMs) {
        // Format, bandwidth, load and decoder details all go to infoListener.
        if(infoListener != null) {
            infoListener.onVideoFormatEnabled(format, trigger, mediaTimeMs);
        }
    }

    @Override
    public void onAudioFormatEnabled(Format format, int trigger, long mediaTimeMs) {
        if(infoListener != null) {
            infoListener.onAudioFormatEnabled(format, trigger, mediaTimeMs);
        }
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        if(infoListener != null) {
            infoListener.onDroppedFrames(count, elapsedMs);
        }
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        if(infoListener != null) {
            infoListener.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
        }
    }

    @Override
    public void onLoadStarted(int sourceId, long mediaTimeMs, int dataSource, int dataType, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {
        if(infoListener != null) {
            infoListener.onLoadStarted(sourceId, mediaTimeMs, dataSource, dataType, format, mediaStartTimeMs, mediaEndTimeMs);
        }
    }

    @Override
    public void onLoadCompleted(int sourceId, long mediaTimeMs, int dataSource, int dataType, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long bytesLoaded, long elapsedSinceStartMs) {
        if(infoListener != null) {
            infoListener.onLoadCompleted(sourceId, mediaTimeMs, dataSource, dataType, format, mediaStartTimeMs, mediaEndTimeMs, bytesLoaded, elapsedSinceStartMs);
        }
    }

    @Override
    public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        if(infoListener != null) {
            infoListener.onDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
        }
    }

    @Override
    public void onAvailableRangeChanged(int textTrackCount, TimeRange activeChunkTimeRange) {
        if(infoListener != null) {
            infoListener.onAvailableRangeChanged(textTrackCount, activeChunkTimeRange);
        }
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        // Renderer, audio-track, decoder, crypto, load and DRM errors all go to errorListener
        // without stopping or releasing the player.
        if(errorListener != null) {
            errorListener.onRendererInitializationError(e);
        }
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        if(errorListener != null) {
            errorListener.onAudioTrackInitializationError(e);
        }
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        if(errorListener != null) {
            errorListener.onAudioTrackWriteError(e);
        }
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long elapsedSinceLastFeedMs, long totalElapsedMs) {
        if(errorListener != null) {
            errorListener.onAudioTrackUnderrun(bufferSize, elapsedSinceLastFeedMs, totalElapsedMs);
        }
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        if(errorListener != null) {
            errorListener.onDecoderInitializationError(e);
        }
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        if(errorListener != null) {
            errorListener.onCryptoError(e);
        }
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        if(errorListener != null) {
            errorListener.onLoadError(sourceId, e);
        }
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        // DRM session errors, raised on the DASH/Widevine path, are forwarded the same way.
        if(errorListener != null) {
            errorListener.onDrmSessionManagerError(e);
        }
    }
}
