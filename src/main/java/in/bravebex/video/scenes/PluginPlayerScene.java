/*
 * Plays one plugin result in a player control, framed by a title, a menu bar, a separator and a
 * four-group icon menu for play/pause, mute, view mode and lock. onCreate builds the controls,
 * applies the view mode, registers on the EventBus and posts a details request for resultItem; a
 * PluginResultEvent with state 1 then starts playback. The inverted flag hides the surrounding
 * controls and disables actions: the lock icon sets it, a click toggles it and fixRotate clears
 * it, each followed by updateLayout. setResultItem and setModeFromItem should run before onCreate,
 * because onCreate reads resultItem and viewMode.
 */
package in.bravebex.video.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.OnControlSelect;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.GroupMenu;
import in.bravebex.common.controls.menus.GroupMenuAdapter;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.media.controls.PlayerVLCControl;
import in.bravebex.video.R;
import in.bravebex.video.events.PluginResultEvent;
import in.bravebex.video.events.PluginsRequestEvent;
import in.bravebex.video.models.PluginItem;
import in.bravebex.video.models.PluginResultItem;

import java.util.ArrayList;

public class PluginPlayerScene extends ActionsScene implements OnControlSelect, GroupMenuAdapter, PlayerVLCControl.OnStateChange {

    /**
     * Outer index is the menu group handled in selected, inner index the selectable icon. Group 2
     * has one icon per viewMode value, so updateMenuState passes viewMode straight through as the
     * selected index.
     */
    private final int[][] iconIds = {
            {R.drawable.play_icon, R.drawable.pause_icon},
            {R.drawable.volume_icon, R.drawable.volume_icon_disabled},
            {R.drawable.mode_2d, R.drawable.spherical_view_icon, R.drawable.mode_horizontal3d, R.drawable.mode_vertical3d},
            {R.drawable.lockscreen_icon},
    };

    private PlayerVLCControl playerControl = null;
    private TextboxControl titleBox = null;
    private ImageControl menuBarImage = null;
    private ImageControl separatorImage = null;
    private GroupMenu menu = null;

    private String title = null;
    private boolean inverted = false;
    private boolean muted = false;
    /**
     * Set by the player's state callback and consumed in onUpdate, so the menu refresh runs in the
     * scene's update pass rather than inside the callback.
     */
    private boolean needsRefresh = false;
    //0 - 2d, 1 - spherical, 2 - horizontal 3d, 3 - vertical 3d
    private int viewMode = 0;
    private PluginResultItem resultItem;

    public PluginPlayerScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any control exists, so the null checks in updateLayout skip the visibility
        // calls and only the rotation ranges are set here.
        updateLayout(false);

        menuBarImage = new ImageControl();
        final Bitmap menuBarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
        menuBarImage.uploadBitmap(menuBarBitmap);
        menuBarBitmap.recycle();
        menuBarImage.setSize(30F, 0.08F);
        menuBarImage.setPivot(0.5F, 0.5F);
        menuBarImage.setPosition(0F, -7F, 0F);
        menuBarImage.setSortIndex(-20);
        addControl(menuBarImage);

        titleBox = new TextboxControl();
        titleBox.setSize(30F, 1.5F);
        titleBox.setCentered();
        titleBox.setTextColor(0xffffffff);
        titleBox.setBackgroundColor(0);
        titleBox.setSortIndex(-10);
        titleBox.setPivot(0.5F, 0.5F);
        titleBox.setPosition(0F, -8F, 0F);
        if(!TextUtils.isEmpty(title)) {
            titleBox.setText(title);
        }
        addControl(titleBox);

        playerControl = new PlayerVLCControl(getResourcesManager());
        playerControl.setPosition(0, 0, 2f);
        playerControl.setSize(0f, 11.5f);
        // applyViewMode below sets the scale again for modes 0, 2 and 3; for mode 1 the value set
        // here remains.
        playerControl.setScaleMode(viewMode);
        playerControl.setStateListener(this);
        playerControl.setGlowVisible(getResourcesManager().getBooleanProperty("PREFERENCE_SCREEN_GLOWING", false));
        addControl(playerControl);

