/*
 * Resolves stream URLs for the video given to setVideo and plays them in a PlayerExoControl.
 * Around the player it places a title, a three-group icon menu and two columns of four buttons
 * that pick a corner and a scale. Clicking unhandled space, or picking group 2 of the menu, flips
 * controlsHidden. updateLayout then locks the view ranges, moves the scaled, tilted player toward
 * the chosen corner and shows the camera preview, and fixRotate restores the controls when the
 * view pitches below -pi/3. The camera is opened in onStart and released in onStop, and preview
 * frames counted on the listener are latched in onUpdate.
 */
package in.bravebex.youtube.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.animation.Interpolator;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlSelect;
import in.bravebex.common.controls.PlayerDisplayControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.GroupMenu;
import in.bravebex.common.controls.menus.GroupMenuAdapter;
import in.bravebex.common.events.ActivityStatusEvent;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.HLog;
import in.bravebex.media.controls.PlayerExoControl;
import in.bravebex.video.R;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;
import in.bravebex.youtube.service.data.YoutubeUrlHandler;

import java.io.IOException;
import java.util.ArrayList;

public class PlayerHUDScene extends ActionsScene implements OnControlSelect, GroupMenuAdapter
{
    /**
     * Static, so one opened device is shared by every instance of this scene; initCamera opens it
     * only while it is null, and onStop releases and clears it.
     */
    private static Camera camera = null;

    /**
     * Menu icons indexed [group][item]: group 0 play/pause, group 1 volume on/off, group 2 a
     * single lockscreen icon. selected() maps the same group numbers to actions, and
     * updateMenuState picks item 1 for playing and for muted.
     */
    private final int[][] iconGroups = new int[][]{
        new int[]{R.drawable.play_icon, R.drawable.pause_icon},
        new int[]{R.drawable.volume_icon, R.drawable.volume_icon_disabled},
        new int[]{R.drawable.lockscreen_icon},
    };

    private PlayerExoControl playerControl;
    private TextboxControl textbox;
    private RemoteVideoItemDescription video;
    private ImageControl menuBar;
    private ImageControl separatorLine;
    private GroupMenu groupMenu;
    private String pendingTitle;
    /**
     * True while the player sits scaled in a corner with the menu, title, buttons and cursor
     * hidden and the camera preview shown; flipped by onClick, set by menu group 2, cleared by
     * fixRotate.
     */
    private boolean controlsHidden;
    private boolean muted;
    /**
     * Height of the camera preview control; initCamera derives its width from the preview aspect
     * ratio.
     */
    private final float hudSize = 50.0f;
    private boolean needsRefresh;
    private int playerMode;
    protected EventBus eventBus = EventBus.getDefault();
    private PanelParentProvider parentProvider;
    private PlayerDisplayControl displayControl;
    /**
     * Preview frames reported since the last onUpdate; incremented by the SurfaceTexture listener
     * and read-and-reset in onUpdate, both under the scene's monitor.
     */
    private int frameCount;
    /**
     * Set in onStart from initCamera's result; while true, onUpdate skips latching preview frames.
     */
    private boolean cameraFailed;
    private SurfaceTexture previewTexture;
    private ButtonControl[] rotationButtons;
    private ButtonControl[] sizeButtons;
    /**
     * Player scale for each sizeIndex, applied only while controls are hidden; the default
     * sizeIndex 3 gives 0.8.
     */
    private float[] scales;
    /**
     * Corner chosen by the rotation buttons: 0 and 3 shift the scene by negative x, 1 and 2 by
     * positive x; 0 and 1 by negative y, 2 and 3 by positive y (see updateLayout).
     */
    private int rotationIndex;
    private int sizeIndex;

    public PlayerHUDScene(SceneManager manager, ResourcesManager resourcesManager, SoundManager soundManager)
    {
        super(manager, resourcesManager, soundManager);
        parentProvider = new PanelParentProvider();
        playerControl = null;
        groupMenu = null;
        pendingTitle = null;
        controlsHidden = false;
        muted = false;
        needsRefresh = false;
        playerMode = 0;
        displayControl = null;
        frameCount = 0;
        cameraFailed = false;
        rotationButtons = new ButtonControl[4];
        sizeButtons = new ButtonControl[4];
        scales = new float[]{0.4f, 0.55f, 0.7f, 0.8f};
        rotationIndex = 0;
        sizeIndex = 3;
    }

