/*
 * Shows plugin results as a grid of thumbnails titled with each item's name, and opens either a
 * nested result scene or a player when one is clicked. searchByKeywords, showCategory or
 * searchInCategory set the query type, keywords or category and the title; onCreate uses the title
 * if it is already set. Each time the scene starts it registers on the EventBus and, while it has
 * no results, posts request code 3 with those parameters; onStop unregisters, so results arrive
 * only while the scene is started. A PluginResultEvent with state 1 replaces the result list and
 * lays the grid out again.
 */
package in.bravebex.video.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.ImageProvider;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.GridMenuControl;
import in.bravebex.common.controls.menus.MenuAdapter;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Text2BitmapHandler;
import in.bravebex.common.utils.HLog;
import in.bravebex.video.R;
import in.bravebex.video.events.PluginResultEvent;
import in.bravebex.video.events.PluginsRequestEvent;
import in.bravebex.video.models.PluginItem;
import in.bravebex.video.models.PluginResultItem;

import java.util.ArrayList;
import java.util.List;

public class PluginSearchResultScene extends ActionsScene implements OnControlClick, MenuAdapter {
    private static final String TAG = PluginSearchResultScene.class.getSimpleName();
    private GridMenuControl gridMenu = null;
    private TextboxControl emptyBox = null;
    private TextboxControl titleBox = null;

    private String title = null;
    private String keywords = null;
    private String category = null;
    private List<PluginResultItem> results = null;
    private PluginItem plugin = null;
    private Text2BitmapHandler textBitmapHandler;

    private int type = 0;
    /**
     * Last result state: 1 means a list arrived, 2 shows a touch prompt and enables the tap in
     * onClick, any other value shows loading.
     */
    private int resultState = 0;

    public PluginSearchResultScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setRangeY((float) Math.PI / 2 * 1.5f);

        ImageControl menuBarImage = new ImageControl();
        final Bitmap menuBarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
        menuBarImage.uploadBitmap(menuBarBitmap);
        menuBarBitmap.recycle();
        menuBarImage.setSize(30F, 0.08F);
        menuBarImage.setPivot(0.5F, 0.5F);
        menuBarImage.setPosition(0F, -8F, 0F);
        menuBarImage.setSortIndex(-20);
        addControl(menuBarImage);

        titleBox = new TextboxControl();
        titleBox.setSize(30F, 1.5F);
        titleBox.setCentered();
        titleBox.setTextColor(0xffffffff);
        titleBox.setBackgroundColor(0);
        titleBox.setSortIndex(-10);
        titleBox.setPivot(0.5F, 0.5F);
        titleBox.setPosition(0F, -9F, 0F);
        if(!TextUtils.isEmpty(title)) {
            titleBox.setText(title);
        }
        addControl(titleBox);

        textBitmapHandler = new Text2BitmapHandler(getResourcesManager().getContext(), 0xFFFFFFFF, 28f, 256, 256);

        gridMenu = new GridMenuControl.Builder(getSoundManager(), getResourcesManager()).build(R.drawable.prev_page, R.drawable.next_page, R.drawable.menu_select);
        gridMenu.setItemSize(5.0f, 5.0f);
        gridMenu.setSpacing(1.0f, 0.5f);
        gridMenu.setZ(0f);
        gridMenu.setY(3f);
        // Three rows of five give up to fifteen visible items.
        gridMenu.setRows(3);
        gridMenu.setColumns(5);
        gridMenu.setButtonSize(3.0f, 2.0f);
        gridMenu.setAdapter(this);

