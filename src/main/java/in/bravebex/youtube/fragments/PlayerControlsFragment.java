/*
 * Builds and drives a video player's on-screen control bar: two time labels, a title, a seek bar,
 * a row of icon buttons, and two pop-up sliders for volume and zoom that share the centre of the
 * bar. The host pushes playback state in through the public setters; each stores the value and
 * refreshes the matching control once init has created it. Every button click first plays a short
 * scale-and-fade animation and then reaches dispatchControlClick, which routes by uid either to
 * the listener or to the local volume and zoom logic. Opening the volume or zoom slider fades out
 * the main buttons and makes an invisible focus area focusable. When that area loses focus, the
 * slider closes again.
 */
package in.bravebex.youtube.fragments;

import android.graphics.Color;
import android.text.TextUtils;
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
import in.bravebex.video.R;

import java.util.Locale;

public class PlayerControlsFragment extends FrameLayout {

    private static final String TAG = PlayerControlsFragment.class.getSimpleName();

    /**
     * Button uids are assigned in createButton and matched in dispatchControlClick, so each value
     * must be distinct for a click to reach the right action.
     */
    private static final int UID_PLAY_BUTTON = 2;

    private static final int UID_VOLUME_SHOW_BUTTON = 1;
    private static final int UID_VOLUME_UP_BUTTON = 4;
    private static final int UID_VOLUME_DOWN_BUTTON = 5;

    private static final int UID_COMMENTS_BUTTON = 3;

    private static final int UID_REACT_BUTTON = 6;

    private static final int UID_QUALITY_BUTTON = 7;

    private static final int UID_VIEW_MODE_BUTTON = 8;
    private static final int UID_STEREO_MODE_BUTTON = 9;

    private static final int UID_ZOOM_SHOW_BUTTON = 10;
    private static final int UID_ZOOM_UP_BUTTON = 11;
    private static final int UID_ZOOM_DOWN_BUTTON = 12;

    private static final int UID_BOOKMARK_BUTTON = 100;

    private TextboxControl currentTimeText;
    private TextboxControl durationText;
    private TextboxControl titleText;

    private ProgressControl seekProgress;
    private ButtonControl playButton;

    private ButtonControl soundButton;
    private ProgressControl volumeProgress;
    private ButtonControl volumeUpButton;
    private ButtonControl volumeDownButton;
    /**
     * Invisible rectangle around the volume slider and its +/- buttons. It is focusable only while
     * the slider is shown, and its focus-lost callback closes the slider.
     */
    private RectangleControl volumeFocusArea;

    private ButtonControl commentsButton;
    private TextboxControl commentCountText;

    private ButtonControl reactButton;
    private TextboxControl reactCountText;

    private ButtonControl qualityButton;
    private TextboxControl qualityText;

    private ButtonControl viewModeButton;

    private ButtonControl stereoModeButton;
    private TextboxControl stereoModeText;

    private ButtonControl zoomButton;

    private ProgressControl zoomProgress;
    private ButtonControl zoomInButton;
    private ButtonControl zoomOutButton;
    /**
     * Zoom counterpart of volumeFocusArea, with the same size, position and show/hide rule.
     */
    private RectangleControl zoomFocusArea;

    private ButtonControl bookmarkButton;

    private RectangleControl background;

    /**
     * Filled from a string array resource in init and indexed by qualityIndex, so it is null until
     * init runs.
     */
    private String[] qualityNames = null;

    /**
     * Selects the stereo-mode icon in updateViewModeIcon; the values handled there are 0 to 4.
     */
    private int viewMode = 0;
    private int qualityIndex = 0;
    /**
     * Starts at 1, and setDuration rejects values of zero or below, so the seek bar is never given
     * a zero or negative total. Like position, it is in seconds, as formatTime shows.
     */
    private long duration = 1;
    private long position = 0;

    private OnPlayerControlsListener listener = null;

    private IVolumeProvider volumeProvider = null;

    /**
     * Volume and zoom are kept in the range 0 to 100. A step of 25 means four +/- presses cover
     * the whole range, for example 0 -> 25 -> 50 -> 75 -> 100.
     */
    private int volume = 100;
    private int volumeStep = 100 / 4;

    private int zoomLevel = 0;
    private int zoomStep = 100 / 4;

    /**
     * Can be set before init; init copies it into titleText only when it is non-empty.
     */
    protected String title = null;

    private boolean playing = false;
    private boolean commentsOpen = false;
    private boolean reacted = false;
    private boolean bookmarked = false;
    /**
     * Cleared by setZoomEnabled in view modes 1 and 4. hideVolumeControls reads it so that closing
     * the volume slider does not bring the zoom button back in those modes.
     */
    private boolean zoomEnabled = true;

    private int commentCount = 0;
    private int reactCount = 0;

    public PlayerControlsFragment(SceneManager scene, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(scene, resourcesManager, soundManager);
    }

