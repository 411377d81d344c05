/*
 * Shows a loading status for one plugin while its details are requested, then hands off to a
 * result or search scene chosen by the plugin's type. onCreate registers on the EventBus and posts
 * request code 1 with the item's id, so setItem must be called first or item.id fails on null. A
 * PluginEvent with state 1 opens the next scene and dismisses this one; any other state is stored
 * and shown as status text. In state 2 a tap the superclass does not handle posts request code 0.
 */
package in.bravebex.video.scenes;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.scenes.SimpleInputScene;
import in.bravebex.common.scenes.SimpleInputSceneBuilder;
import in.bravebex.common.utils.HLog;
import in.bravebex.video.R;
import in.bravebex.video.events.PluginEvent;
import in.bravebex.video.events.PluginsRequestEvent;
import in.bravebex.video.models.PluginItem;

import java.util.ArrayList;

public class PluginScene extends ActionsScene {

    private static final String TAG = PluginScene.class.getSimpleName();

    private TextboxControl statusBox = null;

    private PluginItem item = null;

    /**
     * Last status code received: 2 shows a touch prompt, 1 blank text, any other value the loading
     * text.
     */
    private int state = 0;

    public PluginScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setRangeY((float) Math.PI / 2);

        statusBox = new TextboxControl();
        statusBox.setSize(30f, 1f);
        statusBox.setPivot(0.5f, 0.5f);
        statusBox.setPosition(0f, 0f, 0f);
        statusBox.setCentered();
        statusBox.setBackgroundColor(0);
        statusBox.setText(getString(R.string.loading));
        addControl(statusBox);

        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(new PluginsRequestEvent(1, item.id));
    }

    @Override
    public boolean isCursorVisible() {
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        return items;
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        // Unhandled clicks return false, so they are not consumed, unless state is 2, where they
        // post request code 0 and count as handled.
        if(!super.onClick(control)) {
            if(state != 2) {
                return false;
            }
            EventBus.getDefault().post(new PluginsRequestEvent(0));
        }
        return true;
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
    public void onStart() {
        super.onStart();
        // Starts fully transparent and fades toward opaque.
        setAlpha(0);
        setTargetAlpha(1);
    }

    public void onEvent(PluginEvent event) {
        // Failures while handling an event are printed and logged here instead of leaving the
        // handler.
        try {
            if (event.state == 1) {
                openItem(event.item);
            } else {
                state = event.state;
                updateStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(TAG, e.toString());
        }
    }

    /**
     * The type decides the next scene: "list" shows category type 0, "categories" category type 1,
     * both titled with the plugin name, and "search" first asks for keywords. This scene is
     * dismissed before the next is shown; a null or unknown type matches nothing, so nothing opens
     * and this scene stays.
     */
    private void openItem(final PluginItem pluginItem) {
                if("list".equals(pluginItem.type)) {

                    PluginSearchResultScene homePluginResultScene = new PluginSearchResultScene(getSceneManager(), getResourcesManager(), getSoundManager());
                    homePluginResultScene.setPlugin(pluginItem);
                    homePluginResultScene.showCategory(0, pluginItem.name);
                    dismiss();
                    show(homePluginResultScene);
                } else if("search".equals(pluginItem.type)) {
                    SimpleInputScene inputScene = SimpleInputSceneBuilder.create().withBack().build(getSceneManager(), getResourcesManager(), getSoundManager(), new SimpleInputSceneBuilder.InputFinishListener() {
                        @Override
                        public void onInputFinish(String input) {
                            // Empty input opens nothing, and this scene was already dismissed when
                            // the input scene was shown.
                            if (!TextUtils.isEmpty(input)) {
                                PluginSearchResultScene homePluginResultScene = new PluginSearchResultScene(getSceneManager(), getResourcesManager(), getSoundManager());
                                homePluginResultScene.setPlugin(pluginItem);
                                homePluginResultScene.searchByKeywords(0, input);
                                show(homePluginResultScene);
                            }
                        }
                    });
                    dismiss();
                    show(inputScene);
                } else if("categories".equals(pluginItem.type)) {
                    PluginSearchResultScene homePluginResultScene = new PluginSearchResultScene(getSceneManager(), getResourcesManager(), getSoundManager());
                    homePluginResultScene.setPlugin(pluginItem);
                    homePluginResultScene.showCategory(1, pluginItem.name);
                    dismiss();
                    show(homePluginResultScene);
                }
    }

    private void updateStatus() {
        switch (state) {
            case 2:
                statusBox.setText(getString(R.string.touch_to_update));
                break;
            case 1:
                statusBox.setText("");
                break;
            default:
                statusBox.setText(getString(R.string.loading));
                break;
        }
    }

    public void setItem(final PluginItem item) {
        this.item = item;
    }
}
