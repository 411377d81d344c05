/*
 * Shows a paged grid of recommended videos and fetches its items through the default event bus.
 * loadItems posts a request with the current video id and request limit, and the matching received
 * event reaches onEvent, which sets the state and items and goes back to the first page. Events
 * only arrive between activate and deactivate, while the fragment is registered on the bus.
 * Selecting an item turns the RecommendationItem into a RemoteVideoItemDescription and passes it
 * to the click listener, if one is set.
 */
package in.bravebex.youtube.fragments;

import de.greenrobot.event.EventBus;

import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.utils.HLog;
import in.bravebex.youtube.events.RecommendationsReceivedEvent;
import in.bravebex.youtube.events.RecommendationsRequestEvent;
import in.bravebex.youtube.service.data.RecommendationItem;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class RecommendationVideoMenuFragment extends AbstractVideoMenuFragment {

    /**
     * Null until setVideoId is called; loadItems sends whatever value is held here, so set it
     * before loading.
     */
    private String videoId = null;
    protected EventBus eventBus;
    private String logTag;
    /**
     * Number of recommendations asked for in each request: 4 by default, and replaced through
     * setRequestLimit.
     */
    private int requestLimit;

    /**
     * itemsPerRow is returned by getColumns and itemsPerColumn by getRows, so the default 2 by 2
     * gives four cells per page, the same as the default request limit.
     */
    private int itemsPerRow;
    private int itemsPerColumn;
    private OnRemoteVideoClickListener clickListener;

    public RecommendationVideoMenuFragment(@NotNull SceneManager sceneManager, @NotNull ResourcesManager resourcesManager, @NotNull SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        clickListener = null;

        eventBus = EventBus.getDefault();

        logTag = RecommendationVideoMenuFragment.class.getSimpleName();
        requestLimit = 4;

        itemsPerRow = 2;
        itemsPerColumn = 2;
    }

    @Override
    public void loadItems() {
        // Only posts the request and returns; items come back later through onEvent, and only
        // while this fragment is registered after activate.
        eventBus.post(new RecommendationsRequestEvent(videoId, requestLimit));
    }

    @Override
    public AbstractVideoItemFragment createItemFragment() {
        return createVideoItemFragment();
    }

    @Override
    public void onItemSelected(Object item) {
        // The cast expects every menu item to be a RecommendationItem, which is what onEvent
        // stores; any other type throws ClassCastException.
        onListItemClicked((RecommendationItem) item);
    }

    public RecommendationVideoItemFragment createVideoItemFragment() {
        return new RecommendationVideoItemFragment(getSceneManager(), getResourcesManager(), getSoundManager());
    }

    @Override
    public int getColumns() {
        return itemsPerRow;
    }

    @Override
    public int getRows() {
        return itemsPerColumn;
    }

    /**
     * The bus calls this while the fragment is registered, and RecommendationsFragment also calls
     * it directly. Any status other than 1 leaves the current items in place.
     */
    public void onEvent(RecommendationsReceivedEvent event) {
        try {
            int status = event.getStatus();
            // Every response updates the state, scroll position and empty label, but only
            // status 1 replaces the items.
            setState(status);
            if (status == 1) {
                final ArrayList<RecommendationItem> items = event.getItems();
                // A null or empty result becomes a new empty list, so the menu always gets a
                // non-null list and updateEmptyLabel can show the empty state.
                if (items == null || items.size() == 0) {
                    setItems(new ArrayList<>());
                } else {
                    setItems(items);
                }
            }
            menu.setFirstItemIndex(0);
            menu.invalidatePage();
            updateEmptyLabel();
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(logTag, e.toString());
        }
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setRequestLimit(int requestLimit) {
        this.requestLimit = requestLimit;
    }

    @Override
    public void activate() {
        super.activate();
        // EventBus throws if the same subscriber is registered twice, so repeated activate calls
        // are guarded.
        if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
        }
    }

    @Override
    public void deactivate() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        super.deactivate();
    }



    public void setItemsPerColumn(int itemsPerColumn) {
        this.itemsPerColumn = itemsPerColumn;
    }

    public void onListItemClicked(RecommendationItem item) {
        // Reads item.getItemId() for the log, so a null item throws before the listener check.
        HLog.debug(logTag, "onListItemClicked: " + item + "  scheme: " + item.getItemId());
        if (clickListener != null) {
            // The description is built only when a listener is set; without one, a click only
            // writes the debug log.
            RemoteVideoItemDescription videoItemInfo = new RemoteVideoItemDescription();
            videoItemInfo.setTitle(item.getTitle());
            videoItemInfo.setThumbnailUrl(item.getIcon());
            videoItemInfo.parseSpec(item.getItemId());
            videoItemInfo.setExtras(item.getExtras());
            clickListener.onVideoClick(videoItemInfo);
        }
    }

    public void setClickListener(OnRemoteVideoClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