    /**
     * Opens the shared camera if none is open, sizes the preview control to its aspect ratio and
     * starts streaming preview into that control's SurfaceTexture. Returns false only when this
     * setup throws, and true when it succeeds or a camera was already open.
     */
    protected boolean initCamera()
    {
        boolean togglePlay = true;
        if (camera == null) {
            try {
                // Needs displayControl from onCreate; if it is null, the resulting exception lands
                // in the catch below, which releases the camera and reports failure.
                camera = Camera.open();
                Camera.Parameters cameraParam = camera.getParameters();
                Camera.Size sizePreview = cameraParam.getPreviewSize();
                float aspectRatio = ((float)sizePreview.width)/((float)sizePreview.height);
                // Width follows the preview ratio at the fixed hudSize height: a 640x480 preview
                // gives 1.333 * 50 = 66.7 wide by 50 high.
                displayControl.setSize(hudSize*aspectRatio, hudSize);
                displayControl.invalidateSize();
                displayControl.setVisible(controlsHidden);
                previewTexture = displayControl.getSurfaceTexture();
                // This listener may fire on another thread, so it only counts frames under the
                // scene's lock; the texture itself is updated in onUpdate.
                previewTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        synchronized (PlayerHUDScene.this) {
                            ++frameCount;
                        }
                    }
                });
                // A failure to attach the texture is only logged, and the preview is still
                // started.
                try {
                    camera.setPreviewTexture(previewTexture);
                } catch (IOException ex) {
                    HLog.error("Setting preview texture", ex.getMessage());
                }
                camera.startPreview();
                // Resets the count under the same lock the listener and onUpdate use.
                synchronized (this) {
                    frameCount = 0;
                }
                HLog.debug("PlayerHUDScene", "initCamera success: "+camera);
            } catch (Exception e) {
                HLog.error("CAMERA", e.toString());
                e.printStackTrace();
                // Releases a partly set-up camera so the static field never keeps a device whose
                // setup failed.
                if (camera != null) {
                    camera.release();
                }
                camera = null;
                togglePlay = false;
            }
        }
        return togglePlay;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Runs before any control exists, so updateLayout's null checks limit it to the scene's
        // own ranges, position and actions here.
        updateLayout();

        menuBar = new ImageControl();
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
        menuBar.uploadBitmap(bitmap);
        // The bitmap is recycled right after uploadBitmap. Every icon below follows the same
        // decode, upload, recycle order.
        bitmap.recycle();
        menuBar.setSize(30.0f, 0.08f);
        menuBar.setPivot(0.5f, 0.5f);
        menuBar.setPosition(0, -8.0f, 0);
        menuBar.setSortIndex(-20);
        addControl(menuBar);

        textbox = new TextboxControl();
        textbox.setSize(30.0f, 1.5f);
        textbox.setCentered();
        textbox.setTextColor(0xFFFFFFFF);
        textbox.setBackgroundColor(0x00000000);
        textbox.setSortIndex(-10);
        textbox.setPivot(0.5f, 0.5f);
        textbox.setPosition(0, -9.0f, 0);
        // Applies a title that setTitle stored before the textbox existed.
        if (!TextUtils.isEmpty(pendingTitle)) {
            textbox.setText(pendingTitle);
        }
        addControl(textbox);

        playerControl = new PlayerExoControl(getResourcesManager());
        playerControl.setPosition(0, 0, 2.0f);
        playerControl.setSize(0, 11.5f);
        playerControl.setScaleMode(playerMode);
        // Glow follows the PREFERENCE_SCREEN_GLOWING property and is off when it is unset.
        playerControl.setGlowEnabled(getResourcesManager().getBooleanProperty("PREFERENCE_SCREEN_GLOWING", false));
        addControl(playerControl);
        playerControl.setLayoutMode(0);
        playerControl.setScaleMode(0);

        YoutubeUrlHandler.StreamsUrls streamUrls = null;
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Half the longer screen side is passed as the scaling level: a 1920x1080 display
            // gives 960.
            int scalingLevel = Math.max(dm.widthPixels, dm.heightPixels) / 2;
            // setVideo must run before onCreate; a null video throws a NullPointerException here,
            // which this IOException handler does not catch.
            streamUrls = YoutubeUrlHandler.getStreamUrls(scalingLevel, video.getValue());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When no URLs were resolved, playUrl is skipped.
        if (streamUrls != null) {
            playerControl.playUrl(streamUrls.videoUrl, streamUrls.audioUrl);
        }

        OnControlClick clickRotationButton = new OnControlClick() {
            @Override
            public void click(Control control) {
                // Finds the pressed button by identity; a click from any other control leaves
                // index -1 and changes nothing.
                int index = -1;
                for (int i = 0; i < rotationButtons.length; ++i) {
                    if (rotationButtons[i] == control) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    if (rotationIndex != index) {
                        // Only the button styling is refreshed here. These buttons are visible
                        // only while controls show, so the new corner reaches the player when
                        // updateLayout next hides the controls.
                        rotationIndex = index;
                        updateRotationButtons();
                    }
                }
            }
        };
        // The four corner buttons form a column at y -6, -3, 0 and 3, each pre-rotated by -0.8 on
        // the second axis, while the size buttons below use +0.8. The array order follows the
        // left-top, right-top, right-bottom and left-bottom icons.
        rotationButtons[0] = new ButtonControl();
        Bitmap rotateIcon1 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_left_top);
        rotationButtons[0].setBitmaps(rotateIcon1, null);
        rotateIcon1.recycle();
        rotationButtons[0].setPreRotation(0, -0.8);
        rotationButtons[0].setPivot(0.5f, 0.5f);
        rotationButtons[0].setSize(3.0f, 3.0f);
        rotationButtons[0].setPosition(0, -6.0f, 1.0f);
        rotationButtons[0].setFocusedScale(1.1f);
        rotationButtons[0].setOnClickListener(clickRotationButton);
        addControl(rotationButtons[0]);

        rotationButtons[1] = new ButtonControl();
        Bitmap rotateIcon3 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_right_top);
        rotationButtons[1].setBitmaps(rotateIcon3, null);
        rotateIcon3.recycle();
        rotationButtons[1].setPreRotation(0, -0.8);
        rotationButtons[1].setPivot(0.5f, 0.5f);
        rotationButtons[1].setSize(3.0f, 3.0f);
        rotationButtons[1].setPosition(0, -6.0f+3f, 1.0f);
        rotationButtons[1].setFocusedScale(1.1f);
        rotationButtons[1].setOnClickListener(clickRotationButton);
        addControl(rotationButtons[1]);

        rotationButtons[2] = new ButtonControl();
        Bitmap rotateIcon4 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_right_bottom);
        rotationButtons[2].setBitmaps(rotateIcon4, null);
        rotateIcon4.recycle();
        rotationButtons[2].setPivot(0.5f, 0.5f);
        rotationButtons[2].setPreRotation(0, -0.8);
        rotationButtons[2].setSize(3.0f, 3.0f);
        rotationButtons[2].setFocusedScale(1.1f);
        rotationButtons[2].setPosition(0, -6.0f+3f+3f, 1.0f);
        rotationButtons[2].setOnClickListener(clickRotationButton);
        addControl(rotationButtons[2]);

        rotationButtons[3] = new ButtonControl();
        Bitmap rotateIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_left_bottom);
        rotationButtons[3].setBitmaps(rotateIcon2, null);
        rotateIcon2.recycle();
        rotationButtons[3].setPivot(0.5f, 0.5f);
        rotationButtons[3].setSize(3.0f, 3.0f);
        rotationButtons[3].setPreRotation(0, -0.8);
        rotationButtons[3].setFocusedScale(1.1f);
        rotationButtons[3].setPosition(0, -6.0f+3f+3f+3f, 1.0f);
        rotationButtons[3].setOnClickListener(clickRotationButton);
        addControl(rotationButtons[3]);

        // Marks the default rotationIndex 0 as selected before any click.
        updateRotationButtons();

        OnControlClick clickSizeButton = new OnControlClick() {
            @Override
            public void click(Control control) {
                // Same identity lookup as the rotation handler; the chosen scale reaches the
                // player the next time updateLayout hides the controls.
                int index = -1;
                for (int i = 0; i < sizeButtons.length; ++i) {
                    if (sizeButtons[i] == control) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    if (sizeIndex != index) {
                        sizeIndex = index;
                        updateSizeButtons();
                    }
                }
            }
        };
        sizeButtons[0] = new ButtonControl();
        Bitmap sizeIcon1 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_0);
        sizeButtons[0].setBitmaps(sizeIcon1, null);
        sizeIcon1.recycle();
        sizeButtons[0].setPreRotation(0, 0.8);
        sizeButtons[0].setPivot(0.5f, 0.5f);
        sizeButtons[0].setSize(3.0f, 3.0f);
        sizeButtons[0].setPosition(0, -6.0f, 1.0f);
        sizeButtons[0].setFocusedScale(1.1f);
        sizeButtons[0].setOnClickListener(clickSizeButton);
        addControl(sizeButtons[0]);

        sizeButtons[1] = new ButtonControl();
        Bitmap sizeIcon3 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_1);
        sizeButtons[1].setBitmaps(sizeIcon3, null);
        sizeIcon3.recycle();
        sizeButtons[1].setPreRotation(0, 0.8);
        sizeButtons[1].setPivot(0.5f, 0.5f);
        sizeButtons[1].setSize(3.0f, 3.0f);
        sizeButtons[1].setPosition(0, -6.0f+3f, 1.0f);
        sizeButtons[1].setFocusedScale(1.1f);
        sizeButtons[1].setOnClickListener(clickSizeButton);
        addControl(sizeButtons[1]);

        sizeButtons[2] = new ButtonControl();
        Bitmap sizeIcon4 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_2);
        sizeButtons[2].setBitmaps(sizeIcon4, null);
        sizeIcon4.recycle();
        sizeButtons[2].setPivot(0.5f, 0.5f);
        sizeButtons[2].setPreRotation(0, 0.8);
        sizeButtons[2].setSize(3.0f, 3.0f);
        sizeButtons[2].setFocusedScale(1.1f);
        sizeButtons[2].setPosition(0, -6.0f+3f+3f, 1.0f);
        sizeButtons[2].setOnClickListener(clickSizeButton);
        addControl(sizeButtons[2]);

        sizeButtons[3] = new ButtonControl();
        Bitmap sizeIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_3);
        sizeButtons[3].setBitmaps(sizeIcon2, null);
        sizeIcon2.recycle();
        sizeButtons[3].setPivot(0.5f, 0.5f);
        sizeButtons[3].setSize(3.0f, 3.0f);
        sizeButtons[3].setPreRotation(0, 0.8);
        sizeButtons[3].setFocusedScale(1.1f);
        sizeButtons[3].setPosition(0, -6.0f+3f+3f+3f, 1.0f);
        sizeButtons[3].setOnClickListener(clickSizeButton);
        addControl(sizeButtons[3]);

        // Marks the default sizeIndex 3 (scale 0.8) as selected.
        updateSizeButtons();

        separatorLine = new ImageControl();
        Bitmap sepLineBmp = BitmapFactory.decodeResource(getResources(), R.drawable.separator_line);
        separatorLine.uploadBitmap(sepLineBmp);
        sepLineBmp.recycle();
        separatorLine.setSize(10.0f, 0.06f);
        separatorLine.setPivot(0.5f, 0.5f);
        separatorLine.setPosition(0, 8.5f, 0);
        separatorLine.setSortIndex(-20);
        addControl(separatorLine);

        // The menu builds its items through this scene's GroupMenuAdapter methods and reports
        // picks to selected().
        groupMenu = new GroupMenu.Builder(getResourcesManager()).build();
        groupMenu.setPosition(0f, 9f, 0f);
        groupMenu.setPivot(0.5f, 0);
        groupMenu.setAdapter(this);
        groupMenu.setSelectListener(this);
        addControl(groupMenu);

        // Needs both groupMenu and playerControl, which exist from this point on.
        updateMenuState();

        // Camera preview control, sorted behind the rest and shown only while controls are hidden.
        // Its parent is the provider to which fixRotate passes the previous rotation.
        displayControl = new PlayerDisplayControl();
        displayControl.setPosition(0, 0, 11f);
        displayControl.setSortIndex(-100);
        displayControl.setSize(hudSize, hudSize);
        displayControl.setPivot(0.5f, 0.5f);
        addControl(displayControl);
        displayControl.setParent(parentProvider);
    }

    /**
     * The current choice is dimmed to alpha 0.8, does not grow on focus and cannot be clicked
     * again. All buttons hide with the controls. The loop stops at the first null entry, so calls
     * made before onCreate has built all four touch only the buttons that exist.
     */
    private void updateRotationButtons() {
        if (rotationButtons != null) {
            for (int i = 0; i < rotationButtons.length; ++i) {
                if (rotationButtons[i] == null) {
                    break;
                }
                rotationButtons[i].setVisible(!controlsHidden);
                rotationButtons[i].setFocusedScale(i == rotationIndex ? 1f : 1.1f);
                rotationButtons[i].setClickable(i != rotationIndex);
                if (i == rotationIndex) {
                    rotationButtons[i].setAlpha(0.8f);
                } else {
                    rotationButtons[i].setAlpha(1.0f);
                }
            }
        }
    }

    /**
     * Same styling as updateRotationButtons, keyed by sizeIndex.
     */
    private void updateSizeButtons() {
        if (sizeButtons != null) {
            for (int i = 0; i < sizeButtons.length; ++i) {
                if (sizeButtons[i] == null) {
                    break;
                }
                sizeButtons[i].setVisible(!controlsHidden);
                sizeButtons[i].setFocusedScale(i == sizeIndex ? 1f : 1.1f);
                sizeButtons[i].setClickable(i != sizeIndex);
                if (i == sizeIndex) {
                    sizeButtons[i].setAlpha(0.8f);
                } else {
                    sizeButtons[i].setAlpha(1.0f);
                }
            }
        }
    }

    @Override
    public void onUpdate(long elapsedTime) {
        if (needsRefresh) {
            needsRefresh = false;
            updateMenuState();
        }
        // The frame count is taken and cleared under lock, and updateTexImage runs only when at
        // least one frame arrived since the last pass; any exception is printed and the update
        // continues.
        if (!cameraFailed) {
            int frames;
            synchronized (this) {
                frames = frameCount;
                frameCount = 0;
            }
            try {
                if (frames > 0) {
                    previewTexture.updateTexImage();
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onUpdate(elapsedTime);
    }

    @Override
    public boolean isCursorVisible()
    {
        return !controlsHidden;
    }

    /**
     * Hidden: ranges drop to zero, the scene shifts by half the player height toward the chosen
     * corner, and the player is tilted by 0.4 on two axes and scaled by scales[sizeIndex]. For
     * rotationIndex 1 and a height of 11.5 that gives x +5.75, y -5.75, tilt (0.4, 0.4) and, by
     * default, scale 0.8. Shown: tilt and scale reset, and the scene is recentred with its ranges
     * restored. Visibility of every control then follows, with the preview the only one shown
     * while hidden.
     */
    private void updateLayout() {
        if (controlsHidden) {
            setRanges(0.0f, 0.0f, 0.0f);
            if (playerControl != null) {
                float halfHeight = playerControl.getHeight() / 2f;
                setX(rotationIndex != 0 && rotationIndex != 3 ? halfHeight : -halfHeight);
                setY(rotationIndex != 0 && rotationIndex != 1 ? halfHeight : -halfHeight);
                playerControl.setPostRotation(
                        rotationIndex != 0 && rotationIndex != 1 ? -0.4f : 0.4f,
                        rotationIndex != 0 && rotationIndex != 3 ? 0.4f : -0.4f
                );
                playerControl.setScale(scales[sizeIndex]);
            }
        } else {
            if (playerControl != null) {
                playerControl.setPostRotation(0f, 0f);
                playerControl.setScale(1f);
            }
            setPosition(0f, 0f, 0f);
            setRanges(PI2, 1.8479956f, PI2);
            setAxisX(0.0f);
            setAxisZ(0.0f);
        }
        // The action bar is usable only while controls show.
        setActionsEnabled(!controlsHidden);
        if (textbox != null) {
            textbox.setVisible(!controlsHidden);
        }
        if (playerControl != null) {
            playerControl.setProgressEnabled(!controlsHidden);
        }
        if (menuBar != null) {
            menuBar.setVisible(!controlsHidden);
        }
        if (separatorLine != null) {
            separatorLine.setVisible(!controlsHidden);
        }
        if (displayControl != null) {
            displayControl.setVisible(controlsHidden);
        }
        if (groupMenu != null) {
            groupMenu.setVisible(!controlsHidden);
        }
        updateRotationButtons();
        updateSizeButtons();
    }

    /**
     * Keeps the title so onCreate can apply it later; a null or empty title leaves the textbox
     * text unchanged.
     */
    public void setTitle(final String title)
    {
        pendingTitle = title;
        if (textbox != null && !TextUtils.isEmpty(pendingTitle)) {
            textbox.setText(pendingTitle);
        }
    }

    @Override
    public boolean onClick(@Nullable Control control)
    {
        // Only clicks the base scene leaves unhandled can toggle the controls; the click is
        // reported as handled either way.
        if(!super.onClick(control)) {
            // The first Euler angle is compared against -pi/3.
            float[] euler = getEuler();
            // toggle only while not looking far down (pi / 3)
            if (euler != null && euler[0] >= -1.0471976f) {
                controlsHidden = !controlsHidden;
                updateLayout();
            }
        }
        return true;
    }

    @Override
    protected ArrayList<ActionItem> getActions()
    {
        // A single back action with id 0, handled in onActionClicked.
        ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(
                0,
                R.drawable.back_normal, R.drawable.back_pressed,
                getString(R.string.actionbar_back))
        );
        return actions;
    }

    @Override
    public void onActionClicked(int actionId)
    {
        super.onActionClicked(actionId);
        switch(actionId) {
            case 0: dismiss(); break;
        }
    }

    /**
     * Must run before onCreate, which reads the video's value to resolve streams; a null item is
     * stored but sets no title.
     */
    public void setVideo(RemoteVideoItemDescription item)
    {
        video = item;
        if (video != null) {
            setTitle(video.getTitle());
        }
    }

    @Override
    public int getGroupsCount()
    {
        return iconGroups.length;
    }

    @Override
    public int getCount(int groupId)
    {
        // groupId must be 0 to 2; any other value throws from the array lookup.
        return iconGroups[groupId].length;
    }

    @Override
    public Control createControl(int groupId, int index)
    {
        ImageControl imageControl = new ImageControl();
        // Each call decodes a new bitmap for iconGroups[groupId][index].
        imageControl.uploadBitmap(BitmapFactory.decodeResource(getResources(), iconGroups[groupId][index]));
        return imageControl;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A camera failure only disables frame latching in onUpdate; the scene still starts.
        cameraFailed = !initCamera();
        try {
            // The registration check keeps a restart from registering twice; errors are logged,
            // not thrown.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }
        catch(Exception er)
        {
            er.printStackTrace();
            HLog.error(er.toString());
        }
    }

    @Override
    public void onStop()
    {
        // Releases the shared camera so the next onStart reopens it; playback is paused.
        if(camera != null)
        {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (playerControl != null) {
            playerControl.pausePlayback();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering happens on destroy, not on stop, so events can still arrive between
            // the two; onEvent ignores them through isStarted.
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception er) {
        }
        super.onDestroy();
    }

    @Override
    public void selected(Control control)
    {
        // uid encodes group * 100 + item index
        long groupId = control.getUid();
        // For uid 100 this gives type 1 (volume) and index 0; only type drives the action below.
        int type = (int)(groupId/100);
        int index = (int)(groupId%100);
        boolean updateLayout = false;
        switch(type) {
            case 0:
                playerControl.togglePlayback();
                break;
            case 1:
                // group 1 flips muted and passes it to setMuted.
                muted = !muted;
                playerControl.setMuted(muted);
                break;
            case 2:
                // Same effect as hiding by click; fixRotate or a later click brings the controls
                // back.
                controlsHidden = true;
                updateLayout = true;
                break;
        }
        // Refreshes both menu groups so their icons match the new playing and muted state.
        updateMenuState();
        if (updateLayout) {
            updateLayout();
        }
    }

    /**
     * Pauses playback when the activity reports it is no longer active while this scene is
     * started.
     */
    public void onEvent(ActivityStatusEvent event) {
        if(isStarted()) {
            if (!event.isActive()) {
                if(playerControl != null)
                {
                    playerControl.pausePlayback();
                }
            }
        }
    }

    private void updateMenuState()
    {
        // Needs groupMenu and playerControl to be non-null, so it can only run after onCreate has
        // built them.
        groupMenu.setSelectedIndex(0, playerControl.isPlaying() ? 1 : 0);
        groupMenu.setSelectedIndex(1, muted ? 1 : 0);
    }

    /**
     * Parent of displayControl. It holds the pre-rotation that fixRotate sets and forwards every
     * animation to the scene's own parent provider.
     */
    protected class PanelParentProvider extends ParentProvider
    {
        @Override
        public Animation startAnimation(Animation animation, Entity entity, String s, Interpolator interpolator)
        {
            return PlayerHUDScene.this.getParentProvider().startAnimation(animation, entity, s, interpolator);
        }
    }

    @Override
    protected void fixRotate(float[] prevRotation) {
        // The rotation is copied into the preview's parent before the base handling runs.
        parentProvider.setPreRotateX(prevRotation[0]);
        parentProvider.setPreRotateY(prevRotation[1]);
        parentProvider.setPreRotateZ(prevRotation[2]);
        super.fixRotate(prevRotation);
        if (controlsHidden) {
            // While hidden, a pitch below the same -pi/3 threshold that onClick checks brings the
            // controls back.
            if(prevRotation[0] < -1.0471976f) {
                controlsHidden = false;
                updateLayout();
            }
        }
    }
}
