/*
 * Builds and drives a player control bar inside the scene framework. init creates the background,
 * the time and title labels, a seek bar, the play, sound, show and view-mode buttons, and a hidden
 * volume panel, and updateSize lays them out by the current width. A button click plays a short
 * scale-and-fade animation and then dispatches on the button's uid in onControlAction, which
 * forwards play, show, view-mode and volume actions to the OnPlayerControlsListener; seeks reach
 * the listener from the seek bar's click handler. The sound button swaps the main buttons for the
 * volume bar and its plus and minus buttons, and a focus-lost event on an invisible area swaps
 * them back.
 */
package in.bravebex.video.fragments;

import android.text.TextUtils;
import android.view.animation.BaseInterpolator;
import android.view.animation.Interpolator;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls20.ButtonControl;
import in.bravebex.common.controls20.ProgressControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.HLog;

import java.util.Locale;

public class PlayerControlsFragment
        extends FrameLayout {
    private RectangleControl background;
    private TextboxControl currentTimeText;
    private TextboxControl durationText;
    private TextboxControl titleText;
    private ProgressControl progressBar;
    private ButtonControl playButton;
    private ButtonControl soundButton;
    private ButtonControl showButton;
    private ButtonControl viewModeButton;
    private TextboxControl modeLabel;
    private ButtonControl soundIncButton;
    private ButtonControl soundDecButton;
    private ProgressControl volumeBar;
    private RectangleControl focusArea;

    /**
     * Selects the view-mode button sprites in updateViewModeButton; 0 to 4 have sprites, and any
     * other value leaves the current ones.
     */
    private int viewMode = 0;
    /**
     * Starts at 1, and setDuration accepts only positive values, so the seek bar's total is never
     * zero or negative.
     */
    private long duration = 1;

    /**
     * Treated as whole seconds by formatTime, and stored as the int-narrowed value from
     * setCurrentTime.
     */
    private long currentTime = 0;
    private OnPlayerControlsListener listener = null;
    private IVolumeProvider volumeProvider = null;
    /**
     * Percent from 0 to 100; applyVolume and setVolumeLevel both clamp into that range.
     */
    private int volume = 100;
    /**
     * Change per plus or minus press, so four presses cross the whole range.
     */
    private int volumeStep = 25;
    /**
     * Read by init, so a title set before init still appears.
     */
    protected String title = null;
    private boolean playing = false;

    /**
     * Queried each time the volume panel opens, to resync the bar; the returned fraction is scaled
     * by 100 in setVolume.
     */
    public interface IVolumeProvider {
        float getVolume();
    }

    /**
     * onSeek receives the seek bar's raw cursor position, and onVolumeChanged receives the percent
     * volume divided by 100.
     */
    public interface OnPlayerControlsListener {
        void onSeek(double d);

        void onShowClicked();

        void onViewModeClicked();

        void onVolumeChanged(float volume);

        void onPlayClicked();
    }

    public PlayerControlsFragment(
            SceneManager sceneManager,
            ResourcesManager resourcesManager,
            SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void init() {
        super.init();
        // Sets the bar size before any child is built, because the seek bar width and the button x
        // positions below are read from getWidth.
        setSize(20.8f, 4.5499997f);

        background = new RectangleControl();
        background.setZ(0.2f);
        background.setPivot(0, 0);
        background.setColor(0.12f, 0.12f, 0.12f);
        background.setAlpha(0.7f);
        background.setDisableWhenTransparent(true);
        background.setAutoClick(false);
        addControl(background);
        // The background's click listener is empty, so a click on it triggers no action.
        background.setOnClickListener(new OnControlClick() {
            @Override
            public void click(final Control control) {
            }
        });

        this.currentTimeText = new TextboxControl();
        this.currentTimeText.setSize(0, 0.65f);
        this.currentTimeText.setTextColor(0xffffffff);
        this.currentTimeText.setAutoWidth(true);
        // This local shadows the field and holds formatTime(0), "0:00"; it also seeds the duration
        // text, which shows a real duration only after setDuration changes it.
        String currentTime = formatTime(0);
        this.currentTimeText.setText(currentTime);

        addControl(this.currentTimeText);

        this.durationText = new TextboxControl();
        this.durationText.setSize(0.0f, 0.65f);
        this.durationText.setTextColor(0xffffffff);
        this.durationText.setAutoWidth(true);
        this.durationText.setText(currentTime);
        addControl(this.durationText);

        this.titleText = new TextboxControl();
        this.titleText.setSize(0.0f, 0.65f);
        this.titleText.setTextColor(0xFFa0a0a0);
        this.titleText.setAutoWidth(true);

        // The title may already have been set through setTitle before init; otherwise the label
        // text stays unset.
        if (!TextUtils.isEmpty(title)) {
            this.titleText.setText(title);
        }
        addControl(this.titleText);

        final ResourcesManager resources = getResourcesManager();

        this.progressBar = new ProgressControl(resources);
        // Width minus 0.65, with x at 0.325, leaves a 0.325 margin on each side.
        this.progressBar.setSize(getWidth() - 0.65f, 1.3f);
        this.progressBar.setFixedSize(0.97499996f);
        this.progressBar.setPivot(0.0f, 0.5f);
        this.progressBar.setX(0.65f * 0.5f);
        this.progressBar.setIndicatorSprite(resources.findSprite("progress_selector"));
        this.progressBar.setSprites(
                resources.findSprite("progress_background"),
                resources.findSprite("progress_background_select")
        );
        // Uses the stored fields, so a time or duration set before init is reflected in the bar.
        this.progressBar.setProgress(this.currentTime, this.duration);
        this.progressBar.setDisableWhenTransparent(true);
        this.progressBar.setOnClickListener(new OnControlClick() {
            @Override
            public void click(final Control control) {
                if (listener != null) {
                    // Passes the cursor position unconverted; mapping it to a time is left to the
                    // listener.
                    listener.onSeek((PlayerControlsFragment.this.progressBar.getCursorX()));
                }
            }
        });

        addControl(this.progressBar);

        final float width = getWidth();
        final float centerX = width * 0.5f;
        final float centerY = 2.6f;
        final float gap = 1.3f;
        final float buttonSize = 1.3f;
        // The last argument is the uid that onControlAction switches on. With gap and buttonSize
        // both 1.3, the play and show centres sit 1.95 either side of centerX; for a width of 20.8
        // that gives 8.45, 10.4 and 12.35.
        this.playButton = createButton(
                centerX - gap - buttonSize * 0.5f,
                centerY, "play_icon_normal", "play_icon_active", 2);
        this.playButton.setDisableWhenTransparent(true);

        this.soundButton = createButton(
                centerX,
                centerY, "sound_icon_normal", "sound_icon_active", 1);

        this.soundButton.setDisableWhenTransparent(true);

        this.showButton = createButton(
                centerX + gap + buttonSize * 0.5f,
                centerY, "show_icon_normal", "show_icon_active", 8);

        this.showButton.setDisableWhenTransparent(true);

        // Centred one button width in from the right edge, 20.8 - 1.3 = 19.5 for a width of 20.8;
        // uid 9 maps to onViewModeClicked.
        this.viewModeButton = createButton(
                width - buttonSize * 0.5f - buttonSize * 0.5f,
                centerY, "2d_view_mode", "2d_view_mode_active",
                9);
        // Sits just under the view-mode button, its top at centerY plus half a button.
        this.modeLabel = createTextbox(
                this.viewModeButton.getX(), centerY + buttonSize * 0.5f,
                "MODE");
        // Stays invisible at alpha 0 and is not focusable until showVolumeControls makes it
        // focusable; its size is set in updateSize.
        this.focusArea = new RectangleControl();
        this.focusArea.setColor(1, 1, 1);
        this.focusArea.setPivot(0.5f, 0.5f);
        this.focusArea.setAlpha(0);
        this.focusArea.setFocusable(false);
        this.focusArea.setPosition(width * 0.5f, centerY, -0.1f);
        this.focusArea.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(final Control control) {
            }

            @Override
            public void onFocusLost(final Control control) {
                // Returns to the main buttons only when the control losing focus is focusable;
                // focusArea is made focusable only by showVolumeControls.
                if (control.isFocusable()) {
                    showMainControls();
                }
            }
        });

        addControl(this.focusArea);

        // The bar is 6.75 buttons wide (8.775). The minus and plus centres sit (1.3 + 8.775) / 2 =
        // 5.0375 from centerX, so each button's inner edge meets a bar end at 4.3875. Both start
        // invisible, with uids 50 and 40.
        this.soundDecButton = createButton(
                centerX - (buttonSize + buttonSize * 6.75f) * 0.5f,
                centerY, "sound_dec_icon_normal", "sound_dec_icon_active",
                50);
        this.soundDecButton.setZ(-0.12f);
        this.soundDecButton.setAlpha(0);
        this.soundIncButton = createButton(
                centerX + (buttonSize + buttonSize * 6.75f) * 0.5f,
                centerY, "sound_inc_icon_normal", "sound_inc_icon_active",
                40);
        this.soundIncButton.setZ(-0.12f);
        this.soundIncButton.setAlpha(0);
        this.volumeBar = new ProgressControl(getResourcesManager());
        this.volumeBar.setSize(buttonSize * 6.75f, 1.3f);
        this.volumeBar.setPivot(0, 0.5f);
        this.volumeBar.setPosition(centerX - buttonSize * 6.75f * 0.5f, centerY, -0.1f);
        // Progress is volume out of 100, so the initial 100 fills the bar.
        this.volumeBar.setProgress(this.volume, 100L);
        this.volumeBar.setDisableWhenTransparent(true);
        this.volumeBar.setIndicatorSprite(resources.findSprite("progress_selector"));
        this.volumeBar.setSprites(
                resources.findSprite("progress_background"),
                resources.findSprite("progress_background_select"));
        this.volumeBar.setOnClickListener(new OnControlClick() {
            @Override
            public void click(final Control control) {
                // A cursor of 0.37 becomes 37 after truncation; values outside 0 to 100 are
                // clamped by applyVolume, which also notifies the listener.
                applyVolume((int) (100.0D * (double) volumeBar.getCursorX()));
            }
        });

        this.volumeBar.setAlpha(0);
        addControl(this.volumeBar);
        invalidateSize();
    }

    @Override
    public void updateSize() {
        // Runs after the base sizing so that getWidth gives the new width used for the positions
        // below.
        super.updateSize();
        final float width = getWidth();
        final float centerX = width / 2;

        this.background.setSize(width, getHeight());
        // 0.325 is half the 0.65 text height and serves as the margin for the top text row;
        // durationText is anchored by pivot 1, so its right end sits at the same margin from the
        // right edge.
        this.currentTimeText.setPosition(0.65f * 0.5f, 0.65f * 0.5f, 0);
        this.durationText.setPivot(1, 0);
        this.durationText.setPosition(width - 0.65f * 0.5f, 0.65f * 0.5f, 0);
        this.titleText.setPivot(0.5f, 0.0f);
        this.titleText.setPosition(centerX, 0.65f * 0.5f, 0);
        this.titleText.setCentered();
        this.progressBar.setPosition(0.65f * 0.5f, 1.3f, -0.1f);
        // 11.7 by 1.95, centred on the button row by its 0.5 pivot.
        this.focusArea.setSize(14.0f - 2.3f, 1.9499999f);
        // Re-centres the volume bar for the current width; the minus and plus buttons keep the
        // positions set in init.
        this.volumeBar.setX(centerX - this.volumeBar.getWidth() / 2);
    }

    private TextboxControl createTextbox(
            final float x, final float y,
            final String text) {
        final TextboxControl textbox = new TextboxControl();
        textbox.setPivot(0.5f, 0);
        textbox.setSize(0, 0.65f);
        textbox.setTextColor(0xffffffff);
        textbox.setAutoWidth(true);
        textbox.setCentered();
        textbox.setPosition(x, y, 0);
        textbox.setText(text);
        textbox.setDisableWhenTransparent(true);
        addControl(textbox);
        return textbox;
    }

    /**
     * Creates a 1.3-square button centred on (x, y), tags it with id as its uid and adds it to
     * this layout; an empty sprite name leaves that sprite unset. Clicks go through
     * startClickAnimation instead of acting directly.
     */
    private ButtonControl createButton(
            final float x, final float y,
            final String textureName, final String focusedTextureName,
            final int id) {
        final ResourcesManager resources = getResourcesManager();
        final ButtonControl button = new ButtonControl();
        button.setUid(id);
        button.setPivot(0.5f, 0.5f);
        button.setPosition(x, y, 0);
        button.setSize(1.3f, 1.3f);
        button.setDisableWhenTransparent(true);
        if (!TextUtils.isEmpty(textureName))
            button.setNormalSprite(
                    resources.findSprite(textureName));
        if (!TextUtils.isEmpty(focusedTextureName))
            button.setFocusedSprite(
                    resources.findSprite(focusedTextureName));
        button.setOnClickListener(new OnControlClick() {
            @Override
            public void click(final Control control) {
                startClickAnimation(control);
            }

        });

        addControl(button);
        return button;
    }

    /**
     * Plays a 100 ms pulse on the clicked button through the parent's animation system and runs
     * the button's action when it finishes. With no parent, or when startAnimation returns null,
     * the action runs at once so the click still takes effect.
     */
    private void startClickAnimation(final Control button) {
        if (parent == null) {
            HLog.error("control", "can't start animation without parent ");
            onControlAction(button);
            return;
        }

        final ResourcesManager resources = parent.getResourcesManager();
        // Decelerates when this layout's alpha is above its target alpha and accelerates
        // otherwise; there is no interpolator when the parent has no resources manager.
        final BaseInterpolator interpolator =
                resources == null ?
                        null :
                        getAlpha() > target_alpha ?
                                resources.getDecelerateInterpolator() :
                                resources.getAccelerateInterpolator();
        // The key, "click" plus this layout's hashCode, is the same for every button of this
        // layout.
        final Object animation = parent.startAnimation(new Animation() {
                                                    @Override
                                                    public long getDelay() {
                                                        return 0L;
                                                    }

                                                    @Override
                                                    public int getRepeatCount() {
                                                        return 1;
                                                    }

                                                    @Override
                                                    public long getDuration() {
                                                        return 100L;
                                                    }

                                                    @Override
                                                    public void onStart(final Entity entity) {
                                                    }

                                                    @Override
                                                    public void onUpdate(
                                                            final Entity entity,
                                                            float progress) {
                                                        // The first half scales the button from 1 to 1.5 and
                                                        // fades alpha from 1 to 0.5; the second half
                                                        // reverses both, ending at scale 1 and alpha 1.
                                                        if (progress < 0.5f) {
                                                            entity.setScale(
                                                                    Utilities.interpolateFloat(progress, 0.0F, 0.5F, 1.0F, 1.5F));
                                                            entity.setAlpha(
                                                                    Utilities.interpolateFloat(progress, 0.0F, 0.5F, 1.0F, 0.5F));
                                                        } else {
                                                            entity.setScale(
                                                                    Utilities.interpolateFloat(progress, 0.5F, 1.0F, 1.5F, 1.0F));
                                                            entity.setAlpha(
                                                                    Utilities.interpolateFloat(progress, 0.5F, 1.0F, 0.5F, 1.0F));
                                                        }
                                                    }

                                                    @Override
                                                    public void onFinish(final Entity entity) {
                                                        // The action runs only on finish; a cancelled
                                                        // animation runs none.
                                                        onControlAction((Control) entity);
                                                    }

                                                    @Override
                                                    public void onCancel(final Entity entity) {
                                                    }
                                                }, button, "click" + hashCode(),
                (Interpolator) interpolator);

        if (animation == null) {
            HLog.error("control", "can't start animation");
            onControlAction(button);
        }
    }

    private void onControlAction(final Control control) {
        // The uids come from createButton: 1 sound, 2 play, 8 show, 9 view mode, 40 plus and 50
        // minus; any other uid does nothing, and listener calls are skipped while no listener is
        // set.
        switch ((int) control.getUid()) {
            case 1:
                showVolumeControls();
                break;
            case 2:
                if (this.listener != null) {
                    this.listener.onPlayClicked();
                }
                break;
            case 8:
                if (this.listener != null) {
                    this.listener.onShowClicked();
                }
                break;
            case 9:
                if (this.listener != null) {
                    this.listener.onViewModeClicked();
                }
                break;
            case 40:
                adjustVolume(volumeStep);
                break;
            case 50:
                adjustVolume(-volumeStep);
        }
    }

    private void adjustVolume(int diff) {
        // From 100, a plus press gives 125, which clamps to 100; that equals the current volume,
        // so nothing changes and the listener is not called.
        applyVolume(volume + diff);
    }

    /**
     * Clamps to 0..100 and, only on a real change, updates the bar and reports the fraction, so 75
     * is reported as 0.75.
     */
    private void applyVolume(int vol) {
        vol = Math.max(0, Math.min(100, vol));

        if (volume != vol) {
            volume = vol;

            if (this.volumeBar != null) {
                this.volumeBar.setProgress(volume, 100L);
            }

            if (this.listener != null) {
                this.listener.onVolumeChanged(((float) volume) / 100.0F);
            }
        }
    }

    /**
     * Hides and disables sound, play and show, refreshes the level from the volume provider if one
     * is set, then reveals the bar and the plus and minus buttons and makes focusArea focusable.
     * init must have run first, as the controls are used without null checks.
     */
    private void showVolumeControls() {
        this.soundButton.setTargetAlpha(0.0f);
        this.playButton.setTargetAlpha(0.0f);
        this.showButton.setTargetAlpha(0.0f);
        this.soundButton.setClickable(false);
        this.playButton.setClickable(false);
        this.showButton.setClickable(false);

        if (this.volumeProvider != null) {
            setVolume(volumeProvider.getVolume());
        }

        this.volumeBar.setTargetAlpha(1.0f);
        this.soundIncButton.setTargetAlpha(1.0f);
        this.soundIncButton.setClickable(true);
        this.soundDecButton.setTargetAlpha(1.0f);
        this.soundDecButton.setClickable(true);
        this.focusArea.setFocusable(true);
    }

    /**
     * Reverses showVolumeControls without touching the volume level, and makes focusArea
     * non-focusable again.
     */
    private void showMainControls() {
        this.soundButton.setTargetAlpha(1.0f);
        this.playButton.setTargetAlpha(1.0f);
        this.showButton.setTargetAlpha(1.0f);
        this.soundButton.setClickable(true);
        this.playButton.setClickable(true);
        this.showButton.setClickable(true);
        this.volumeBar.setTargetAlpha(0.0f);
        this.soundIncButton.setTargetAlpha(0.0f);
        this.soundIncButton.setClickable(false);
        this.soundDecButton.setTargetAlpha(0.0f);
        this.soundDecButton.setClickable(false);
        this.focusArea.setFocusable(false);
    }

    /**
     * Ignores zero, negative or unchanged values; otherwise it refreshes the duration text and the
     * seek bar. Before init it only stores the value.
     */
    public void setDuration(final long duration) {
        if ((this.duration != duration) && (duration > 0L)) {
            this.duration = duration;
            if (this.durationText != null) {
                this.durationText.setText(formatTime(this.duration));
            }
            if (this.progressBar != null) {
                this.progressBar.setProgress(this.currentTime, this.duration);
            }
        }
    }

    /**
     * Compares and stores the value narrowed to int, so repeated calls with the same time skip the
     * text and bar updates.
     */
    public void setCurrentTime(final long currentTime) {
        if (this.currentTime != (int) currentTime) {
            this.currentTime = (int) currentTime;
            if (this.currentTimeText != null) {
                this.currentTimeText.setText(formatTime(this.currentTime));
            }
            if (this.progressBar != null) {
                this.progressBar.setProgress(this.currentTime, this.duration);
            }
        }
    }

    /**
     * Updates the sprites only when the mode changes; init must have run first, since
     * viewModeButton is used without a null check.
     */
    public void setViewMode(final int viewMode) {
        if (this.viewMode != viewMode) {
            this.viewMode = viewMode;
            updateViewModeButton();
        }
    }

    /**
     * Shows pause sprites while playing and play sprites otherwise; init must have run first,
     * since playButton is used without a null check.
     */
    protected void updatePlayButton() {
        final ResourcesManager resources = getResourcesManager();
        if (this.playing) {
            this.playButton.setFocusedSprite(
                    resources.findSprite("pause_icon_active"));
            this.playButton.setNormalSprite(
                    resources.findSprite("pause_icon_normal"));
        } else {
            this.playButton.setFocusedSprite(
                    resources.findSprite("play_icon_active"));
            this.playButton.setNormalSprite(
                    resources.findSprite("play_icon_normal"));
        }
    }

    protected void updateViewModeButton() {
        final ResourcesManager resources = getResourcesManager();

        switch (this.viewMode) {
            case 0:
                this.viewModeButton.setFocusedSprite(
                        resources.findSprite("2d_view_mode_active"));
                this.viewModeButton.setNormalSprite(
                        resources.findSprite("2d_view_mode"));
                break;
            case 1:
                this.viewModeButton.setFocusedSprite(
                        resources.findSprite("spherical_icon_active"));
                this.viewModeButton.setNormalSprite(
                        resources.findSprite("spherical_icon_normal"));
                break;
            case 2:
                this.viewModeButton.setFocusedSprite(
                        resources.findSprite("hor_3d_view_active"));
                this.viewModeButton.setNormalSprite(
                        resources.findSprite("hor_3d_view_mode_normal"));
                break;
            case 3:
                this.viewModeButton.setFocusedSprite(
                        resources.findSprite("vert_3d_view_mode_active"));
                this.viewModeButton.setNormalSprite(
                        resources.findSprite("vert_3d_view_mode"));
                break;
            case 4:
                this.viewModeButton.setFocusedSprite(
                        resources.findSprite("spherical_3d_icon_active"));
                this.viewModeButton.setNormalSprite(
                        resources.findSprite("spherical_3d_icon_normal"));
        }
    }

    /**
     * Clamps and updates the bar but, unlike applyVolume, never calls the listener, so a volume
     * pushed in from the player is not reported back as a change.
     */
    public void setVolumeLevel(final int volume) {
        this.volume = Math.max(0, Math.min(100, volume));

        if (this.volumeBar != null) {
            this.volumeBar.setProgress(this.volume, 100L);
        }
    }

    /**
     * Converts a fraction to percent with truncation: 0.5 gives 50, 0.333 gives 33, and values
     * above 1 clamp to 100.
     */
    public void setVolume(final float volume) {
        setVolumeLevel((int) (100.0F * volume));
    }

    /**
     * Before init this only stores the title, which init then applies; after init the label
     * updates at once.
     */
    public void setTitle(final String title) {
        this.title = title;

        if (this.titleText != null) {
            this.titleText.setText(title);
        }
    }

    /**
     * Reads the time as seconds: 3725 gives h=1, m=125/60=2 and s=5, so "1:02:05", while 65 gives
     * "1:05", with hours left out when they are zero.
     */
    private String formatTime(final long time) {
        final long h = time / 3600L;
        final long m = time % 3600L / 60L;
        final long s = time % 60L;
        if (h > 0L) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.ENGLISH, "%d:%02d", m, s);
    }

    public void setListener(final OnPlayerControlsListener listener) {
        this.listener = listener;
    }

    public void setVolumeProvider(final IVolumeProvider volumeProvider) {
        this.volumeProvider = volumeProvider;
    }

    /**
     * Swaps the play or pause sprites only when the state changes; init must have run first.
     */
    public void setPlaying(final boolean playing) {
        if (this.playing != playing) {
            this.playing = playing;
            updatePlayButton();
        }
    }
}
