/*
 * Shows the VR apps home scene and switches between a loading message, the list of added apps and
 * an empty-state panel. onStart registers for ApplicationsListEvent and asks the
 * ApplicationManager to load apps; onEvent then reveals one view by alpha. The manager is created
 * in onCreate, handed to InstalledAppsScene by the add action, and released in onDestroy. The
 * action bar offers home, tutorial and add, and the first tutorial check reads a stored flag.
 */
package com.bravebex.vrapps.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.bravebex.vrapps.components.AppItem;
import com.bravebex.vrapps.components.ApplicationManager;
import com.bravebex.vrapps.events.ApplicationsListEvent;
import com.bravebex.vrapps.fragments.EmptyVrappsFragment;
import com.bravebex.vrapps.fragments.VrAppsFragment;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.utils.HLog;
import in.bravebex.market.R;

import java.util.ArrayList;
import java.util.List;

public class VrappsScene extends ActionsScene {
    private static final String TAG = VrappsScene.class.getSimpleName();

    /**
     * -1 until the first ApplicationsListEvent; 1 is the only status treated as a loaded list.
     */
    private int listState = -1;

    private EventBus eventBus = EventBus.getDefault();
    private ApplicationManager appManager = null;

    private TextboxControl titleBox = null;
    private TextboxControl statusBox = null;
    private VrAppsFragment appsFragment = null;
    private EmptyVrappsFragment emptyFragment = null;

    /**
     * Makes isTutorialShown consult the stored flag only on its first call.
     */
    private boolean tutorialChecked = false;
    /**
     * Always true as shown, so the home action is always listed.
     */
    private boolean showHomeAction = true;

    public VrappsScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 135 degrees in radians
        setRangeY(2.3561945f);
        // One manager per scene instance, shared with InstalledAppsScene and released in
        // onDestroy.
        appManager = new ApplicationManager(getResourcesManager());

        final ImageControl backgroundBar = new ImageControl();
        final Bitmap tutorialIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);

        backgroundBar.setDisableWhenTransparent(true);
        backgroundBar.uploadBitmap(tutorialIcon);

        tutorialIcon.recycle();
        backgroundBar.setSize(30.0f, 0.08f);
        backgroundBar.setPivot(0.5f, 0.5f);
        backgroundBar.setPosition(0.0f, -8.0f, 0.0f);
        backgroundBar.setSortIndex(-20);
        addControl(backgroundBar);

        titleBox = new TextboxControl();
        titleBox.setDisableWhenTransparent(true);
        titleBox.setSize(30.0f, 1.5f);
        titleBox.setCentered();
        titleBox.setTextColor(Color.WHITE);
        titleBox.setBackgroundColor(Color.TRANSPARENT);
        titleBox.setSortIndex(-10);
        titleBox.setPivot(0.5f, 0.5f);
        titleBox.setY(-9.0f);
        titleBox.setText(getString(R.string.vrapps_title));
        addControl(titleBox);

        statusBox = new TextboxControl();
        statusBox.setDisableWhenTransparent(true);
        statusBox.setSize(30.0f, 1.0f);
        statusBox.setPivot(0.5f, 0.5f);
        statusBox.setCentered();
        statusBox.setBackgroundColor(Color.TRANSPARENT);
        addControl(statusBox);

        appsFragment = new VrAppsFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        appsFragment.setDisableWhenTransparent(true);
        appsFragment.setSize(25.0f, 18.0f);
        appsFragment.setY(1.0f);
        appsFragment.setPivot(0.5f, 0.5f);
        // Both fragments start hidden at alpha 0; onEvent fades one of them in once a list with
        // status 1 arrives.
        appsFragment.setAlpha(0.0f);
        addControl(appsFragment);

        emptyFragment = new EmptyVrappsFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        emptyFragment.setDisableWhenTransparent(true);
        emptyFragment.setSize(18.0f, 18.0f);
        emptyFragment.setY(2.0f);
        emptyFragment.setPivot(0.5f, 0.5f);
        emptyFragment.setAlpha(0.0f);
        addControl(emptyFragment);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if (!eventBus.isRegistered(this)) {
                eventBus.registerSticky(this);
            }
        } catch (Exception exception) {
            HLog.error(TAG, exception);
        }

        // Runs on every start; the result comes back as an ApplicationsListEvent, handled by
        // onEvent.
        appManager.loadApps();
        setAlpha(0);
        setTargetAlpha(1);
    }

    @Override
    public void onStop() {
        try {
            eventBus.unregister(this);
        } catch (Exception exception) {
            HLog.error(exception);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        appManager.release();
        // Nulled after release; openInstalledApps reads this field and passes it on to the new
        // scene.
        appManager = null;
        super.onDestroy();
    }

    @Override
    public boolean isCursorVisible() {
        return true;
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        final ArrayList<ActionItem> items = new ArrayList<>();

        if (showHomeAction) {
            items.add(new ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
        }

        items.add(new ActionItem(1, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, getString(R.string.actionbar_tutorial)));
        items.add(new ActionItem(2, R.drawable.add_normal, R.drawable.add_pressed, getString(R.string.actionbar_add)));

        return items;
    }

    @Override
    public void onActionClicked(int actionId) {
        super.onActionClicked(actionId);


        switch (actionId) {
            case 0:
                dismiss();
                break;
            case 1:
                showTutorial();
                break;
            case 2:
                openInstalledApps();
                break;
        }
    }

    private void openInstalledApps() {
        final InstalledAppsScene scene = new InstalledAppsScene(getSceneManager(), getResourcesManager(), getSoundManager());
        // Passing this scene's manager means apps added in InstalledAppsScene go through the same
        // manager that loads the list here.
        scene.setAppManager(appManager);
        getSceneManager().showScene(scene, InstalledAppsScene.class.getCanonicalName());
    }

    @Override
    public boolean isTutorialShown() {
        // First call returns the stored tutorial_vrapps flag (false when it was never set); every
        // later call returns true. Example: a fresh install gives false once, then true.
        if (!tutorialChecked) {
            tutorialChecked = true;
            return getResourcesManager().getBooleanProperty("tutorial_vrapps", false);
        }
        return true;
    }

    @Override
    public Scene getTutorial() {
        AppsTutorialScene tutorialScene = new AppsTutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
        // The tag equals the property key that isTutorialShown reads.
        tutorialScene.setTag("tutorial_vrapps");

        return tutorialScene;
    }

    public void onEvent(ApplicationsListEvent event) {
        listState = event.getStatus();

        HLog.debug(TAG, "ApplicationsListEvent: " + listState);

        switch (listState) {
            case 1:
                final List<AppItem> extraApps = event.getExtraApps();
                appsFragment.setApps(extraApps);
                // An empty extra-apps list reveals the empty-state panel instead of the list.
                if (extraApps.isEmpty()) {
                    appsFragment.setAlpha(0.0f);
                    emptyFragment.setAlpha(1.0f);
                } else {
                    appsFragment.setAlpha(1.0f);
                    emptyFragment.setAlpha(0.0f);
                }
                break;
            // Any status other than 1 hides both fragments and sets the loading text.
            default:
                appsFragment.setAlpha(0.0f);
                emptyFragment.setAlpha(0.0f);
                statusBox.setText(getString(R.string.loading));
                break;
        }

        // The status text is visible for every state except 1, so the loading text stays shown
        // until a list arrives.
        statusBox.setAlpha(listState == 1 ? 0.0f : 1.0f);
    }
}
