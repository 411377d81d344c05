/*
 * Plays one video with a separate audio track in a scene that also shows a title, two divider
 * images, a status label and a grouped icon menu. onCreate builds the controls, then updateMenu,
 * updateMode, updateStream and update apply the menu selections, the mode, the stream and the
 * status text in that order. setVideoDescription, setTitle and setMode only store values before
 * onCreate, which reads them. After that, the player's status drives the label through update,
 * which onUpdate runs whenever the player flags a change. Menu taps toggle play/pause and mute,
 * and an EventBus activity-status event pauses and mutes while inactive and then restores the
 * stored state.
 */
package in.bravebex.coub.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.OnControlSelect;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.GroupMenu;
import in.bravebex.common.controls.menus.GroupMenuAdapter;
import in.bravebex.common.events.ActivityStatusEvent;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TouchInfo;
import in.bravebex.common.logging.IActionTracker;
import in.bravebex.common.utils.HLog;
import in.bravebex.coub.controls.PlayerCombinationControl;
import in.bravebex.coub.service.data.CoubItemDescription;
import in.bravebex.video.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * Acts as its own menu adapter and select listener, and as the player's prepared listener, so
 * every callback works on the fields below.
 */
public class CoubPlayerScene extends ActionsScene implements OnControlSelect, GroupMenuAdapter, PlayerCombinationControl.OnPreparedListener {
    private static final String TAG = CoubPlayerScene.class.getSimpleName();

    /**
     * Taken from the scene manager once; logAction sends every tracked event through it.
     */
    private final IActionTracker actionTracker;

    private EventBus eventBus = EventBus.getDefault();
    private ImageControl dividerControl = null;

    private String title = null;
    private PlayerCombinationControl playerControl = null;

    private TextboxControl titleControl = null;
    /**
     * Display mode 0 to 4, which updateMode maps to a player video type and player mode. Modes 1
     * and 4 also hide the title and dividers and add a third menu group.
     */
    private int mode = 0;
    private ImageControl divider2Control = null;
    private TextboxControl emptyLabel = null;
    /**
     * The wanted play state, kept apart from the player's real state. It is applied on prepare, on
     * each update while the status is 3, and when the activity becomes active again.
     */
    private boolean playingOrWillPlayOnLoad;

    /**
     * One entry per menu group, in group order. The menu adapter methods index this list by group
     * and each entry's res array by selected state.
     */
    private final ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
    private GroupMenu menu = null;
    private boolean mute = false;

    private CoubItemDescription videoDescription = null;

    /**
     * Compared against MenuItem.id in selected. The third group's id 5 matches neither constant,
     * so tapping it only refreshes the menu.
     */
    private final int PLAY_PAUSE_MENU_ITEM_ID = 0;
    private final int MUTE_MENU_ITEM_ID = 1;

    public CoubPlayerScene(SceneManager sceneManager,
                           ResourcesManager resourcesManager,
                           SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

        actionTracker = sceneManager.getActionTracker();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any control exists, so the null checks in updateRange skip every visibility
        // change and only the ranges and axes are set.
        HLog.setEnabled(true);
        updateRange(false);

        dividerControl = new ImageControl();
        Bitmap dividerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
        dividerControl.uploadBitmap(dividerBitmap);
        dividerBitmap.recycle();
        dividerControl.setSize(30, 0.08f);
        dividerControl.setPivot(0.5f, 0.5f);
        dividerControl.setPosition(0, -7, 0);
        dividerControl.setSortIndex(-20);
        addControl(dividerControl);

        titleControl = new TextboxControl();
        titleControl.setSize(30, 1.5f);
        titleControl.setCentered();
        titleControl.setTextColor(0xFFFFFFFF);
        titleControl.setBackgroundColor(0x0);
        titleControl.setSortIndex(-10);
        titleControl.setPivot(0.5f, 0.5f);
        titleControl.setPosition(0, -8, 0);

        if (!TextUtils.isEmpty(title)) {
            titleControl.setText(title);
        }

        addControl(titleControl);

        // The raw mode is passed here first; updateMode later replaces both the mode and the video
        // type with the mapped pair.
        playerControl = new PlayerCombinationControl(getResourcesManager());
        playerControl.setPosition(0, 0, 2);
        playerControl.setSize(0, 11.5f);
        playerControl.setMode(mode);
        playerControl.setLooping(true);
        playerControl.setVideoType(0);
        // The glow setting comes from a stored preference and stays off when the preference is
        // unset.
        playerControl.setGlowingVisible(getResourcesManager().getBooleanProperty("PREFERENCE_SCREEN_GLOWING", false));
        playerControl.setOnPreparedListener(this);
        playerControl.setProgressVisible(false);

        addControl(playerControl);

        divider2Control = new ImageControl();
        Bitmap divider2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.separator_line);
        divider2Control.uploadBitmap(divider2Bitmap);
        divider2Bitmap.recycle();
        divider2Control.setSize(10, 0.06f);
        divider2Control.setPivot(0.5f, 0.5f);
        divider2Control.setPosition(0, 8.5f, 0);
        divider2Control.setSortIndex(-20);
        addControl(divider2Control);