        separatorImage = new ImageControl();
        final Bitmap separatorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.separator_line);
        separatorImage.uploadBitmap(separatorBitmap);
        separatorBitmap.recycle();
        separatorImage.setSize(10F, 0.06F);
        separatorImage.setPivot(0.5F, 0.5F);
        separatorImage.setPosition(0F, 8.5F, 0F);
        separatorImage.setSortIndex(-20);
        addControl(separatorImage);

        menu = new GroupMenu.Builder(getResourcesManager()).build();
        menu.setPosition(0F, 9F, 0F);
        menu.setPivot(0.5F, 0F);
        menu.setAdapter(this);
        menu.setSelectListener(this);
        addControl(menu);
        // Needs both menu and playerControl, so it must follow their creation.
        updateMenuState();

        applyViewMode();

        // Registration comes before requestDetails so that a PluginResultEvent answering the
        // request can reach onEvent; a failure to register is only printed.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestDetails();
    }

    @Override
    public void onUpdate(long elapsedMillis) {
        if(needsRefresh) {
            // Cleared before updating, so a state change reported during updateMenuState sets it
            // again and is picked up on the next frame.
            needsRefresh = false;
            updateMenuState();
        }
        super.onUpdate(elapsedMillis);
    }

    /**
     * In spherical mode (1) the title, bar and separator are always hidden and only the menu
     * follows inverted; in the other modes all four follow it. With all false the spherical Y axis
     * moves to the current second Euler angle; applyViewMode passes true and leaves the axis where
     * it was.
     */
    private void updateLayout(boolean all) {
        if(viewMode == 1) {
            setRangeY((float) Math.PI / 2);
            setRangeX(PI2);
            setRangeZ(PI2);
            setAxisX(0f);
            setAxisZ(0f);
            float[] eulers = getEuler();
            if(!all && eulers != null) {
                setAxisY(eulers[1]);
            }
            setActionsEnabled(!inverted);
            if(titleBox != null) {
                titleBox.setVisible(false);
            }
            if(menuBarImage != null) {
                menuBarImage.setVisible(false);
            }
            if(separatorImage != null) {
                separatorImage.setVisible(false);
            }
            if(menu != null) {
                menu.setVisible(!inverted);
            }
        } else {
            if (inverted) {
                // Zero ranges hold the view still while locked; unlocking restores the ranges and
                // recentres the X and Z axes.
                setRanges(0f, 0f, 0f);
            } else {
                setRanges(PI2, (float) Math.PI / 2, PI2);
                setAxisX(0f);
                setAxisZ(0f);
            }
            setActionsEnabled(!inverted);
            if(titleBox != null) {
                titleBox.setVisible(!inverted);
            }
            if(menuBarImage != null) {
                menuBarImage.setVisible(!inverted);
            }
            if(separatorImage != null) {
                separatorImage.setVisible(!inverted);
            }
            if(menu != null) {
                menu.setVisible(!inverted);
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistered before the superclass teardown so no bus event reaches a scene being
            // destroyed.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Only state 1 starts playback. A non-empty url wins and goes to playStream; otherwise uri goes
     * to playUrl; if both are empty nothing plays.
     */
    public void onEvent(PluginResultEvent event) {
        if (event.state != 1) {
            return;
        }
        String url = event.item.url;
        String uri = event.item.uri;
        if (!TextUtils.isEmpty(url)) {
            playerControl.playStream(url);
        } else if (!TextUtils.isEmpty(uri)) {
            playerControl.playUrl(uri);
        }
    }

    /**
     * Request code 4 carries resultItem, which stays null unless setResultItem ran before
     * onCreate.
     */
    private void requestDetails() {
        EventBus.getDefault().post(new PluginsRequestEvent(4, resultItem));
    }

    /**
     * The title is kept for onCreate if the box is not built yet; an empty title leaves any
     * current text in place.
     */
    public void setTitle(String title) {
        this.title = title;
        if(titleBox != null && !TextUtils.isEmpty(this.title)) {
            titleBox.setText(this.title);
        }
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        // Only clicks the superclass does not handle toggle inverted, and only while the first
        // Euler angle is at or above -1.0471976 (about -π/3). True is returned in every case, so
        // every click counts as consumed.
        if(!super.onClick(control)) {
            float[] euler = getEuler();
            if(euler != null && euler[0] >= -1.0471976F) {
                inverted = !inverted;
                updateLayout(false);
            }
        }
        return true;
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        return items;
    }

    @Override
    public void onActionClicked(int actionId) {
        super.onActionClicked(actionId);
        switch (actionId) {
            case 0:
                dismiss();
                break;
        }
    }

    @Override
    public boolean isCursorVisible() {
        return !inverted;
    }

    /**
     * resultItem must be non-null, since its title is read here.
     */
    public void setResultItem(final PluginResultItem resultItem) {
        this.resultItem = resultItem;
        setTitle(resultItem.title);
    }

    @Override
    public void onStateChanged() {
        needsRefresh = true;
    }

    /**
     * Only a format containing "spherical" changes the mode, to 1; any other format leaves 0. Call
     * before onCreate so the player and layout are built in this mode.
     */
    public void setModeFromItem(PluginItem item) {
        viewMode = 0;
        if(Utilities.contains(item.format, "spherical")) {
            viewMode = 1;
        } else if(Utilities.contains(item.format, "3d")) {

        }
    }

    @Override
    public int getGroupsCount() {
        return iconIds.length;
    }

    @Override
    public int getCount(final int groupIndex) {
        return iconIds[groupIndex].length;
    }

    @Override
    public Control createControl(final int groupIndex, final int controlIndex) {
        final ImageControl imageControl = new ImageControl();
        imageControl.uploadBitmap(BitmapFactory.decodeResource(getResources(), iconIds[groupIndex][controlIndex]));
        return imageControl;
    }

    @Override
    public void onStop() {
        // playerControl is null until onCreate, so a stop before creation does nothing here.
        if(playerControl != null) {
            playerControl.pausePlayback();
        }
        super.onStop();
    }

    @Override
    public void selected(final Control control) {
        // uid encodes the group index in hundreds and the item index in the remainder
        long uid = control.getUid();
        // Example: uid 203 gives group 2 and item 3; only the group decides the action.
        int group = (int) (uid / 100L);
        int cp = (int) (uid % 100L);
        switch (group) {
            case 0: {
                playerControl.togglePlayback();
                break;
            }
            case 1: {
                muted = !muted;
                playerControl.setMuted(muted);
                break;
            }
            case 2: {
                // Cycles 0, 1, 2, 3 and back: from 3, (3 + 1) % 4 = 0.
                viewMode = (viewMode + 1) % 4;
                applyViewMode();
                break;
            }
            case 3: {
                // Lock sets inverted rather than toggling it; it ends through a click at or above
                // the angle limit or through fixRotate.
                inverted = true;
                updateLayout(false);
                break;
            }
        }
        updateMenuState();
    }

    /**
     * Maps viewMode to the player's modes: 0 gives layout 0 and scale 0, 1 gives layout 2 with the
     * scale unchanged, 2 gives layout 1 and scale 2, 3 gives layout 1 and scale 1.
     * updateLayout(true) then reapplies ranges without moving the Y axis.
     */
    private void applyViewMode() {
        switch (viewMode) {
            case 0:
                playerControl.setLayoutMode(0);
                playerControl.setScaleMode(0);
                break;
            case 1:
                playerControl.setLayoutMode(2);
                break;
            case 2:
                playerControl.setLayoutMode(1);
                playerControl.setScaleMode(2);
                break;
            case 3:
                playerControl.setLayoutMode(1);
                playerControl.setScaleMode(1);
                break;
        }
        updateLayout(true);
    }

    private void updateMenuState() {
        // Group 0 selects index 1, the pause icon, while playing; group 3 has a single icon and is
        // never set.
        menu.setSelectedIndex(0, playerControl.isPlaying() ? 1 : 0);
        menu.setSelectedIndex(1, muted ? 1 : 0);
        menu.setSelectedIndex(2, viewMode);
    }

    @Override
    protected void fixRotate(final float[] eulers) {
        super.fixRotate(eulers);
        // Counterpart to onClick: once the first Euler angle falls below -1.0471976 the lock ends
        // and the hidden controls come back.
        if(inverted && eulers[0] < -1.0471976F) {
            inverted = false;
            updateLayout(false);
        }
    }
}