    /**
     * Ignores repeats and non-positive values. An accepted value updates both the duration label
     * and the seek bar total, for example 3725 shows as "1:02:05".
     */
    public void setDuration(long duration) {
        if (this.duration == duration || duration <= 0) {
            return;
        }

        this.duration = duration;

        if (durationText != null) {
            durationText.setText(formatTime(this.duration));
        }

        if (seekProgress != null) {
            seekProgress.setProgress(position, this.duration);
        }
    }

    /**
     * Position is in seconds and is narrowed to int before it is compared and stored. An equal
     * value returns early without touching the label or seek bar.
     */
    public void setPosition(long position) {
        if (this.position == (int)position) {
            return;
        }

        this.position = (int) position;

        if (currentTimeText != null) {
            currentTimeText.setText(formatTime(this.position));
        }

        if (seekProgress != null) {
            seekProgress.setProgress(this.position, this.duration);
        }
    }

    /**
     * Besides swapping the stereo-mode icon, this also turns the zoom button on or off through
     * updateViewModeIcon. That path uses stereoModeButton directly, so it expects init to have
     * run.
     */
    public void setViewMode(int mode) {
        if (this.viewMode == mode) {
            return;
        }

        this.viewMode = mode;
        updateViewModeIcon();
    }

    /**
     * The index must lie inside qualityNames; updateQualityText reads the array without a range
     * check, and the array exists only after init.
     */
    public void setQualityIndex(int index) {
        if (this.qualityIndex == index) {
            return;
        }

        this.qualityIndex = index;
        updateQualityText();
    }

    /**
     * Clamps to 0..100 (150 becomes 100, -5 becomes 0) and updates the slider without calling the
     * listener. Unlike applyVolume, it only mirrors a volume set elsewhere.
     */
    public void setVolume(int volume) {
        volume = Math.max(0, Math.min(100, volume));
        this.volume = volume;
        if (volumeProgress != null) {
            volumeProgress.setProgress(this.volume, 100);
        }
    }

    /**
     * Scales a 0..1 fraction to percent, and the cast truncates: 0.555 becomes 55. Values outside
     * 0..1 are clamped by setVolume.
     */
    public void setVolumeFraction(float volume) {
        setVolume((int)(volume * 100));
    }

    /**
     * Swaps the comments button between its open and closed sprite pairs; repeating the current
     * state does nothing.
     */
    public void setCommentsOpen(boolean open) {
        if (commentsOpen == open) {
            return;
        }

        commentsOpen = open;
        updateCommentsIcon();
    }

    public void setReacted(boolean reacted) {
        if (this.reacted == reacted) {
            return;
        }

        this.reacted = reacted;
        updateReactIcon();
    }

    public void setBookmarked(boolean bookmarked) {
        if (this.bookmarked == bookmarked) {
            return;
        }

        this.bookmarked = bookmarked;
        updateBookmarkIcon();
    }

    /**
     * Safe to call before init, because the stored title is applied when titleText is created.
     */
    public void setTitle(String title) {
        this.title = title;

        if (titleText != null) {
            titleText.setText(this.title);
        }
    }

    public void setPlayerListener(OnPlayerControlsListener listener) {
        this.listener = listener;
    }

    public void setVolumeProvider(IVolumeProvider volumeProvider) {
        this.volumeProvider = volumeProvider;
    }

    /**
     * Swaps the play button between play and pause sprites; the button is dereferenced directly,
     * so init must have run.
     */
    public void setPlaying(boolean playing) {
        if (this.playing == playing) {
            return;
        }

        this.playing = playing;
        updatePlayIcon();
    }

    /**
     * Only valid after init, since seekProgress is created there.
     */
    public float getSeekBarWidth() {
        return seekProgress.getWidth();
    }

