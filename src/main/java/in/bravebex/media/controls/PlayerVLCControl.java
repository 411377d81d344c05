/*
 * Plays media through libVLC onto a PlayerDisplayControl, with a glow frame whose visibility
 * follows the layout mode. playUrl and playStream rebuild the LibVLC instance and MediaPlayer,
 * then pass a Media to playMedia, which sets and starts it only once the display's SurfaceTexture
 * is bound. Until then, onUpdate keeps polling updateSurface, which attaches the texture and
 * replays the pending media. On a URL change, the old fractional position is saved and reapplied
 * each frame until playback reaches it. A fixed event listener reapplies volume, loops or releases
 * at end of media, and notifies an optional state listener after each event.
 */
package in.bravebex.media.controls;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.animation.Interpolator;

import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.GlowingControl;
import in.bravebex.common.controls.PlayerDisplayControl;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.HLog;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PlayerVLCControl extends FrameLayout  {

    private static String logTag = PlayerVLCControl.class.getCanonicalName();

    private LibVLC libVlc = null;
    private MediaPlayer mediaPlayer;
    private Media media = null;
    private SurfaceTexture surfaceTexture;
    /**
     * Fraction of the media to return to after a rebuild; values of 0 or below mean nothing to
     * restore.
     */
    private float restorePosition = -1;

    private int scaleMode = 0;
    private PlayerDisplayControl displayControl = null;
    private GlowingControl glowControl = null;

    private String mediaUrl = null;
    private int layoutMode = 0;
    /**
     * Read only by the end-of-media event, to choose between replaying and releasing.
     */
    private boolean loopPlayback = false;
    private boolean active = true;

    private boolean glowVisible = true;
    private float aspectRatio = 1.7777f;
    /**
     * libVLC volume in percent, 100 being full; applied to every new player and again on opening
     * and playing events.
     */
    private int volume = 100;
    private boolean useParentProvider = true;
    /**
     * Options for each new LibVLC instance; setLibVlcOptions replaces the list, taking effect at
     * the next createPlayer.
     */
    private ArrayList<String> libVlcOptions;
    /**
     * Added to every Media passed through playMedia; the setter may replace it with null, which
     * skips adding.
     */
    private ArrayList<String> mediaOptions = new ArrayList<>();
    private OnStateChange stateListener = null;
    /**
     * Audio output module set on each new player; an empty or null value leaves libVLC's default.
     */
    private String audioOutput = "opensles_android";

    public PlayerVLCControl(final ResourcesManager resourcesManager) {
        super(resourcesManager);
        libVlcOptions = new ArrayList<>();
        libVlcOptions.add("--audio-time-stretch");// time stretching
        libVlcOptions.add("-vvv");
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
        // Width comes from height times aspectRatio before the display and glow copy the size.
        setWidth(getHeight() * aspectRatio);

        displayControl = new PlayerDisplayControl();
        displayControl.setSize(getWidth(), getHeight());
        displayControl.setStereoMode(scaleMode);
        displayControl.setVideoType(layoutMode);
        displayControl.setSortIndex(-100);
        if (layoutMode != 2) {
            displayControl.setPivot(0.5f, 0.5f);
        }
        addControl(displayControl);
        // In mode 2, when useParentProvider is set, the display takes alpha from this control and
        // animates through this control's parent.
        if(layoutMode == 2 && useParentProvider) {
            displayControl.setParent(new ParentProvider() {
                @Override
                public float getAlpha() {
                    return PlayerVLCControl.this.getAlpha();
                }
                @Override
                public Animation startAnimation(Animation animation, Entity parent, String name, Interpolator interpolator) {
                    return PlayerVLCControl.this.parent.startAnimation(animation, parent, name, interpolator);
                }
            });
        }

        glowControl = new GlowingControl();
        glowControl.setSize(displayControl.getWidth(), displayControl.getHeight());
        glowControl.setPivot(0.5f, 0.5f);
        // Drawn behind the display, whose sort index is -100.
        glowControl.setSortIndex(-200);
        glowControl.setBorderAndPadding(2.25f, 0.1f);
        glowControl.setZ(0.2f);
        glowControl.setVisible(layoutMode != 2 && glowVisible);
        addControl(glowControl);
    }

    @Override
    public void onUpdate(long dt) {
        super.onUpdate(dt);

        MediaPlayer mp = this.mediaPlayer;
        if (mp != null) {
            // Surface binding is retried every frame until the display provides a texture.
            updateSurface();

            if (mp.isPlaying()) {

                int duration = (int) (mediaPlayer.getLength() / 100);

                // Restore the position saved before the player was recreated
                if ( restorePosition > 0 && mp.getMedia() == media && surfaceTexture != null
                        && mp.isSeekable()) {

                    // Once the reported position reaches the target, the marker is cleared; until
                    // then setPosition is reissued each frame, e.g. a target of 0.4 keeps seeking
                    // while the position reads 0.0.
                    if (mp.getPosition() >= restorePosition) {
                        restorePosition = -1;
                    } else {
                        HLog.debug(logTag, "try restore: " + restorePosition + " time: " + mp.getPosition());
                        mp.setPosition(restorePosition);
                        HLog.debug(logTag, "try restore: " + mp.getPosition());
                    }
                }
            }
        }
    }

    private void updateSurface() {
        // A pending media is required because attaching the surface is followed by playMedia.
        if (surfaceTexture == null && media != null && mediaPlayer != null) {
            HLog.debug(logTag, "updateSurface()");

            surfaceTexture = displayControl.getSurfaceTexture();

            if (surfaceTexture != null) {
                IVLCVout vout = mediaPlayer.getVLCVout();
                vout.setVideoSurface(surfaceTexture);
                vout.attachViews();

                // With the texture now set, this call actually sets the media on the player and
                // starts it; media options are added to it again.
                playMedia(media);
            }
        }
    }

    @Override
    public void dismiss() {
        // Unlike a posted release, this runs synchronously on the calling thread before
        // super.dismiss.
        releasePlayer();
        super.dismiss();
    }

    @Override
    public char[] getIndices() {
        return null;
    }

    @Override
    public int getIndicesCount() {
        return 0;
    }

    /**
     * Records the media and adds mediaOptions on every call; without a surface it only records,
     * leaving updateSurface to start playback.
     */
    private void playMedia(@NonNull Media media) {
        HLog.debug(logTag, "playMedia, surfaceTexture: " + surfaceTexture);
        this.media = media;

        if(mediaOptions != null) {
            for(String option : mediaOptions) {
                this.media.addOption(option);
            }
        }

        if(surfaceTexture != null) {
            mediaPlayer.setMedia(this.media);
            mediaPlayer.play();
        }
    }

    public void playUrl(final String mediaUrl) {
        this.mediaUrl = mediaUrl;
        HLog.debug(logTag, "playUrl: " + this.mediaUrl);
        if (!TextUtils.isEmpty(this.mediaUrl)) {
            try {
                // Stays -1 when there was no player, so no restore is armed.
                float position = -1.0f;
                if (mediaPlayer != null) {
                    position = mediaPlayer.getPosition();
                }
                // The old position is read before this call because createPlayer releases the
                // current player.
                createPlayer();
                playMedia(new Media(libVlc, Uri.parse(this.mediaUrl)));
                // Armed only after the new media is handed over, so onUpdate applies it to that
                // media.
                restorePosition = position;

            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                HLog.error(logTag, "Illegal argument on playing video", ex);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                HLog.error(logTag, "Illegal state on playing video", ex);
            } catch (Exception ex) {
                ex.printStackTrace();
                HLog.error(logTag, "Exception on playing video", ex);
            }
        }
    }

    public void setLibVlcOptions(ArrayList<String> libVlcOptions) {
        this.libVlcOptions = libVlcOptions;
    }

    public void setMediaOptions(ArrayList<String> mediaOptions) {
        this.mediaOptions = mediaOptions;
    }

    /**
     * Passes the string to Media as a path rather than a parsed URI, and arms no position restore.
     */
    public void playStream(final String stream) {
        try {
            createPlayer();
            playMedia(new Media(libVlc, stream));
        } catch (Exception e) {
            HLog.error(logTag, e.toString());
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && !mediaPlayer.isReleased() && mediaPlayer.isPlaying();
    }

    public void seekToPercent(double percent1) {
        try  {
            final double percent = percent1;
            HLog.debug(logTag, "updateStreamPosition, percent: " + percent);
            if (mediaPlayer != null) {
                int duration = (int) (mediaPlayer.getLength() / 100);
                HLog.debug(logTag, "updateStreamPosition, duration: " + duration + " position: " + mediaPlayer.getPosition());

                // Requires a length of at least 100, e.g. 99/100 = 0 skips the seek.
                if(duration > 0) {
                    long newPosition = (int)(duration * percent);
                    // libVLC takes the position as a fraction of the media, so percent is passed
                    // straight through.
                    mediaPlayer.setPosition((float)percent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pausePlayback() {
        // The state listener is told only when a pause actually happened.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if(stateListener != null) {
                stateListener.onStateChanged();
            }
        }
    }

    public void togglePlayback() {
        if(mediaPlayer != null && !mediaPlayer.isReleased()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.play();
            }
            if (stateListener != null) {
                stateListener.onStateChanged();
            }
        } else if(media != null) {
            createPlayer();
            playMedia(media);
        }
    }

    /**
     * Releases first so only one LibVLC/MediaPlayer pair is held; output module, event listener
     * and stored volume are applied to each new player.
     */
    private void createPlayer() {
        releasePlayer();

        try {
            libVlc = new LibVLC(getResourcesManager().getContext(), libVlcOptions);
            mediaPlayer = new MediaPlayer(libVlc);
            if(!TextUtils.isEmpty(audioOutput)) {
                mediaPlayer.setAudioOutput(audioOutput);
            }
            mediaPlayer.setEventListener(eventListener);
            mediaPlayer.setVolume(volume);
            HLog.debug(logTag, "init setVolume: " + volume);
        } catch (Exception e) {
            HLog.error("Error creating player!", e.toString());
        }
    }

    /**
     * Detaches listeners and stops playback before releasing the media, then the player and the
     * library; clearing surfaceTexture makes updateSurface bind the texture to the next player.
     */
    private synchronized void releasePlayer() {
        // A null libVlc means nothing is held, so repeated calls are no-ops.
        if(libVlc != null) {
            Media media1 = mediaPlayer.getMedia();
            if(media1 != null) {
                media1.setEventListener(null);
                mediaPlayer.setEventListener(null);
                mediaPlayer.stop();
                mediaPlayer.setMedia(null);
                media1.release();
            }
            mediaPlayer.release();
            try {
                libVlc.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            libVlc = null;
            surfaceTexture = null;
            mediaPlayer = null;
        }
    }

    public void setAudioOutput(String audioOutput) {
        this.audioOutput = audioOutput;
    }

    public void setGlowVisible(boolean enabled) {
        glowVisible = enabled;
    }

    public void setStateListener(OnStateChange stateListener) {
        this.stateListener = stateListener;
    }

    public void setVolumeBalance(float leftRatio, float rightRatio) {
        if(mediaPlayer != null) {
            // Volume is the average of both ratios as a percent, e.g. 0.5 and 1.0 give (1.5*100)/2
            // = 75; without a player nothing is stored.
            volume = (int) ((leftRatio + rightRatio) * 100 / 2);
            mediaPlayer.setVolume(volume);
        }
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(final int volume) {
        // Without a player the value is discarded, so the next player gets the previous volume.
        if(mediaPlayer != null) {
            HLog.debug(logTag, "setVolume: " + volume);
            this.volume = volume;
            mediaPlayer.setVolume(this.volume);
        }
    }

    /**
     * Handles every player event; the state listener is called after each one, including events in
     * the default branch.
     */
    private final MediaPlayer.EventListener eventListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case 258: // opening
                case 260: // playing
                    // Reapplies the stored volume as the media opens and starts playing.
                    setVolume(volume);
                    break;
                case 265: // end reached
                    // Cleared so a replay or a later player does not seek back to the old spot.
                    restorePosition = -1;
                    if (loopPlayback && media != null) {
                        createPlayer();
                        playMedia(media);
                    } else {
                        releasePlayer();
                    }
                    break;
                default:
                    break;
            }
            if(stateListener != null) {
                stateListener.onStateChanged();
            }
        }
    };

    public long getPlaybackTime() {
        // Returns 0 when no player exists.
        return mediaPlayer != null ? mediaPlayer.getTime() : 0L;
    }

    public long getDuration() {
        return mediaPlayer != null ? mediaPlayer.getLength() : 0L;
    }


    public interface OnStateChange {
        void onStateChanged();
    }

    public void setMuted(final boolean mute) {
        float ratio = mute ? 0.0f : 1.0f;
        // Mute maps to 0 and unmute to full volume: (1+1)*100/2 = 100.
        setVolumeBalance(ratio, ratio);
    }

    public void setLayoutMode(int mode) {
        // Does nothing when the mode is unchanged; the display is re-pivoted and re-parented like
        // the Exo control, and the glow shows only outside mode 2.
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
                displayControl.setParent(this.layoutMode == 2 ? new ParentProvider() {
                    @Override
                    public float getAlpha() {
                        return PlayerVLCControl.this.getAlpha();
                    }

                    @Override
                    public ResourcesManager getResourcesManager() {
                        return PlayerVLCControl.this.parent.getResourcesManager();
                    }

                    @Override
                    public Animation startAnimation(Animation animation, Entity parent, String name, Interpolator interpolator) {
                        return PlayerVLCControl.this.parent.startAnimation(animation, parent, name, interpolator);
                    }
                } : getControlsGroupParent());
            }
            if(glowControl != null) {
                glowControl.setVisible(layoutMode != 2 && glowVisible);
            }
        }
    }
}