        emptyLabel = new TextboxControl();
        emptyLabel.setSize(0, 1);
        emptyLabel.setAutoWidth(true);
        emptyLabel.setPivot(0.5f, 0.5f);
        emptyLabel.setPosition(0, 0, 0);
        emptyLabel.setCentered();
        emptyLabel.setBackgroundColor(0x40000000);
        addControl(emptyLabel);

        // Must run before the adapter is attached, because the menu builds its groups from
        // menuItems through getGroupsCount, getCount and createControl.
        updateMenuItems();
        menu = new GroupMenu.Builder(getResourcesManager()).build();
        menu.setPosition(0.0f, 9f, 0.0f);
        menu.setPivot(0.5f, 0);
        menu.setAdapter(this);
        menu.setSelectListener(this);
        addControl(menu);

        // Set before updateMenu so the play/pause group starts on index 1, its pause icon, and
        // playback begins as soon as the player is ready.
        playingOrWillPlayOnLoad = true;

        updateMenu();
        updateMode();
        updateStream();
        update();
    }

    /**
     * Sets the rotation ranges and zeroes the X and Z axes, then shows or hides the title and
     * dividers for the mode. updateMode passes true so a mode change keeps the current Y axis
     * instead of copying it from getEuler.
     */
    private void updateRange(boolean skipAxisY) {
        setRanges(PI2, (float) Math.PI / 2, PI2);
        setAxisX(0);
        setAxisZ(0);

        // Modes 1 and 4 hide the title and dividers
        if (mode == 1 || mode == 4) {
            float[] euler = getEuler();
            if (!skipAxisY && euler != null) {
                setAxisY(euler[1]);
            }

            if (titleControl != null) {
                titleControl.setVisible(false);
            }

            if (dividerControl != null) {
                dividerControl.setVisible(false);
            }

            if (divider2Control != null) {
                divider2Control.setVisible(false);
            }
        } else {
            // Only this branch enables actions; modes 1 and 4 leave them as they were.
            setActionsEnabled(true);

            if (titleControl != null) {
                titleControl.setVisible(true);
            }

            if (dividerControl != null) {
                dividerControl.setVisible(true);
            }

            if (divider2Control != null) {
                divider2Control.setVisible(true);
            }
        }

        if (menu != null) {
            menu.setVisible(true);
        }
    }

    /**
     * For example, mode 3 gives video type 1 and player mode 1, while mode 4 gives type 2 and
     * player mode 1. Unknown modes leave the player unchanged, but the range and visibility pass
     * still runs.
     */
    private void updateMode() {
        if (playerControl != null) {
            switch (mode) {
                case 0:
                    playerControl.setVideoType(0);
                    playerControl.setMode(0);
                    break;
                case 1:
                    playerControl.setVideoType(2);
                    playerControl.setMode(0);
                    break;
                case 2:
                    playerControl.setVideoType(1);
                    playerControl.setMode(2);
                    break;
                case 3:
                    playerControl.setVideoType(1);
                    playerControl.setMode(1);
                    break;
                case 4:
                    playerControl.setVideoType(2);
                    playerControl.setMode(1);
                    break;
                default:
                    break;
            }
            updateRange(true);
        }
    }

    private void updateMenu() {
        // Each group's selected index picks the icon from its res array, so a playing state shows
        // the pause icon and a muted state shows the disabled volume icon.
        menu.setSelectedIndex(0, playingOrWillPlayOnLoad ? 1 : 0);
        menu.setSelectedIndex(1, mute ? 1 : 0);

        if (mode == 1 || mode == 4) {
            // The third group only exists in modes 1 and 4: mode 4 selects its second icon, mode 1
            // its first.
            menu.setSelectedIndex(2, mode != 1 ? 1 : 0);
        }
    }

    public void updateMenuItems() {
        menuItems.clear();
        menuItems.add(new MenuItem(new int[]{R.drawable.play_icon, R.drawable.pause_icon}, PLAY_PAUSE_MENU_ITEM_ID));
        menuItems.add(new MenuItem(new int[]{R.drawable.volume_icon, R.drawable.volume_icon_disabled}, MUTE_MENU_ITEM_ID));
        if (mode == 1 || mode == 4) {
            menuItems.add(new MenuItem(new int[]{R.drawable.spherical_view_icon, R.drawable.spherical_3d_view_icon}, 5));
        }
    }

    /**
     * Prefers the MID audio version and falls back to the mobile audio URL when MID is missing or
     * yields an empty string. Does nothing until a description has been set.
     */
    private void updateStream() {
        if (videoDescription != null) {
            Set<CoubItemDescription.AudioVersion> audioVersions = videoDescription.getAvailableAudioVersions();
            String audioUrl = "";
            if (audioVersions.contains(CoubItemDescription.AudioVersion.MID)) {
                audioUrl = videoDescription.getAudioForVersion(CoubItemDescription.AudioVersion.MID);
            }

            if (audioUrl.isEmpty()) {
                audioUrl = videoDescription.getMobileAudio();
            }

            playerControl.playUrl(videoDescription.getMobileVideo(), audioUrl);
        }
    }

    /**
     * Needs a non-null description, because its title is read at once.
     */
    public void setVideoDescription(CoubItemDescription videoDescription) {
        this.videoDescription = videoDescription;
        setTitle(videoDescription.getTitle());
    }

    public void setTitle(String value) {
        title = value;

        // A null or empty title leaves the text box showing its previous text.
        if (titleControl != null && !TextUtils.isEmpty(title)) {
            titleControl.setText(title);
        }
    }

    @Override
    public int getGroupsCount() {
        return menuItems.size();
    }

    @Override
    public int getCount(int group) {
        // The number of selectable states in a group, which is two icons for each group built in
        // updateMenuItems.
        return menuItems.get(group).res.length;
    }

    @Override
    public Control createControl(int group, int index) {
        ImageControl control = new ImageControl();
        // Builds one icon control for state index of the given group from the matching resource in
        // res.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), menuItems.get(group).res[index]);
        control.uploadBitmap(bitmap);
        return control;
    }

    public Object getItem(int position) {
        return null;
    }

    @Override
    public void selected(Control control) {
        // The control uid encodes the menu group index times 100
        int id = (int) (control.getUid() / 100);
        // For example, a uid of 205 gives 2, the third group, whose id is 5.
        switch (menuItems.get(id).id) {
            case PLAY_PAUSE_MENU_ITEM_ID:
                logAction("play/pause");
                // Status 0, which update shows as loading, starts the stream. Status 3, the ready
                // state that hides the label, toggles playback. Other statuses ignore the tap, but
                // the label is still refreshed.
                if (playerControl.getStatus() == 0) {
                    updateStream();
                } else if (playerControl.getStatus() == 3) {
                    playingOrWillPlayOnLoad = !playingOrWillPlayOnLoad;
                    playerControl.onPlayOrPause(playingOrWillPlayOnLoad);
                }
                update();
                break;
            case MUTE_MENU_ITEM_ID:
                // The mute flag is kept so that a return from an inactive activity restores it.
                mute = !mute;
                playerControl.setMute(mute);
                break;
        }
        // Resyncs every group's icon after any tap, including taps that changed nothing.
        updateMenu();
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateMode();
    }

    /**
     * Maps the player status to the label: 2 shows buffering, 4 shows a load error, and any other
     * status except 3 shows loading. Status 3 fades the label out and reapplies the wanted play
     * state.
     */
    protected void update() {
        HLog.debug(TAG, "update: ");
        switch (playerControl.getStatus()) {
            case 2:
                emptyLabel.setText(getString(R.string.buffering));
                emptyLabel.setTargetAlpha(1.0f);
                break;
            case 3:
                emptyLabel.setTargetAlpha(0.0f);
                playerControl.onPlayOrPause(playingOrWillPlayOnLoad);
                break;
            case 4:
                emptyLabel.setText(getString(R.string.error_loading_video_coub));
                emptyLabel.setTargetAlpha(1.0f);
                break;
            default:
                emptyLabel.setText(getString(R.string.loading));
                emptyLabel.setTargetAlpha(1.0f);
                break;
        }
    }

    /**
     * Each call logs one "Coub_Player" event whose "Action" parameter names what the user did.
     */
    private void logAction(String action) {
        final Bundle params = new Bundle();
        params.putString("Action", action);
        actionTracker.trackEvent("Coub_Player", params);
    }

    @Override
    public boolean onTouchEvent(@NonNull TouchInfo touches, @Nullable Control realViewHit) {
        // Pointer 3 in phase 1 pauses playback and consumes the event
        if (touches.getPointerId() == 3 && touches.getPhase() == 1) {
            // The wanted play state is left untouched, so a later update in status 3 or an
            // activity resume plays again if the flag is set.
            try {
                if (playerControl != null) {
                    playerControl.onPause();
                }
            } catch (Exception e) {
                HLog.error(TAG, e);
            }
            return true;
        } else {
            return super.onTouchEvent(touches, realViewHit);
        }
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        final ArrayList<ActionItem> actions = new ArrayList<>();
        // Action id 0 is the back button, which onActionClicked handles by dismissing the scene.
        actions.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        return actions;
    }

    @Override
    public void onActionClicked(int action) {
        super.onActionClicked(action);
        switch (action) {
            case 0:
                dismiss();
                break;
        }
    }

    @Override
    public void onUpdate(long updateTime) {
        // The flag is cleared before update runs, so each flagged change produces one status
        // refresh per frame.
        if (playerControl.needUpdate()) {
            playerControl.resetUpdate();
            update();
        }
        super.onUpdate(updateTime);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering twice. registerSticky delivers the latest sticky
        // ActivityStatusEvent right away, so the scene picks up the activity state on start.
        if (!eventBus.isRegistered(this)) {
            eventBus.registerSticky(this);
        }
    }

    @Override
    public void onStop() {
        // Pauses playback and stops event delivery, so no activity event can restart a stopped
        // scene.
        if (playerControl != null) {
            playerControl.onPause();
        }

        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onPrepared() {
        HLog.info("prepared!");
        playerControl.onPlayOrPause(playingOrWillPlayOnLoad);
        update();
    }

    /**
     * Called by EventBus for ActivityStatusEvent. While inactive it pauses and mutes without
     * touching the stored flags, so becoming active restores the user's choices.
     */
    public void onEvent(ActivityStatusEvent event) {
        if (!event.isActive()) {
            playerControl.onPlayOrPause(false);
            playerControl.setMute(true);
        } else {
            playerControl.onPlayOrPause(playingOrWillPlayOnLoad);
            playerControl.setMute(mute);
        }
    }

    /**
     * One menu group: icon resources indexed by selected state, plus the id that selected switches
     * on.
     */
    private static class MenuItem {
        public final int[] res;
        public final int id;

        public MenuItem(int[] res, int id) {
            this.res = res;
            this.id = id;
        }
    }
}
