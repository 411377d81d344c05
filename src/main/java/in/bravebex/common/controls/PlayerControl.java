package in.bravebex.common.controls;

import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Surface;
import android.view.animation.Interpolator;

import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.HLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.URLDecoder;

public class PlayerControl extends FrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, OnControlClick {


    /**
     * Log tag for the HLog calls below; playFile logs under its own literal tag instead.
     */
    private static String TAG = PlayerControl.class.getCanonicalName();

    /**
     * Null before init and again after dismiss; the play/pause/seek helpers check for this, but
     * playUrl and playFile use it unchecked, so they need init first and must not run after
     * dismiss.
     */
    protected MediaPlayer player;
    /**
     * Stereo layout forwarded to the display: 0 mono, 1 over/under, 2 side by side.
     */
    private int mode = 0;
    private PlayerDisplayControl playerDisplayControl = null;
    private ProgressControl progressControl = null;
    private GlowingControl glowingBackground = null;
    private String url = null;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private OnStateChange listener = null;
    // 2 is the 360-degree (sphere) video type
    private int videoType = 0;
    /**
     * Read only by playUrl and playFile, so a change takes effect on the next play call.
     */
    private boolean looping = false;
    /**
     * Read in onPrepared; false leaves a prepared video paused instead of playing.
     */
    private boolean autoplay = true;
    private boolean glowingVisible = true;
    private boolean progressVisible = true;
    /**
     * Width-to-height ratio applied once in init, so setK must come before it; 1.7777 is about
     * 16:9.
     */
    private float aspectRatio = 1.7777f;
    private boolean fakeParentFor360Video = true;


    public PlayerControl(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    /**
     * Forwarded at once if the display exists; otherwise init applies it. The display compares
     * against its own stored mode, so resending the same value after a video-type change still
     * rebuilds its texture coordinates.
     */
    public void setMode(int mode) {
        this.mode = mode;

        if (playerDisplayControl != null) {
            playerDisplayControl.setStereoMode(this.mode);
        }
    }

    @Override
    public void init() {
        super.init();
        // Width follows the height, e.g. a height of 9 with 1.7777 gives 16.
        setWidth(getHeight() * aspectRatio);
        playerDisplayControl = new PlayerDisplayControl();
        playerDisplayControl.setSize(getWidth(), getHeight());
        // The video type must be set before the stereo mode, because the display's setVideoType
        // resets its stored mode to -1 and so forces setStereoMode to rebuild the texture
        // coordinates.
        playerDisplayControl.setVideoType(videoType);
        playerDisplayControl.setStereoMode(mode);
        // Sort order is glow -200, video -100, bar 10, so the glow sits behind the video and the
        // bar in front.
        playerDisplayControl.setSortIndex(-100);
        // A flat video is centred on its pivot; a 360 sphere keeps the default pivot so it stays
        // around its own origin.
        if (videoType != 2) {
            playerDisplayControl.setPivot(0.5f, 0.5f);
        }

        addControl(playerDisplayControl);

        if (videoType == 2 && fakeParentFor360Video) {
            // For 360 video the display reads alpha from this control and sends animations to this
            // control's own parent, instead of using its normal group parent.
            playerDisplayControl.setParent(new ParentProvider() {
                @Override
                public float getAlpha() {
                    return PlayerControl.this.getAlpha();
                }

                @Override
                public Animation startAnimation(Animation animation, Entity entity, String s, Interpolator interpolator) {
                    return PlayerControl.this.parent.startAnimation(animation, entity, s, interpolator);
                }
            });
        }
        progressControl = new ProgressControl(getResourcesManager());
        progressControl.setSize(15.0f, 2.0f);
        progressControl.setPivot(0.5f, 0.5f);
        progressControl.setZ(-0.2f);
        progressControl.setSortIndex(10);
        // Places the bar 2.5 units past the bottom of the video, using the display's size set just
        // above.
        progressControl.setY(playerDisplayControl.getBottom() + 1f + 1.5f);
        progressControl.setOnClickListener(this);
        // Hidden for 360 video whatever progressVisible says; setVideoType and setProgressVisible
        // reapply the same rule.
        progressControl.setVisible(videoType != 2 && progressVisible);

        addControl(progressControl);

        glowingBackground = new GlowingControl();
        glowingBackground.setSize(playerDisplayControl.getWidth(), playerDisplayControl.getHeight());
        glowingBackground.setPivot(0.5f, 0.5f);
        glowingBackground.setSortIndex(-200);
        glowingBackground.setBorderAndPadding(2.25f, 0.1f);
        glowingBackground.setZ(0.2f);
        glowingBackground.setVisible(videoType != 2 && glowingVisible);

        addControl(glowingBackground);

        player = new MediaPlayer();
        // This looping value lasts only until the first playUrl or playFile, which replace it with
        // the looping field.
        player.setLooping(true);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);

        // Binds the display's SurfaceTexture to the player now; onUpdate calls this again every
        // frame, but it does work only while surfaceTexture is still null.
        updateSurface();
    }