    /**
     * Stored as given, negative values included, unlike setReactCount, which clamps at zero.
     */
    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
        if (commentCountText != null) {
            commentCountText.setText(String.valueOf(this.commentCount));
        }
    }

    public int getCommentCount() {
        return commentCount;
    }

    /**
     * Negative counts are clamped to 0 before display.
     */
    public void setReactCount(int reactCount) {
        this.reactCount = Math.max(0, reactCount);
        if (reactCountText != null) {
            reactCountText.setText(String.valueOf(this.reactCount));
        }
    }

    public int getReactCount() {
        return reactCount;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    /**
     * The bar's size is set before any control is built, because button and slider positions are
     * computed from getWidth(). Controls that depend on the final size are placed again in
     * updateSize.
     */
    @Override
    public void init() {
        super.init();

        setSize(20.8F, 4.5499997F);

        final ResourcesManager resourcesManager = getResourcesManager();

        // Loaded before the quality label is built, because updateQualityText below indexes this
        // array.
        qualityNames = resourcesManager.getResources().getStringArray(R.array.video_qualities);

        // Dark, 70% opaque backdrop spanning the whole bar; updateSize sets its size from the
        // frame.
        background = new RectangleControl();
        background.setZ(0.2F);
        background.setPivot(0, 0);
        background.setColor(0.12F, 0.12F, 0.12F);
        background.setAlpha(0.7F);
        background.setDisableWhenTransparent(true);
        background.setAutoClick(false);
        addControl(background);

        background.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                // intentionally empty
            }
        });

        // Both time labels start at formatTime(0), which is "0:00", and share that one string.
        currentTimeText = new TextboxControl();
        currentTimeText.setSize(0, 0.65F);
        currentTimeText.setTextColor(Color.WHITE);
        currentTimeText.setAutoWidth(true);
        final String durationTextValue = formatTime(0);
        currentTimeText.setText(durationTextValue);
        addControl(currentTimeText);

        durationText = new TextboxControl();
        durationText.setSize(0, 0.65F);
        durationText.setTextColor(Color.WHITE);
        durationText.setAutoWidth(true);
        durationText.setText(durationTextValue);
        addControl(durationText);

        // Grey title label; it shows a title only if setTitle ran before init, otherwise it waits
        // for the next setTitle call.
        titleText = new TextboxControl();
        titleText.setSize(0, 0.65F);
        titleText.setTextColor(0xFFA0A0A0);
        titleText.setAutoWidth(true);
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        addControl(titleText);

        // The seek bar is the frame width minus 0.65, offset by 0.325, leaving equal margins on
        // both sides. Its click handler passes the cursor value straight to onSeek; the volume and
        // zoom sliders scale this same kind of value by 100.
        seekProgress = new ProgressControl(getResourcesManager());
        seekProgress.setSize(getWidth() - 0.65F, 1.3F);
        seekProgress.setFixedSize(0.97499996F);
        seekProgress.setPivot(0, 0.5F);
        seekProgress.setX(0.325F);

        seekProgress.setIndicatorSprite(resourcesManager.findSprite("progress_selector"));

        seekProgress.setSprites(resourcesManager.findSprite("progress_background"), resourcesManager.findSprite("progress_background_select"));
        seekProgress.setProgress(position, duration);
        seekProgress.setDisableWhenTransparent(true);

        seekProgress.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                if (listener != null) {
                    listener.onSeek(seekProgress.getCursorX());
                }
            }
        });
        addControl(seekProgress);

        // Main row at y 2.6: play sits 1.95 left of centre, sound at centre, view mode 1.95 right.
        // With the default width of 20.8, that puts them at 8.45, 10.4 and 12.35, zoom at three
        // quarters (15.6), stereo at 19.5 and quality at 17.55.
        final float width = getWidth();
        final float centerX = width / 2F;
        playButton = createButton(centerX - 1.3F - 0.65F, 2.6F, "play_icon_normal", "play_icon_active", UID_PLAY_BUTTON);
        playButton.setDisableWhenTransparent(true);

        soundButton = createButton(centerX, 2.6F, "sound_icon_normal", "sound_icon_active", UID_VOLUME_SHOW_BUTTON);
        soundButton.setDisableWhenTransparent(true);

        viewModeButton = createButton(centerX + 1.3F + 0.65F, 2.6F, "view_mode_normal", "view_mode_active", UID_VIEW_MODE_BUTTON);
        viewModeButton.setDisableWhenTransparent(true);

        zoomButton = createButton(3F * width / 4F, 2.6F, "zoom_normal_icon", "zoom_plus_icon_active", UID_ZOOM_SHOW_BUTTON);
        zoomButton.setDisableWhenTransparent(true);

        stereoModeButton = createButton(width - 0.65F - 0.65F, 2.6F, "2d_view_mode", "2d_view_mode_active", UID_STEREO_MODE_BUTTON);
        stereoModeButton.setDisableWhenTransparent(true);
        // Caption labels sit at y 3.25, centred under their button by reusing the button's x.
        stereoModeText = createTextbox(stereoModeButton.getX(), 3.25F, getResourcesManager().getString(R.string.title_mode));

        qualityButton = createButton(width - 0.65F - 0.65F - 1.3F - 0.65F, 2.6F, "quality_icon_normal", "quality_icon_active", UID_QUALITY_BUTTON);
        qualityButton.setDisableWhenTransparent(true);
        qualityText = createTextbox(qualityButton.getX(), 3.25F, "HD");
        qualityText.setDisableWhenTransparent(true);
        updateQualityText();

        // The react and comments buttons are created without sprites; updateReactIcon and
        // updateCommentsIcon at the end of init give them their first icons.
        reactButton = createButton(1.3F, 2.6F, null, null, UID_REACT_BUTTON);
        reactButton.setDisableWhenTransparent(true);
        reactCountText = createTextbox(reactButton.getX(), 3.25F, "0");
        reactButton.setDisableWhenTransparent(true);

        commentsButton = createButton(3.25F, 2.6F, null, null, UID_COMMENTS_BUTTON);
        commentsButton.setDisableWhenTransparent(true);

        commentCountText = createTextbox(commentsButton.getX(), 3.25F, String.valueOf(commentCount));
        commentCountText.setDisableWhenTransparent(true);

        bookmarkButton = createButton(5.2F, 2.6F, "bookmark_icon_normal", "bookmark_icon_active", UID_BOOKMARK_BUTTON);
        bookmarkButton.setDisableWhenTransparent(true);

        // Both sliders use this width and sit centred on the same spot, so only one of them should
        // be opened at a time.
        final float volumeWidth = 8.775F;
        // Fully transparent and not focusable at first. updateSize gives it 11.7 by 1.95, which
        // covers the slider and the +/- buttons: their outer edges reach 5.0375 + 0.65 = 5.6875
        // from centre, within the 5.85 half-width.
        volumeFocusArea = new RectangleControl();
        volumeFocusArea.setColor(1.0F, 1.0F, 1.0F);
        volumeFocusArea.setPivot(0.5F, 0.5F);
        volumeFocusArea.setAlpha(0F);
        volumeFocusArea.setFocusable(false);
        volumeFocusArea.setPosition(width / 2F, 2.6F, -0.1F);
        volumeFocusArea.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {

            }

            // Checking focusability means only an open slider closes. hideVolumeControls then
            // makes the area non-focusable again, so later focus changes are ignored.
            @Override
            public void onFocusLost(Control control) {
                if (control.isFocusable()) {
                    hideVolumeControls();
                }
            }
        });
        addControl(volumeFocusArea);

        volumeProgress = new ProgressControl(getResourcesManager());
        volumeProgress.setSize(volumeWidth, 1.3F);
        volumeProgress.setPivot(0, 0.5F);
        volumeProgress.setPosition(centerX - volumeWidth / 2F, 2.6F, -0.1F);

        volumeProgress.setProgress(volume, 100);
        volumeProgress.setDisableWhenTransparent(true);

        volumeProgress.setIndicatorSprite(resourcesManager.findSprite("progress_selector"));

        volumeProgress.setSprites(resourcesManager.findSprite("progress_background"), resourcesManager.findSprite("progress_background_select"));
        // The cursor value is scaled to percent, so 0.42 becomes 42. applyVolume then clamps it,
        // stores it and notifies the listener.
        volumeProgress.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                applyVolume((int)(volumeProgress.getCursorX() * 100.0));
            }
        });
        // The slider starts invisible; showVolumeControls fades it in through setTargetAlpha.
        volumeProgress.setAlpha(0);
        volumeProgress.setDisableWhenTransparent(true);
        addControl(volumeProgress);

        // The +/- buttons sit just past the slider ends, half the slider plus half a button from
        // centre: 10.4 ± (8.775 + 1.3) / 2 = 10.4 ± 5.0375. They start invisible.
        volumeUpButton = createButton(centerX + (volumeWidth + 1.3F) / 2F, 2.6F, "sound_inc_icon_normal", "sound_inc_icon_active", UID_VOLUME_UP_BUTTON);
        volumeUpButton.setZ(-0.12F);
        volumeUpButton.setAlpha(0);
        volumeUpButton.setDisableWhenTransparent(true);

        volumeDownButton = createButton(centerX - (volumeWidth + 1.3F) / 2F, 2.6F, "sound_dec_icon_normal", "sound_dec_icon_active", UID_VOLUME_DOWN_BUTTON);
        volumeDownButton.setZ(-0.12F);
        volumeDownButton.setAlpha(0);
        volumeDownButton.setDisableWhenTransparent(true);

        // Built and sized exactly like volumeFocusArea; its focus-lost callback closes the zoom
        // slider.
        zoomFocusArea = new RectangleControl();
        zoomFocusArea.setColor(1.0F, 1.0F, 1.0F);
        zoomFocusArea.setPivot(0.5F, 0.5F);
        zoomFocusArea.setAlpha(0F);
        zoomFocusArea.setFocusable(false);
        zoomFocusArea.setPosition(width / 2F, 2.6F, -0.1F);
        zoomFocusArea.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {

            }

            @Override
            public void onFocusLost(Control control) {
                if (control.isFocusable()) {
                    hideZoomControls();
                }
            }
        });
        addControl(zoomFocusArea);

        // The zoom +/- buttons share the volume buttons' positions but are shrunk to 0.975, and
        // they start invisible.
        zoomInButton = createButton(centerX + (volumeWidth + 1.3F) / 2F, 2.6F, "zoom_normal_icon", "zoom_plus_icon_active", UID_ZOOM_UP_BUTTON);
        zoomInButton.setZ(-0.12F);
        zoomInButton.setAlpha(0);
        zoomInButton.setSize(0.97499996F, 0.97499996F);
        zoomInButton.setDisableWhenTransparent(true);

        zoomOutButton = createButton(centerX - (volumeWidth + 1.3F) / 2F, 2.6F, "zoom_minus_icon", "zoom_minus_icon_active", UID_ZOOM_DOWN_BUTTON);
        zoomOutButton.setZ(-0.12F);
        zoomOutButton.setAlpha(0);
        zoomOutButton.setSize(0.97499996F, 0.97499996F);
        zoomOutButton.setDisableWhenTransparent(true);

        zoomProgress = new ProgressControl(getResourcesManager());
        zoomProgress.setSize(volumeWidth, 1.3F);
        zoomProgress.setPivot(0, 0.5F);
        zoomProgress.setPosition(centerX - volumeWidth / 2F, 2.6F, -0.1F);

        zoomProgress.setProgress(zoomLevel, 100);
        zoomProgress.setDisableWhenTransparent(true);

        zoomProgress.setIndicatorSprite(resourcesManager.findSprite("progress_selector"));

        zoomProgress.setSprites(resourcesManager.findSprite("progress_background"), resourcesManager.findSprite("progress_background_select"));
        zoomProgress.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                applyZoom((int) (zoomProgress.getCursorX() * 100.0));
            }
        });
        zoomProgress.setAlpha(0);
        zoomProgress.setDisableWhenTransparent(true);
        addControl(zoomProgress);

        // The remaining width-dependent placement happens in updateSize rather than here.
        invalidateSize();

        // These two calls give the react and comments buttons their first sprites, which
        // createButton left unset.
        updateCommentsIcon();
        updateReactIcon();
    }

    /**
     * Repositions the controls that depend on the frame size. It dereferences them without null
     * checks, so it relies on init having created them.
     */
    @Override
    public void updateSize() {
        super.updateSize();

        final float w = getWidth();
        final float cx = w / 2F;

        background.setSize(w, getHeight());

        currentTimeText.setPosition(0.325F, 0.325F, 0);

        // Right pivot keeps the duration label's right edge 0.325 from the bar's edge whatever its
        // text width; the title is centred on the middle.
        durationText.setPivot(1F, 0);
        durationText.setPosition(w - 0.325F, 0.325F, 0);

        titleText.setPivot(0.5F, 0);
        titleText.setPosition(cx, 0.325F, 0);
        titleText.setCentered();

        seekProgress.setPosition(0.325F, 1.3F, -0.1F);

        // Refreshes the focus area sizes and recentres both sliders on the current width, so they
        // stay under the centred sound button.
        volumeFocusArea.setSize(11.7F, 1.9499999F);
        volumeProgress.setX(cx - volumeProgress.getWidth() / 2F);

        zoomFocusArea.setSize(11.7F, 1.9499999F);
        zoomProgress.setX(cx - zoomProgress.getWidth() / 2F);
    }

    @Override
    public void dismiss() {
        super.dismiss();

    }

    /**
     * Creates a white, auto-width caption with a top-centre pivot, so x is the caption's centre
     * and y is its top edge.
     */
    private TextboxControl createTextbox(float x, float y, String text) {
        TextboxControl control = new TextboxControl();
        control.setPivot(0.5F, 0);
        control.setSize(0, 0.65F);
        control.setTextColor(Color.WHITE);
        control.setAutoWidth(true);
        control.setCentered();
        control.setPosition(x, y, 0);
        control.setText(text);
        control.setDisableWhenTransparent(true);
        addControl(control);

        return control;
    }

    /**
     * Creates a 1.3-square button centred on (x, y). A null or empty icon name leaves that sprite
     * unset. The click handler runs the click animation, and the action fires when that animation
     * finishes.
     */
    private ButtonControl createButton(float x, float y, String normalIconName, String pressedIconName, int uid) {
        final ResourcesManager resourcesManager = getResourcesManager();

        ButtonControl button = new ButtonControl();
        button.setUid(uid);
        button.setPivot(0.5F, 0.5F);
        button.setPosition(x, y, 0);
        button.setSize(1.3F, 1.3F);
        button.setDisableWhenTransparent(true);

        if (!TextUtils.isEmpty(normalIconName)) {
            button.setNormalSprite(resourcesManager.findSprite(normalIconName));
        }

        if (!TextUtils.isEmpty(pressedIconName)) {
            button.setFocusedSprite(resourcesManager.findSprite(pressedIconName));
        }

        button.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                startClickAnimation(control);
            }
        });
        addControl(button);

        return button;
    }

    /**
     * Wraps every button action in a feedback animation. When there is no parent, or the parent
     * returns null instead of starting the animation, the action is dispatched at once so the
     * click is not lost.
     */
    private void startClickAnimation(Control control) {
        if (parent == null) {
            HLog.error("control", "can't start animation without parent ");
            dispatchControlClick(control);
            return;
        }
        final ResourcesManager scene = parent.getResourcesManager();
        // Without a resources manager on the parent, the interpolator is null; otherwise the
        // choice depends on this fragment's alpha compared with target_alpha.
        final Interpolator interpolator = (scene == null)
                ? null
                : (getAlpha() > target_alpha)
                ? scene.getDecelerateInterpolator()
                : scene.getAccelerateInterpolator();


        if (null == parent.startAnimation(new Animation() {
            @Override
            public void onStart(Entity control) {

            }

            @Override
            public void onUpdate(Entity control, float passedTime) {
                // The first half of the run grows the button to 1.5x while dimming it to half
                // alpha; the second half returns it to scale 1 and full alpha.
                if (passedTime < 0.5f) {
                    control.setScale(Utilities.interpolateFloat(passedTime, 0f, 0.5f, 1f, 1.5f));
                    control.setAlpha(Utilities.interpolateFloat(passedTime, 0f, 0.5f, 1f, 0.5f));
                } else {
                    control.setScale(Utilities.interpolateFloat(passedTime, 0.5f, 1f, 1.5f, 1f));
                    control.setAlpha(Utilities.interpolateFloat(passedTime, 0.5f, 1f, 0.5f, 1f));
                }
            }

            @Override
            public void onFinish(Entity control) {
                // The button's action runs only here, after the 100-unit animation has finished.
                dispatchControlClick((Control) control);
            }

            @Override
            public void onCancel(Entity control) {

            }

            @Override
            public int getRepeatCount() {
                return 1;
            }

            @Override
            public long getDuration() {
                return 100;
            }

            @Override
            public long getDelay() {
                return 0;
            }
        }, control, "click" + hashCode(), interpolator)) {
            HLog.error("control", "can't start animation");
            dispatchControlClick(control);
        }

    }



    /**
     * Maps a clicked button's uid to its action. Show and step buttons for volume, and step
     * buttons for zoom, are handled locally; the rest go to the listener when one is set. Unknown
     * uids do nothing.
     */
    private void dispatchControlClick(Control control) {
        switch ((int) control.getUid()) {
            case UID_VOLUME_SHOW_BUTTON:
                showVolumeControls();
                break;

            case UID_VOLUME_UP_BUTTON:
                adjustVolume(volumeStep);
                break;

            case UID_VOLUME_DOWN_BUTTON:
                adjustVolume(-volumeStep);
                break;

            case UID_PLAY_BUTTON:
                if (listener != null) {
                    listener.onPlayClick();
                }
                break;

            case UID_COMMENTS_BUTTON:
                if (listener != null) {
                    listener.onCommentsClick();
                }
                break;

            case UID_REACT_BUTTON:
                if (listener != null) {
                    listener.onReactClick();
                }
                break;

            case UID_VIEW_MODE_BUTTON:
                if (listener != null) {
                    listener.onViewModeClick();
                }
                break;

            case UID_STEREO_MODE_BUTTON:
                if (listener != null) {
                    listener.onStereoModeClick();
                }
                break;

            case UID_QUALITY_BUTTON:
                if (listener != null) {
                    listener.onQualityClick();
                }
                break;

            case UID_ZOOM_SHOW_BUTTON:
                if (listener != null) {
                    showZoomControls();
                }
                break;

            case UID_ZOOM_UP_BUTTON:
                adjustZoom(zoomStep);
                break;

            case UID_ZOOM_DOWN_BUTTON:
                adjustZoom(-zoomStep);
                break;

            case UID_BOOKMARK_BUTTON:
                if (listener != null) {
                    // Passes the bookmarked state from before the click; the fragment changes its
                    // own icon only when the host calls setBookmarked.
                    listener.onBookmarkClick(bookmarked);
                }
                break;
        }
    }

    /**
     * A step can overshoot, and applyVolume absorbs it: 90 + 25 = 115 is stored as 100.
     */
    private void adjustVolume(int delta) {
        applyVolume(volume + delta);
    }

    /**
     * Clamps to 0..100 and returns early when nothing changes, so pressing + at 100 does not
     * notify again. Otherwise it updates the slider and reports a fraction: 75 becomes 0.75.
     */
    private void applyVolume(int volume) {
        volume = Math.max(0, Math.min(100, volume));
        if (this.volume == volume) {
            return;
        }
        this.volume = volume;

        if (this.volumeProgress != null) {
            this.volumeProgress.setProgress(this.volume, 100);
        }

        if (listener != null) {
            listener.onVolumeChanged(this.volume / 100F);
        }
    }

    /**
     * Hides and disables the main buttons and keeps the zoom area from taking focus. It reads the
     * current volume from the provider without notifying the listener, then shows the slider and
     * its +/- buttons. Making the focus area focusable is what lets a later focus loss close it.
     */
    private void showVolumeControls() {
        //hide other controls
        soundButton.setTargetAlpha(0);
        playButton.setTargetAlpha(0);
        viewModeButton.setTargetAlpha(0);
        zoomButton.setTargetAlpha(0);
        bookmarkButton.setTargetAlpha(0);

        soundButton.setClickable(false);
        playButton.setClickable(false);
        viewModeButton.setClickable(false);
        zoomButton.setClickable(false);
        bookmarkButton.setClickable(false);

        zoomFocusArea.setFocusable(false);

        if (volumeProvider != null) {
            setVolumeFraction(volumeProvider.getVolume());
        }

        volumeProgress.setTargetAlpha(1);
        volumeUpButton.setTargetAlpha(1);
        volumeUpButton.setClickable(true);
        volumeDownButton.setTargetAlpha(1);
        volumeDownButton.setClickable(true);
        volumeFocusArea.setFocusable(true);
    }

    /**
     * Reverses showVolumeControls. The zoom button fades back in only while zoom is enabled, so it
     * stays hidden in view modes 1 and 4.
     */
    private void hideVolumeControls() {
        soundButton.setTargetAlpha(1);
        playButton.setTargetAlpha(1);
        viewModeButton.setTargetAlpha(1);
        if (zoomEnabled) {
            zoomButton.setTargetAlpha(1);
        }
        bookmarkButton.setTargetAlpha(1);

        soundButton.setClickable(true);
        zoomButton.setClickable(true);
        playButton.setClickable(true);
        viewModeButton.setClickable(true);
        bookmarkButton.setClickable(true);

        volumeProgress.setTargetAlpha(0);
        volumeUpButton.setTargetAlpha(0);
        volumeUpButton.setClickable(false);
        volumeDownButton.setTargetAlpha(0);
        volumeDownButton.setClickable(false);
        volumeFocusArea.setFocusable(false);
    }

    /**
     * Zoom version of showVolumeControls: the main buttons fade out and stop taking clicks, the
     * zoom slider and +/- buttons fade in, and the zoom focus area becomes focusable.
     */
    private void showZoomControls() {
        //hide other controls
        soundButton.setTargetAlpha(0);
        playButton.setTargetAlpha(0);
        viewModeButton.setTargetAlpha(0);
        zoomButton.setTargetAlpha(0);
        bookmarkButton.setTargetAlpha(0);

        soundButton.setClickable(false);
        playButton.setClickable(false);
        viewModeButton.setClickable(false);
        zoomButton.setClickable(false);
        volumeFocusArea.setClickable(false);

        zoomProgress.setTargetAlpha(1);
        zoomInButton.setTargetAlpha(1);
        zoomInButton.setClickable(true);
        zoomOutButton.setTargetAlpha(1);
        zoomOutButton.setClickable(true);
        zoomFocusArea.setFocusable(true);
    }

    /**
     * Restores the main buttons, fades the zoom slider out, and makes the zoom focus area
     * non-focusable so its focus callback stops acting.
     */
    private void hideZoomControls() {
        soundButton.setTargetAlpha(1);
        playButton.setTargetAlpha(1);
        viewModeButton.setTargetAlpha(1);
        zoomButton.setTargetAlpha(1);
        bookmarkButton.setTargetAlpha(1);

        soundButton.setClickable(true);
        zoomButton.setClickable(true);
        playButton.setClickable(true);
        viewModeButton.setClickable(true);

        zoomProgress.setTargetAlpha(0);
        zoomInButton.setTargetAlpha(0);
        zoomInButton.setClickable(false);
        zoomOutButton.setTargetAlpha(0);
        zoomOutButton.setClickable(false);

        zoomFocusArea.setFocusable(false);
    }

    /**
     * Sets alpha directly instead of through setTargetAlpha, so the zoom button appears or
     * disappears immediately.
     */
    private void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
        zoomButton.setAlpha(enabled ? 1f : 0f);
        zoomButton.setClickable(enabled);
    }

    /**
     * Same clamp-and-skip rule as applyVolume, but the listener receives the level as 0..100
     * rather than a fraction: 50 stays 50.
     */
    private void applyZoom(int zoom) {
        zoom = Math.max(0, Math.min(100, zoom));
        if (this.zoomLevel == zoom) {
            return;
        }
        this.zoomLevel = zoom;

        if (this.zoomProgress != null) {
            this.zoomProgress.setProgress(this.zoomLevel, 100);
        }

        if (listener != null) {
            listener.onZoomChanged(this.zoomLevel);
        }
    }

    private void adjustZoom(int delta) {
        applyZoom(zoomLevel + delta);
    }

    /**
     * qualityIndex must be a valid index into qualityNames, or the array access throws.
     */
    private void updateQualityText() {
        HLog.debug(TAG, "updateQuality: " + qualityIndex + "  " + qualityNames[qualityIndex]);
        qualityText.setText(qualityNames[qualityIndex]);
    }

    /**
     * While playing, the button shows pause sprites; otherwise it shows play sprites.
     */
    private void updatePlayIcon() {
        final ResourcesManager scene = getResourcesManager();
        if (playing) {
            playButton.setFocusedSprite(scene.findSprite("pause_icon_active"));
            playButton.setNormalSprite(scene.findSprite("pause_icon_normal"));
        } else {
            playButton.setFocusedSprite(scene.findSprite("play_icon_active"));
            playButton.setNormalSprite(scene.findSprite("play_icon_normal"));
        }
    }

    /**
     * An open comments panel switches the button to its close-comments sprites.
     */
    private void updateCommentsIcon() {
        final ResourcesManager scene = getResourcesManager();
        if (commentsOpen) {
            commentsButton.setFocusedSprite(scene.findSprite("close_comments_icon_hover"));
            commentsButton.setNormalSprite(scene.findSprite("close_comments_icon_active"));
        } else {
            commentsButton.setFocusedSprite(scene.findSprite("comments_icon_active"));
            commentsButton.setNormalSprite(scene.findSprite("comments_icon_normal"));
        }
    }

    /**
     * Only the normal sprite changes with the reacted state; the hover sprite is the same in both
     * cases.
     */
    private void updateReactIcon() {
        final ResourcesManager resourcesManager = getResourcesManager();
        if (reacted) {
            reactButton.setFocusedSprite(resourcesManager.findSprite("react_icon_hover"));
            reactButton.setNormalSprite(resourcesManager.findSprite("react_icon_active"));
        } else {
            reactButton.setFocusedSprite(resourcesManager.findSprite("react_icon_hover"));
            reactButton.setNormalSprite(resourcesManager.findSprite("react_icon_normal"));
        }
    }

    private void updateBookmarkIcon() {
        final ResourcesManager resourcesManager = getResourcesManager();
        if (bookmarked) {
            bookmarkButton.setFocusedSprite(resourcesManager.findSprite("bookmark_icon_hover"));
            bookmarkButton.setNormalSprite(resourcesManager.findSprite("bookmark_icon_active"));
        } else {
            bookmarkButton.setFocusedSprite(resourcesManager.findSprite("bookmark_icon_hover"));
            bookmarkButton.setNormalSprite(resourcesManager.findSprite("bookmark_icon_normal"));
        }
    }

    /**
     * Picks the stereo button's sprite pair by view mode. Modes 1 and 4 also disable zoom, while
     * 0, 2 and 3 enable it. Any other value changes neither the sprites nor the zoom state.
     */
    private void updateViewModeIcon() {
        final ResourcesManager resourcesManager = getResourcesManager();
        switch (viewMode) {
            case 0:
                stereoModeButton.setFocusedSprite(resourcesManager.findSprite("2d_view_mode_active"));
                stereoModeButton.setNormalSprite(resourcesManager.findSprite("2d_view_mode"));
                setZoomEnabled(true);
                break;
            case 4:
                stereoModeButton.setFocusedSprite(resourcesManager.findSprite("spherical_3d_icon_active"));
                stereoModeButton.setNormalSprite(resourcesManager.findSprite("spherical_3d_icon_normal"));
                setZoomEnabled(false);
                break;
            case 2:
                stereoModeButton.setFocusedSprite(resourcesManager.findSprite("hor_3d_view_active"));
                stereoModeButton.setNormalSprite(resourcesManager.findSprite("hor_3d_view_mode_normal"));
                setZoomEnabled(true);
                break;
            case 3:
                stereoModeButton.setFocusedSprite(resourcesManager.findSprite("vert_3d_view_mode_active"));
                stereoModeButton.setNormalSprite(resourcesManager.findSprite("vert_3d_view_mode"));
                setZoomEnabled(true);
                break;
            case 1:
                stereoModeButton.setFocusedSprite(resourcesManager.findSprite("spherical_icon_active"));
                stereoModeButton.setNormalSprite(resourcesManager.findSprite("spherical_icon_normal"));
                setZoomEnabled(false);
                break;
        }
    }

    /**
     * Splits seconds into h:mm:ss, or m:ss below one hour: 3725 gives "1:02:05", 65 gives "1:05".
     * Locale.ENGLISH keeps the digits ASCII on any device locale.
     */
    private String formatTime(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        return hours > 0
                ? String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds);
    }

    /**
     * Host callbacks: onSeek gets the seek bar cursor value, onVolumeChanged a 0..1 fraction,
     * onZoomChanged a 0..100 level, and onBookmarkClick the state from before the click.
     */
    public interface OnPlayerControlsListener {
        void onSeek(double normalizedTime);

        void onVolumeChanged(float volume);

        void onBookmarkClick(boolean bookmarked);

        void onZoomChanged(float zoom);

        void onViewModeClick();

        void onPlayClick();

        void onReactClick();

        void onCommentsClick();

        void onQualityClick();

        void onStereoModeClick();
    }

    /**
     * Queried each time the volume slider opens, so the slider shows the current volume.
     */
    public interface IVolumeProvider {
        float getVolume();
    }

    /**
     * Clears only the position and the comment and reaction counts; duration, title, volume and
     * the toggle states are kept.
     */
    public void reset() {
        setPosition(0);
        setCommentCount(0);
        
        setReactCount(0);
    }
}
