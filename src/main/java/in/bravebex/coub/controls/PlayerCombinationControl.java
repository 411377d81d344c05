package in.bravebex.coub.controls;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import in.bravebex.common.controls.PlayerControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.utils.HLog;

import java.io.IOException;
import java.net.URLDecoder;

/**
 * The player control with a second MediaPlayer for a separate audio track, as Coub serves video
 * and audio apart. Both play and pause together, and it waits for both to be prepared.
 * Status: 0 nothing loaded, 1 loading, 2 buffering, 3 ready, 4 error. Each change raises the
 * update flag that the scene polls with needUpdate and clears with resetUpdate.
 */
public class PlayerCombinationControl extends PlayerControl
        implements MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    private static final String TAG = PlayerCombinationControl.class.getSimpleName();

    private MediaPlayer audioPlayer;
    private OnPreparedListener preparedListener = null;
    private boolean looping = false;
    private boolean withAudio = false;
    private boolean videoPrepared = false;
    private boolean audioPrepared = false;
    private volatile int status = 0;
    private volatile boolean updateNeeded = false;

    public PlayerCombinationControl(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    @Override
    public void init() {
        super.init();
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        audioPlayer = new MediaPlayer();
        audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        audioPlayer.setOnPreparedListener(this);
        audioPlayer.setOnErrorListener(this);
    }

    @Override
    public void dismiss() {
        if (audioPlayer != null) {
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }
        super.dismiss();
    }

    @Override
    public void setLooping(boolean looping) {
        super.setLooping(looping);
        this.looping = looping;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    /**
     * Without an audio url only the video is played. Playback waits for the listener's
     * onPlayOrPause(true) once both players are prepared.
     */
    public void playUrl(String videoUrl, String audioUrl) {
        withAudio = !TextUtils.isEmpty(audioUrl);
        videoPrepared = false;
        audioPrepared = !withAudio;
        setStatus(1);
        playUrl(videoUrl);
        audioPlayer.reset();
        audioPlayer.setLooping(looping);
        if (withAudio) {
            try {
                audioPlayer.setDataSource(URLDecoder.decode(audioUrl, "UTF-8"));
                audioPlayer.prepareAsync();
            } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                HLog.error(TAG, "audio: " + audioUrl, e);
                setStatus(4);
            }
        }
    }

    /**
     * Replaces the base's autoplay: nothing starts here, the listener decides.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == audioPlayer) {
            audioPrepared = true;
        } else {
            videoPrepared = true;
        }
        if (videoPrepared && audioPrepared && status != 4) {
            setStatus(3);
            if (preparedListener != null) {
                preparedListener.onPrepared();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        HLog.error(TAG, "player error " + what + "/" + extra);
        setStatus(4);
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setStatus(2);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setStatus(3);
        }
        return false;
    }

    /**
     * Starting needs both players prepared (status 3); pausing works in any status.
     */
    public void onPlayOrPause(boolean play) {
        if (!play) {
            onPause();
        } else if (status == 3 && player != null) {
            if (!player.isPlaying()) {
                player.start();
            }
            if (withAudio && !audioPlayer.isPlaying()) {
                audioPlayer.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (withAudio && audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
    }

    @Override
    public void setMute(boolean mute) {
        super.setMute(mute);
        if (audioPlayer != null) {
            float volume = mute ? 0 : 1;
            audioPlayer.setVolume(volume, volume);
        }
    }

    public int getStatus() {
        return status;
    }

    public boolean needUpdate() {
        return updateNeeded;
    }

    public void resetUpdate() {
        updateNeeded = false;
    }

    private void setStatus(int status) {
        if (this.status != status) {
            this.status = status;
            updateNeeded = true;
        }
    }

    public interface OnPreparedListener {
        void onPrepared();
    }
}