    @Override
    public void onUpdate(long timeDelta) {
        super.onUpdate(timeDelta);

        // After dismiss player is null, so per-frame work stops.
        if (player != null) {
            updateSurface();

            // The bar moves only while playing; a seek while paused updates it directly in
            // updateStreamPosition.
            if (player.isPlaying()) {
                progressControl.setProgress(player.getCurrentPosition(), player.getDuration());
            }
        }
    }

    /**
     * Wraps the display's SurfaceTexture in a Surface once, then keeps both; dismiss releases the
     * Surface, and the display owns and releases the SurfaceTexture.
     */
    private void updateSurface() {
        if (surfaceTexture == null) {
            HLog.debug(TAG, "updateSurface()");
            surfaceTexture = playerDisplayControl.getSurfaceTexture();
            surface = new Surface(surfaceTexture);
            player.setSurface(surface);
        }
    }

    @Override
    public void dismiss() {

        // The player is reset before release, and the field is nulled so the null-checked helpers
        // become no-ops.
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }

        super.dismiss();
    }

    /**
     * Resets the player, so whatever was playing stops. With a null or empty URL nothing is loaded
     * and the player stays idle. Errors are logged and not rethrown, so the caller sees no failure
     * and no state change is reported.
     */
    public void playUrl(String url) {
        this.url = url;
        HLog.debug(TAG, "playUrl: " + this.url);

        player.reset();
        player.setLooping(looping);
        if (!TextUtils.isEmpty(this.url)) {
            try {
                player.setDataSource(URLDecoder.decode(this.url, "UTF-8"));// percent-encoded address is decoded first
                // Preparation is asynchronous; onPrepared starts playback later.
                player.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                HLog.error(TAG, "Illegal argument on playing video", e);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                HLog.error(TAG, "Illegal state on playing video", e);
            } catch (IOException e) {
                e.printStackTrace();
                HLog.error(TAG, "IOException on playing video", e);
            }
        }
    }

    /**
     * Plays a byte range of an open file. The same descriptor, offset and length go first to a
     * metadata reader to size the display, then to the player. Any failure, including unparsable
     * metadata, is logged, and the player is left reset without a source.
     */
    public void playFile(FileDescriptor fd, long offset, long length) {
        try {
            player.reset();
            player.setLooping(looping);

            // Fallback frame size used when the width or height metadata is missing.
            float vidHeight = 360;
            float vidWidth = 640;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(fd, offset, length);
                if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) != null
                        && retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) != null) {
                    vidHeight = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    vidWidth = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                }
                else
                    HLog.error("BraveBexPlayer.playFile", "One of the metadata retrieved is null");
            } finally {
                // The reader is released in finally so it is freed even when setDataSource or
                // parsing throws.
                retriever.release();
            }

            // Keeps the display height and scales the width to the video's aspect, e.g. 1920x1080
            // at height 9 gives 16. The glow background keeps the size it got in init.
            float newWidth = vidWidth*getHeight()/vidHeight;

            if (newWidth != playerDisplayControl.getWidth())
                playerDisplayControl.setSize(newWidth, getHeight());

            player.setDataSource(fd, offset, length);
            player.prepareAsync();
        } catch (Exception e) {
            HLog.error("BraveBexPlayer.playFile", "Exception on trying to open file", e);
            e.printStackTrace();
        }
    }

    /**
     * Same as the descriptor overload, but it reads the video from a path, and failures are logged
     * under TAG with only the exception text.
     */
    public void playFile(String path) {
        try {
            player.reset();
            player.setLooping(looping);


            float vidHeight = 360;
            float vidWidth = 640;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) != null
                        && retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) != null) {
                    vidHeight = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    vidWidth = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                }
                else
                    HLog.error("BraveBexPlayer.playFile", "One of the metadata retrieved is null");
            } finally {
                retriever.release();
            }

            float newWidth = vidWidth*getHeight()/vidHeight;

            if (newWidth != playerDisplayControl.getWidth())
                playerDisplayControl.setSize(newWidth, getHeight());

            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            HLog.error(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * False both before preparation finishes and after dismiss.
     */
    public boolean isPlaying() {
        return player != null && player.isPlaying();

    }

    /**
     * The position is a fraction of the duration, e.g. 0.25 of 240000 ms seeks to 60000 ms. A
     * duration of zero or less, such as when it is not yet known, skips the seek. The bar is set
     * at once because onUpdate refreshes it only while playing.
     */
    public void updateStreamPosition(double position) {

        try {
            if (player != null) {
                int duration = player.getDuration();
                if (duration > 0) {
                    int seek = (int) (duration * position);
                    player.seekTo(seek);
                    progressControl.setProgress(seek, duration);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {

        // Setting 0 of 1 empties the bar.
        if (progressControl != null) progressControl.setProgress(0, 1);


        if (listener != null) {
            listener.onStateChanged();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        try {
            // Uses the field rather than the callback argument. Starting and then at once pausing
            // leaves a non-autoplay video prepared and paused at its start. The listener is told
            // in both cases.
            this.player.start();
            if (!autoplay) {
                this.player.pause();
            }
            if (listener != null) {
                listener.onStateChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void click(Control control) {
        // Only bar clicks are handled; a negative position means the cursor was not on the bar, so
        // no seek happens.
        if (control == progressControl) {
            double position = progressControl.getCursorPosition();
            if (position >= 0) {
                updateStreamPosition(position);
            }
        }
    }

    /**
     * Notifies only when it actually paused something; onPlay likewise notifies only when it
     * actually started playback.
     */
    public void onPause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            if (listener != null) {
                listener.onStateChanged();
            }
        }
    }

    /**
     * Toggles whatever the current state is, and always notifies.
     */
    public void onPlayOrPause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
            if (listener != null) {
                listener.onStateChanged();
            }
        }
    }

    public void onPlay() {
        if (player != null && !player.isPlaying()) {
            player.start();
            if (listener != null) {
                listener.onStateChanged();
            }
        }
    }

    public interface OnStateChange {
        void onStateChanged();
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void setFakeParentFor360Video(boolean fakeParentFor360Video) {
        this.fakeParentFor360Video = fakeParentFor360Video;
    }

    /**
     * Only stored; it takes effect in init or on the next setVideoType change, unlike
     * setProgressVisible, which applies at once.
     */
    public void setGlowingVisible(boolean glowingVisible) {
        this.glowingVisible = glowingVisible;
    }

    public void setProgressVisible(boolean progressVisible) {
        this.progressVisible = progressVisible;
        if (progressControl != null) {
            progressControl.setVisible(videoType != 2 && this.progressVisible);
        }
    }

    public void setOnStateChange(OnStateChange listener) {
        this.listener = listener;
    }

    /**
     * Draws no geometry of its own; the children render.
     */
    @Override
    public char[] getIndices() {
        return null;
    }

    @Override
    public int getIndicesCount() {
        return 0;
    }

    /**
     * Maps mute to volume 0 and unmute to 1 on both channels. Nothing is stored, so a call before
     * init or after dismiss has no lasting effect.
     */
    public void setMute(boolean mute) {
        float volume = mute ? 0 : 1;
        if (player != null) {
            player.setVolume(volume,volume);
        }
    }

    public void setVideoType(int videoType) {
        // Does nothing if the type is unchanged.
        if (this.videoType != videoType) {
            this.videoType = videoType;

            if (playerDisplayControl != null) {
                // For 360 video the sphere sits at the origin on a (0, 0) pivot; a flat quad is
                // centred. invalidateSize below makes the display rebuild its geometry for the new
                // type.
                if (this.videoType == 2) {
                    playerDisplayControl.setPosition(0, 0, 0);
                    playerDisplayControl.setPivot(0f, 0f);
                } else {
                    playerDisplayControl.setPivot(0.5f, 0.5f);
                    playerDisplayControl.setPosition(0, 0, 0);
                }
                // The display's setVideoType also resets its stereo mode to -1, so setMode has to
                // be called again for the layout to be rebuilt.
                playerDisplayControl.setVideoType(this.videoType);
                playerDisplayControl.invalidateSize();
            }

            if (glowingBackground != null) {
                glowingBackground.setVisible(this.videoType != 2 && glowingVisible);
            }
            if (progressControl != null) {
                progressControl.setVisible(this.videoType != 2 && progressVisible);
                playerDisplayControl.setParent(this.videoType == 2 ? new ParentProvider() {
                    @Override
                    public float getAlpha() {
                        return PlayerControl.this.getAlpha();
                    }

                    @Override
                    public Animation startAnimation(Animation animation, Entity entity, String s, Interpolator interpolator) {
                        return PlayerControl.this.parent.startAnimation(animation, entity, s, interpolator);
                    }
                } : getControlsGroupParent());
            }
        }
    }

    /**
     * Sets aspectRatio, which init reads only once.
     */
    public void setK(float k) {
        this.aspectRatio = k;
    }

}
