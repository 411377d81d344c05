/*
 * Builds a market screen with a tab strip over two app-list fragments and shows one fragment at a
 * time, matching the selected tab. onCreate lays out the tabs and both fragments, then selects the
 * tab stored by setTab. The action bar offers home, tutorial and search, and a finished search is
 * passed to whichever fragment is visible. onStart refreshes both fragments and sets the skybox,
 * and onStop clears it. Whether the tutorial was seen comes from a stored boolean that
 * MarketTutorialScene writes when it finishes.
 */
package com.bravebex.market.scenes;

import android.os.Bundle;

import com.bravebex.market.controls.Tabs;
import com.bravebex.market.fragments.AppsFragment;

import in.bravebex.common.components.SkyboxItem;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.scenes.SimpleInputSceneBuilder;
import in.bravebex.common.utils.Constants;
import in.bravebex.market.R;

import java.util.ArrayList;

public class MarketScene extends ActionsScene implements Tabs.OnTabsListener, OnControlClick {

    private static final String TAG = MarketScene.class.getSimpleName();

    private boolean showHomeAction = true;
    private boolean tutorialChecked = false;

    private AppsFragment featuredFragment = null;
    private AppsFragment appsFragment = null;
    private Tabs tabs = null;
    private int tab = 0;

    public MarketScene(SceneManager scene, ResourcesManager resources, SoundManager sound) {
        super(scene, resources, sound);
        setSize(34, 25);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setActiveSceneDistance(Constants.sceneDistance);
        setRangeY((float) (Math.PI * 0.6));
        float sw = getWidth();
        float sh = getHeight();
        float tabsHeight = 3;

        ResourcesManager resources = getResourcesManager();
        tabs = new Tabs(resources);
        tabs.setPivotX(0.5f);
        tabs.setY(-sh / 2);
        tabs.setSortIndex(10);
        tabs.setSize(sw, tabsHeight);
        tabs.addTab(getString(R.string.title_apps));
        tabs.addTab(getString(R.string.title_featured_apps));
        tabs.setOnTabsListener(this);
        addControl(tabs);

        featuredFragment = new AppsFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        featuredFragment.setY(-sh / 2);
        featuredFragment.setPivotX(0.5f);
        featuredFragment.setSearchMode(true);
        featuredFragment.setSize(sw, sh);
        addControl(featuredFragment);

        appsFragment = new AppsFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        appsFragment.setY(-sh / 2);
        appsFragment.setPivotX(0.5f);
        appsFragment.setSize(sw, sh);
        addControl(appsFragment);

        // Applies the visibility for the strip's current selection directly, without waiting for
        // the listener. selectTab then moves to the requested tab.
        onTabSelected(tabs, tabs.getSelectedIndex());
        tabs.selectTab(tab);
    }

    /**
     * The tab shown first: 0 all apps, 1 featured.
     */
    public void setTab(int tab) {
        // Only read in onCreate, so it has to be called before the scene is created. There is no
        // range check: any index other than 0 or 1 reaching onTabSelected would hide both
        // fragments.
        this.tab = tab;
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        // The codes 0, 1 and 2 are the cases in onActionClicked. Leaving out home does not
        // renumber the others, so tutorial and search keep their codes.
        ArrayList<ActionItem> actions = new ArrayList<>();
        if (showHomeAction)
            actions.add(new ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
        actions.add(new ActionItem(1, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, getString(R.string.actionbar_tutorial)));
        actions.add(new ActionItem(2, R.drawable.search_normal, R.drawable.search_pressed, getString(R.string.actionbar_search)));

        return actions;
    }

    @Override
    public void onActionClicked(int code) {
        super.onActionClicked(code);
        switch (code) {
            case 0:
                dismiss();
                break;
            case 1:
                showTutorial();
                break;
            case 2:
                // The input scene offers a back action and closes itself once input is given.
                SimpleInputSceneBuilder searchBuilder = SimpleInputSceneBuilder.create().withBack().withDismissOnInput();
                show(searchBuilder.build(getSceneManager(), getResourcesManager(), getSoundManager(),
                        new SimpleInputSceneBuilder.InputFinishListener() {
                            @Override
                            public void onInputFinish(String value) {
                                Bundle parameters = new Bundle();
                                parameters.putString("Query", value);
                                // Every submitted query is logged as a "Market_Search" event under
                                // the key "Query", before any fragment searches.
                                getSceneManager().getActionTracker().trackEvent("Market_Search", parameters);
                                // Both checks run independently. When visibility comes only from
                                // onTabSelected, at most one fragment is visible, so only the
                                // selected tab's list searches.
                                if (featuredFragment.isVisible())
                                    featuredFragment.search(value);
                                if (appsFragment.isVisible())
                                    appsFragment.search(value);
                            }
                        }));
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both fragments refresh, including the one hidden behind the other tab.
        featuredFragment.refreshView();
        appsFragment.refreshView();
        getSceneManager().setSkybox(getResourcesManager().getCurrentSkybox());
        // With no dialogue showing, the scene fades in from fully transparent. While a dialogue is
        // up it is made opaque at once.
        if (!hasCurrentDialogue()) {
            setAlpha(0);
            setTargetAlpha(1);
        } else
            setAlpha(1);
    }

    @Override
    public void onStop() {
        // The cast picks the SkyboxItem overload of setSkybox for the null argument. The skybox is
        // cleared before the base class stops the scene.
        getSceneManager().setSkybox((SkyboxItem) null);
        super.onStop();
    }

    // Only the first check reads the stored flag; later checks report the tutorial as shown.
    @Override
    public boolean isTutorialShown() {
        if (tutorialChecked)
            return true;
        tutorialChecked = true;
        // The key matches the tag given in getTutorial, which MarketTutorialScene stores as true
        // when it finishes. Before that it defaults to false.
        return getResourcesManager().getBooleanProperty("tutorial_market", false);
    }

    @Override
    protected void hideDialogue() {
        super.hideDialogue();
        // Once a dialogue closes, autoclick follows the resources setting again.
        setAutoclickEnabled(getResourcesManager().isAutoClick());
    }

    @Override
    public Scene getTutorial() {
        MarketTutorialScene tutorial = new MarketTutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
        tutorial.setTag("tutorial_market");
        return tutorial;
    }

    @Override
    public void onTabSelected(Tabs tabsControl, int selectedIndex) {
        // Events from any other Tabs control are ignored. Index 0 shows all apps and 1 shows
        // featured, in the order addTab was called.
        if (tabsControl == tabs) {
            appsFragment.setVisible(selectedIndex == 0);
            featuredFragment.setVisible(selectedIndex == 1);
        }
    }

    @Override
    public void click(Control control) {
        // A click on either fragment retries that fragment's update only.
        if (control == featuredFragment)
            featuredFragment.retryUpdate();
        if (control == appsFragment)
            appsFragment.retryUpdate();
    }
}
