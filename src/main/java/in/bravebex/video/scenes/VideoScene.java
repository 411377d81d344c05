/*
 * Shows a video in a scene that the user can look around in, using a VLC-based player control and
 * a floating controls fragment. onCreate builds and configures the player, adds the controls
 * fragment and applies the current view mode. onStart and onStop, through the started flag, decide
 * whether setVideoSource plays at once or only stores the path. The mode field and the
 * cursorHidden flag are shared state: applyMode and updateRotationLimits turn them into layout,
 * scale and rotation limits. Click and head-rotation callbacks toggle cursorHidden, and the
 * fragment's callbacks drive seek, play, volume and mode changes.
 */
package in.bravebex.video.scenes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bravebex.video.services.data.LocalVideoFileData;

import in.bravebex.common.controls.Control;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TouchInfo;
import in.bravebex.common.utils.HLog;
import in.bravebex.media.controls.PlayerVLCControl;
import in.bravebex.video.R;
import in.bravebex.video.fragments.PlayerControlsFragment;

import java.util.ArrayList;

import org.videolan.libvlc.util.HWDecoderUtil;
import org.videolan.libvlc.util.VLCUtil;

public class VideoScene extends ActionsScene implements
        PlayerControlsFragment.IVolumeProvider,
        PlayerControlsFragment.OnPlayerControlsListener {
    /**
     * Tag used for every log line written by this scene.
     */
    private static final String logTag = VideoScene.class.getSimpleName();
    private PlayerVLCControl playerControl = null;
    private PlayerControlsFragment controlsFragment = null;
    /**
     * When true, the cursor, the actions and the controls fragment are hidden, and outside modes 1
     * and 4 rotation is locked.
     */
    private boolean cursorHidden = false;
    /**
     * Set only between onStart and onStop; setVideoSource starts playback at once only while it is
     * true.
     */
    private boolean started = false;
    /**
     * View mode index from 0 to 4. applyMode maps it to a layout and scale pair, and
     * onViewModeClicked cycles it.
     */
    private int mode = 0;
    /**
     * Read once in onCreate for the fragment title; values set later by setVideoSource are only
     * stored.
     */
    private String title = null;
    private String mediaPath = null;

    public VideoScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        playerControl = new PlayerVLCControl(getResourcesManager());
        playerControl.setPosition(0, 0, 2);
        playerControl.setSize(0, 11.5f);
        // The mode is applied here and again through applyMode at the end, which also sets the
        // layout and the rotation limits.
        playerControl.setScaleMode(mode);

        int skipLoopFilter;
        // Always -1 here, so chooseSkipLoopFilter computes the level from the hardware.
        int mlfValuePref = -1;

        skipLoopFilter = chooseSkipLoopFilter(mlfValuePref);
        ArrayList<String> args = new ArrayList<String>();
        args.add("--audio-time-stretch");
        args.add("--avcodec-skiploopfilter");
        // The level is passed as a string; if no machine specs were found, this is "-1".
        args.add("" + skipLoopFilter);

        playerControl.setLibVlcOptions(args);

        ArrayList<String> mediaOptions = new ArrayList<>();
        mediaOptions.add(":input-fast-seek");

        playerControl.setMediaOptions(mediaOptions);

        final String amod = getAudioOutputModule();
        playerControl.setAudioOutput(amod);

        // The glow stays off unless the stored preference is true.
        boolean glow = getResourcesManager().getBooleanProperty("PREFERENCE_SCREEN_GLOWING", false);
        playerControl.setGlowVisible(glow);

        addControl(playerControl);

        controlsFragment = new PlayerControlsFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        controlsFragment.setDisableWhenTransparent(true);
        addControl(controlsFragment);

        // A negative half-width x offset centres the fragment horizontally.
        controlsFragment.setPosition(-controlsFragment.getWidth() / 2.0f, 7, 0);
        // Falls back to the app name when no title was set before onCreate.
        controlsFragment.setTitle(((!TextUtils.isEmpty(title)) ? title : getString(R.string.app_name)));
        controlsFragment.setListener(this);
        controlsFragment.setVolumeProvider(this);

        applyMode();
    }


    // Picks the decoder loop filter skip level from the device's CPU capabilities
    private static int chooseSkipLoopFilter(final int mlfValuePref) {
        int mlfValueComputed;
        if (mlfValuePref < 0) {
            VLCUtil.MachineSpecs hw = VLCUtil.getMachineSpecs();
            // With no specs, -1 is returned unchanged.
            if (hw == null)
                return mlfValuePref; //Keep current setting
            else if (hw.hasArmV6 && !hw.hasArmV7 || hw.hasMips)
                mlfValueComputed = 4;
            else if (hw.frequency >= 1200 && hw.processors > 2)
                mlfValueComputed = 1;
            else if (hw.bogoMIPS >= 1200 && hw.processors > 2) {
                mlfValueComputed = 1;
                HLog.debug(logTag, "Used bogoMIPS due to lack of frequency info");
            } else
                mlfValueComputed = 3;
        } else if (mlfValuePref > 4)
            mlfValueComputed = 3;
        else
            mlfValueComputed = mlfValuePref;

        return mlfValueComputed;
    }

    public static String getAudioOutputModule() {
        HWDecoderUtil.AudioOutput ao = HWDecoderUtil.getAudioOutputFromDevice();
        // Any device output other than OPENSLES falls back to the audiotrack module.
        return ao == HWDecoderUtil.AudioOutput.OPENSLES ? "opensles_android" : "android_audiotrack";
    }

    @Override
    public void onUpdate(long nDroppedMilliseconds) {
        if (playerControl != null) {

            final boolean playing = playerControl.isPlaying();
            final long duration = playerControl.getDuration();
            final long currentTime = playerControl.getPlaybackTime();

            if (controlsFragment != null){
                controlsFragment.setPlaying(playing);
                controlsFragment.setDuration(duration / 1000);
                controlsFragment.setCurrentTime(currentTime / 1000);
            }
        }
        super.onUpdate(nDroppedMilliseconds);
    }


    /**
     * Modes 1 and 4 always allow rotation within the ranges and reset X and Z. Other modes lock
     * rotation to zero while the cursor is hidden. When force is false, Y is set from the current
     * Euler Y angle. Actions and the fragment are then shown only while the cursor is visible.
     */
    private void updateRotationLimits(boolean force) {
        if ((mode == 1) || (mode == 4)) {
            setRanges(PI2, 1.5707964f, PI2);
            setAxisX(0.0f);
            setAxisZ(0.0f);
            float[] angles = getEuler();
            if ((!force) && (angles != null)) {
                setAxisY(angles[1]);
            }
        } else {
            if (cursorHidden) {
                setRanges(0.0f, 0.0f, 0.0f);
            } else {
                setRanges(PI2, 1.5707964f, PI2);
                setAxisX(0.0f);
                setAxisZ(0.0f);
            }
        }
        setActionsEnabled(!cursorHidden);
    }

    @Override
    public void setActionsEnabled(boolean enabled) {
        // Ties the controls fragment's visibility to the action state, so controlsFragment must
        // already exist when this is called.
        super.setActionsEnabled(enabled);
        controlsFragment.setVisible(enabled);
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        if (!super.onClick(control)) {
            float[] angles = getEuler();
            if (angles == null) {
                return true;
            }
            if (angles[0] < -((float) Math.PI / 3.0f)) {
                return true;
            }

            cursorHidden = !cursorHidden;
            updateRotationLimits(false);

        }
        return true;
    }

    @Override
    public boolean onTouchEvent(@NonNull TouchInfo touchInfo, @Nullable Control touchedControl) {
        boolean touchEventConsumed = true;

        // A touch with pointer id 3 in phase 1 pauses playback instead of reaching the base
        // handler. Errors are logged, and the event still counts as consumed.
        if ((touchInfo.getPointerId() == 3) && (touchInfo.getPhase() == 1)) {
            try {
                if (playerControl != null) {
                    playerControl.pausePlayback();
                }
            } catch (Exception e) {
                HLog.error(logTag, e);
            }
        } else {
            touchEventConsumed = super.onTouchEvent(touchInfo, touchedControl);
        }
        return touchEventConsumed;
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> res = new ArrayList<ActionItem>();
        res.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        return res;
    }

    @Override
    public void onActionClicked(int id) {
        super.onActionClicked(id);
        switch (id) {
            case 0:
                dismiss();
                break;
        }
    }

    @Override
    public boolean isCursorVisible() {
        return !cursorHidden;
    }

    public void setVideoFile(LocalVideoFileData videoFileData) {
        // Metadata may be null, in which case the title is null and the app name is used if
        // onCreate has not run yet.
        setVideoSource(videoFileData.getPath(), videoFileData.getMetadata() != null ? videoFileData.getMetadata().getTitle() : null);
    }

    public void setVideoSource(String mediaPath, String title) {
        this.title = title;
        this.mediaPath = mediaPath;
        // Before onStart, the path is only stored and onStart plays it. An empty path never starts
        // playback.
        if (started && (playerControl != null) && !TextUtils.isEmpty(this.mediaPath)){
            playerControl.playStream(this.mediaPath);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        started = true;
        if ((playerControl != null) && !TextUtils.isEmpty(mediaPath)) {
            playerControl.playStream(mediaPath);
        }
    }

    @Override
    public void onStop(){
        // Pauses before clearing started, so later setVideoSource calls only store the path until
        // the next onStart.
        if (playerControl != null){
            playerControl.pausePlayback();
        }
        started = false;
        super.onStop();
    }


    /**
     * Maps mode to a layout and scale pair: 0 gives (0,0), 1 gives (2,0), 2 gives (1,2), 3 gives
     * (1,1) and 4 gives (2,1). It then recomputes the rotation limits with force true, so Y is not
     * restored from the current angles.
     */
    private void applyMode(){
        if (playerControl != null){
            switch (mode) {
                case 0:
                    playerControl.setLayoutMode(0);
                    playerControl.setScaleMode(0);
                    break;
                case 1:
                    playerControl.setLayoutMode(2);
                    playerControl.setScaleMode(0);
                    break;
                case 2:
                    playerControl.setLayoutMode(1);
                    playerControl.setScaleMode(2);
                    break;
                case 3:
                    playerControl.setLayoutMode(1);
                    playerControl.setScaleMode(1);
                    break;
                case 4:
                    playerControl.setLayoutMode(2);
                    playerControl.setScaleMode(1);
                    break;
                default:
                    break;
            }
            updateRotationLimits(true);
        }
        if (controlsFragment != null){
            controlsFragment.setViewMode(mode);
        }
    }

    @Override
    public void onShowClicked() {
        // Always hides the cursor, unlike onClick, which toggles it.
        cursorHidden = true;
        updateRotationLimits(false);
    }

    @Override
    protected void fixRotate(float[] angles) {
        super.fixRotate(angles);
        if (cursorHidden) {
            // While the cursor is hidden, looking below -π/3 (about -60°) brings it back. This is
            // how the user leaves the hidden state.
            if (angles[0] < -((float) Math.PI / 3.0f)) {
                cursorHidden = false;
                updateRotationLimits(false);
            }
        }
    }

    @Override
    public void onSeek(double position) {
        if (playerControl != null){
            playerControl.seekToPercent(position);
        }
    }

    @Override
    public void onPlayClicked() {
        if (playerControl != null){
            playerControl.togglePlayback();
        }
    }

    @Override
    public void onViewModeClicked() {
        // Cycles through the modes 0 to 4, so mode 4 wraps to (4 + 1) % 5 = 0.
        mode = (mode + 1) % 5;
        applyMode();
    }

    @Override
    public float getVolume() {
        // Scales the player's volume down by 100 for the fragment; with no player it reports 0.
        return (playerControl != null) ? playerControl.getVolume() / 100.0f : 0;
    }

    @Override
    public void onVolumeChanged(float volume) {
        if (playerControl != null){
            // Scales by 100 and truncates, so 0.757 becomes 75.
            playerControl.setVolume((int)(100.0f * volume));
        }
    }
}