        emptyBox = new TextboxControl();
        emptyBox.setSize(30f, 1f);
        emptyBox.setPivot(0.5f, 0.5f);
        emptyBox.setPosition(0f, 0f, 0f);
        emptyBox.setCentered();
        emptyBox.setBackgroundColor(0);
        emptyBox.setText(getString(R.string.loading));
        // The status box sits in the grid header and shows the loading text until a result event
        // arrives.
        gridMenu.setHeader(emptyBox);
        addControl(gridMenu);
    }

    public void searchByKeywords(int type, String keywords ) {
        this.type = type;
        this.keywords = keywords;
        // Keywords "cats" give the title "cats videos". category is left as it was, unlike in
        // showCategory.
        title = this.keywords + " videos";
        if(titleBox != null) {
            titleBox.setText(title);
        }
    }

    public void showCategory(int type, String title ) {
        this.type = type;
        // Clearing category means requestResults sends only the type, plus any keywords already
        // set.
        this.category = null;
        this.title = title + " videos";
        if(titleBox != null) {
            titleBox.setText(this.title);
        }
    }

    public void searchInCategory(int type, final String category, final String title) {
        this.type = type;
        this.category = category;
        this.title = title + " videos";
        if(titleBox != null) {
            titleBox.setText(this.title);
        }
    }

    @Override
    public boolean isCursorVisible() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setAlpha(0);
        setTargetAlpha(1);
        // A restarted scene that already has results keeps them and skips the request; a null or
        // empty list requests again.
        if(results == null || results.isEmpty()) {
            requestResults();
        }
    }

    private void requestResults() {
        // Keys are added only for non-empty values, while type is always sent; showCategory(1,
        // ...) alone gives a bundle holding only type 1.
        final Bundle data = new Bundle(3);
        if(!TextUtils.isEmpty(keywords)) {
            data.putString("keywords", keywords);
        }
        if(!TextUtils.isEmpty(category)) {
            data.putString("category", category);
        }
        data.putInt("type", type);
        EventBus.getDefault().post(new PluginsRequestEvent(3, data));
    }

    @Override
    public void onStop() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public int getCount() {
        // Zero until a state 1 event delivers a list.
        return results == null ? 0 : results.size();
    }

    @Override
    public Control createControl() {
        final ImageControl imageControl = new ImageControl();
        imageControl.setOnClickListener(this);
        return imageControl;
    }

    @Override
    public void bindControl(final Control control, final int position) {
        final ImageControl imageControl = (ImageControl) control;
        final PluginResultItem item = results.get(position);
        // The uid holds the position so click can find the item in results.
        imageControl.setUid(position);
        // The provider builds the thumbnail when asked: the item's preview, or the no_preview
        // resource when it has none, passed with the title to textBitmapHandler.drawText.
        imageControl.setImageProvider(new ImageProvider() {
            @Override
            public Bitmap getImage() {
                // The placeholder source is recycled after the titled bitmap is built; the item's
                // own preview is kept.
                Bitmap source = item.preview;
                if(source == null) {
                    source = BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);
                }
                Bitmap bitmap = textBitmapHandler.drawText(source, item.title);
                if(source != item.preview) {
                    source.recycle();
                }
                return bitmap;
            }
        });
    }

    private void updateStatusText() {
        // State 1 hides the box so the grid shows alone; state 2 and any other state keep it
        // visible with the prompt or the loading text.
        switch (resultState) {
            case 2:
                emptyBox.setText(getString(R.string.touch_to_update));
                emptyBox.setVisible(true);
                break;
            case 1:
                emptyBox.setText(getString(R.string.empty));
                emptyBox.setVisible(false);
                break;
            default:
                emptyBox.setText(getString(R.string.loading));
                emptyBox.setVisible(true);
                break;
        }
    }

    public void onEvent(PluginResultEvent event) {
        try {
            // State and text update for every event, but results are replaced only on state 1, so
            // any other event keeps the earlier list.
            resultState = event.state;
            updateStatusText();
            if(resultState == 1) {
                results = event.items;
                gridMenu.requestLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(TAG, e.toString());
        }
    }

    @Override
    public void click(final Control control) {
        // The uid was set to the position in bindControl, so results must still hold that index.
        int position = (int) control.getUid();
        PluginResultItem item = results.get(position);
        // Category items open a new result scene of type 0 on that category with the same plugin;
        // other items open the player, whose mode comes from the plugin's format, so plugin must
        // be set. Both scenes are configured before show so that their onCreate sees the values.
        if(item.isCategory) {
            PluginSearchResultScene homePluginResultScene = new PluginSearchResultScene(getSceneManager(), getResourcesManager(), getSoundManager());
            homePluginResultScene.setPlugin(plugin);
            homePluginResultScene.searchInCategory(0, item.categoryId, item.title);
            show(homePluginResultScene);
        } else {
            PluginPlayerScene scene = new PluginPlayerScene(getSceneManager(), getResourcesManager(), getSoundManager());
            scene.setModeFromItem(plugin);
            scene.setResultItem(item);
            show(scene);
        }
    }

    public void setPlugin(final PluginItem plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        if(!super.onClick(control)) {
            // As in PluginScene, unhandled clicks are consumed only in state 2, where they post
            // request code 0.
            if(resultState != 2) {
                return false;
            }
            EventBus.getDefault().post(new PluginsRequestEvent(0));
        }
        return true;
    }
}
