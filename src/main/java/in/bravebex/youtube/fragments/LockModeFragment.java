/*
 * Shows a small pop-up menu of viewing modes built for a MenuMode, with the current LockMode
 * highlighted, and reports the chosen mode through onLockModeListener. The constructor fills the
 * item list through updateItems. init builds a translucent background and a paged menu whose
 * adapter receives that list and the highlight index, and later updateItems calls refresh those
 * children in place. show makes the menu visible and clickable and starts a 3-second timer before
 * losing focus can close it. hide fades the menu out, disables clicks and focus, and tells the
 * focus listener.
 */
package in.bravebex.youtube.fragments;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.menus.AbstractPageMenuControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.youtube.adapters.LockMenuAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LockModeFragment extends FrameLayout {
    private List<LockModeItem> items;
    private RectangleControl backgroundControl;
    private AbstractPageMenuControl<LockMenuAdapter.LockItemHolder> menuControl;
    private LockMenuAdapter menuAdapter;
    private Timer hideTimer;
    private int selectedIndex;
    private onLockModeListener lockModeListener;
    private OnControlFocus focusListener;
    /**
     * Written from the Timer thread and read in the focus callbacks, so volatile makes the write
     * visible across threads.
     */
    private volatile boolean focusReady = false;
    private TimerTask focusTask;
    /**
     * Y before the item-count shift; updateItems positions the menu relative to it.
     */
    private float savedY;

    public LockModeFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager,
                            onLockModeListener lockModeListener,
                            OnControlFocus focusListener,
                            MenuMode menuMode, LockMode lockMode) {
        super(sceneManager, resourcesManager, soundManager);
        this.lockModeListener = lockModeListener;
        this.focusListener = focusListener;
        hideTimer = new Timer();
        items = new ArrayList<LockModeItem>();
        updateItems(menuMode, lockMode);
    }

    @Override
    public void init() {
        super.init();
        // Each row is 1 unit tall, so the height equals the item count; the width is fixed at 3.5.
        setSize(3.5f, items.size() * 1.0f);
        setX(getX() + 10.4f + 0.65f);
        savedY = getY();
        // The menu moves up one unit for each item past two: three items give savedY - 1 and four
        // give savedY - 2.
        switch (items.size()) {
            case 2: {
                break;
            }
            case 3: {
                setY(savedY - 1.0f);
                break;
            }
            case 4: {
                setY(savedY - 2.0f);
                break;
            }
            default:
                break;
        }

        backgroundControl = new RectangleControl();
        backgroundControl.setSize(getWidth(), getHeight());
        // Z is offset by a tiny amount from this control's own Z.
        backgroundControl.setPosition(0.0f, 0.0f, getZ() + 0.000001f);
        backgroundControl.setColor(0.12f, 0.12f, 0.12f);
        backgroundControl.setAlpha(0.7f);
        backgroundControl.setDisableWhenTransparent(true);
        backgroundControl.setAutoClick(false);
        backgroundControl.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {
                if (control.isFocusable()) {
                    // Gaining focus sets focusReady at once, so the menu can close before the
                    // 3-second delay has passed.
                    focusReady = true;
                    focusListener.onFocusGained(control);
                }
            }

            @Override
            public void onFocusLost(Control control) {
                // Focus loss closes the menu only while the background is focusable and after
                // focusReady is set, either by the timer or by an earlier focus gain.
                if (control.isFocusable() && focusReady) {
                    hide();
                    focusListener.onFocusLost(control);
                }
            }
        });
        addControl(backgroundControl);

        menuControl = new AbstractPageMenuControl<LockMenuAdapter.LockItemHolder>(getResourcesManager());

        menuControl.setSize(getWidth(), getHeight());
        // One full-width cell, 1 unit tall, per item and no gap, matching the height set above.
        menuControl.setCellSize(getWidth(), 1.0f);
        menuControl.setGap(0.0f);
        menuControl.setPivot(0.5f, 0.15f);
        backgroundControl.setPosition(0.0f, 0.0f, getZ() + 0.000001f);
        menuAdapter = new LockMenuAdapter(getResourcesManager(), new LockMenuAdapter.OnLockItemClickListener() {
            @Override
            public void onItemClick(LockMode lockMode, int index) {
                    // The clicked row becomes the highlight passed to the next setItems; the menu
                    // closes before the chosen mode is reported.
                    selectedIndex = index;
                    hide();
                    lockModeListener.onModeSelected(lockMode);
            }
        }, items, selectedIndex);
        menuControl.setAdapter(menuAdapter);
        addControl(menuControl);
    }

    public void updateItems(MenuMode menuMode, LockMode lockMode) {
        // Picks the highlighted index within the list built below. In REGULAR the order is
        // Theater, HUD, Lock, Normal, so LOCK_MODE highlights index 2 and NORMAL_MODE index 3. Pairs
        // not listed, such as THEATER_MODE in VIDEO_360, keep the previous index, which is 0 at
        // first.
        switch (lockMode) {
            case HUD_MODE: {
                if (menuMode == MenuMode.REGULAR) {
                    selectedIndex = 1;
                }
                if (menuMode == MenuMode.VIDEO_360) {
                    selectedIndex = 0;
                }
                break;
            }
            case THEATER_MODE: {
                if (menuMode == MenuMode.REGULAR) {
                    selectedIndex = 0;
                }
                break;
            }
            case LOCK_MODE: {
                if (menuMode == MenuMode.REGULAR) {
                    selectedIndex = 2;
                }
                break;
            }
            case NORMAL_MODE: {
                if (menuMode == MenuMode.REGULAR) {
                    selectedIndex = 3;
                }
                if (menuMode == MenuMode.VIDEO_360) {
                    selectedIndex = 1;
                }
                break;
            }
            default:
                break;
        }

        // A MenuMode without a case leaves the list as it was.
        switch (menuMode) {
            case REGULAR: {
                items.clear();
                items.add(new LockModeItem(LockMode.THEATER_MODE, "Theater", "theater_icon_active", "theater_icon_hover", "theater_icon_normal"));
                items.add(new LockModeItem(LockMode.HUD_MODE, "HUD", "hud_icon_active", "hud_icon_hover", "hud_icon_normal"));
                items.add(new LockModeItem(LockMode.LOCK_MODE, "Lock", "lock_icon_active", "lock_icon_hover", "lock_icon_normal"));
                items.add(new LockModeItem(LockMode.NORMAL_MODE, "Normal", "show_icon_active", "show_icon_normal_hover", "show_icon_normal"));
                break;
            }
            case VIDEO_360: {
                items.clear();
                items.add(new LockModeItem(LockMode.HUD_MODE, "HUD", "hud_icon_active", "hud_icon_hover", "hud_icon_normal"));
                items.add(new LockModeItem(LockMode.NORMAL_MODE, "Normal", "show_icon_active", "show_icon_normal_hover", "show_icon_normal"));
                break;
            }
            default: {
                break;
            }
        }
        // Height and position are recomputed from the new list as in init; the null checks below
        // skip children that init has not created yet, as when the constructor calls this.
        setSize(3.5f, items.size() * 1.0f);

        switch (items.size()) {
            case 2: {
                setY(savedY);
                break;
            }
            case 3: {
                setY(savedY - 1.0f);
                break;
            }
            case 4: {
                setY(savedY - 2.0f);
                break;
            }
            default:
                break;
        }
        if (backgroundControl != null) {
            backgroundControl.setSize(getWidth(), getHeight());
            backgroundControl.updateSize();
        }
        if (menuControl != null) {
            menuControl.setSize(getWidth(), getHeight());
        }
        if (menuAdapter != null) {
            menuAdapter.setItems(items, selectedIndex);
        }
        if (menuControl != null) {
            menuControl.invalidatePage();
            menuControl.setCellSize(getWidth(), 1.0f);
        }

        // Every update leaves the menu hidden until show is called.
        setVisible(false);
    }

    public void show() {
        setVisible(true);
        setTargetAlpha(1.0f);
        if (menuControl != null) {
            menuControl.setClickable(true);
        }
        if (backgroundControl != null) {
            backgroundControl.setFocusable(true);
        }
        if (focusTask != null) {
            focusTask.cancel();
        }
        // focus loss is ignored until the delay has passed
        focusReady = false;
        // Runs on the Timer's own thread after 3000 ms. Each show() cancels the pending task and schedules another.
        focusTask = new TimerTask() {
                    @Override
                    public void run() {
                        focusReady = true;
                    }
                };
        hideTimer.schedule(focusTask, 3000);
    }

    private void hide() {
        // Sets the alpha target to 0 rather than calling setVisible(false); clicks and focus are
        // turned off at once.
        setTargetAlpha(0.0f);
        if (menuControl != null) {
            menuControl.setClickable(false);
        }
        if (backgroundControl != null) {
            backgroundControl.setFocusable(false);
        }
        // Passes this fragment, not the background control, to the listener.
        focusListener.onFocusLost(this);
    }

    /**
     * Receives the LockMode of the row the user picked.
     */
    public interface onLockModeListener {
        void onModeSelected(LockMode mode);
    }

    public enum LockMode {
        THEATER_MODE,
        HUD_MODE,
        LOCK_MODE,
        NORMAL_MODE,
    }

    public enum MenuMode {
        VIDEO_360,
        REGULAR,
    }

    /**
     * A non-static inner class, so each item holds a reference to its fragment; the three icon
     * names reach the adapter with the list.
     */
    public class LockModeItem {
        public LockMode mode;
        public String title;
        public String activeIcon;
        public String hoverIcon;
        public String normalIcon;

        public LockModeItem(LockMode mode, String title, String activeIcon, String hoverIcon, String normalIcon) {
            this.mode = mode;
            this.title = title;
            this.activeIcon = activeIcon;
            this.hoverIcon = hoverIcon;
            this.normalIcon = normalIcon;
        }
    }

}
