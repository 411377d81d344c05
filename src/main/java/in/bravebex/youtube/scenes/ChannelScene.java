/*
 * Presents the videos of one remote video source as a paged grid of cards, with a title bar, a
 * status line and left and right arrows that page the grid. On start, requestVideos posts an
 * ApiRequestEvent tagged with a new requestId. onEvent accepts only the
 * RemoteVideoListStateChangedEvent carrying that same id, stores its load state and video list,
 * and refreshes the views. The menu adapter reads the shared items list to create, bind and
 * recycle card views, and clicking a card opens a SearchResultScene for that entry. setUid and
 * setSourceConfiguration must be called before onCreate and onStart, which read them for the title
 * and the request.
 */
package in.bravebex.youtube.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravebex.video.components.ImageLoaderByViewId;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.menus.AbstractColumnsMenuControl;
import in.bravebex.common.controls.menus.AbstractMenuAdapter;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.utils.HLog;
import in.bravebex.video.R;
import in.bravebex.youtube.RemoteVideoSourceConfiguration;
import in.bravebex.youtube.events.ApiRequestEvent;
import in.bravebex.youtube.events.RemoteVideoListStateChangedEvent;
import in.bravebex.youtube.service.data.RemoteResourceHelpers;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;

import java.util.ArrayList;
import java.util.List;

public class ChannelScene extends ActionsScene {
    private static final String TAG = ChannelScene.class.getSimpleName();
    protected AbstractColumnsMenuControl<ViewControl> menu = null;
    protected AbstractMenuAdapter<ViewControl> menuAdapter = null;
    protected ButtonControl prevButton = null;
    protected ButtonControl nextButton = null;
    protected TextboxControl statusText = null;
    protected TextboxControl titleText = null;
    protected EventBus eventBus = EventBus.getDefault();
    /**
     * 0 while loading, 1 when loaded and 2 on error, as updateViews reads it.
     */
    protected int loadState = 0;
    protected List<RemoteVideoItemDescription> items = null;
    protected String uid = null;
    /**
     * Id of the request whose answer is awaited; -1 means none, so after onStop or onDestroy later
     * replies fail the id check.
     */
    protected int requestId = -1;
    /**
     * When false, the home action is left out of the action bar.
     */
    protected boolean showHome = true;
    /**
     * Set on the first isTutorialShown call so the stored flag is read only once per scene.
     */
    protected boolean tutorialChecked = false;
    protected final LayoutInflater inflater;
    protected RemoteVideoSourceConfiguration sourceConfig;
    /**
     * Loads thumbnails into the view with id R.id.icon inside each card.
     */
    private ImageLoaderByViewId imageLoader;

    public ChannelScene(SceneManager sceneManager, ResourcesManager rm, SoundManager sm) {
        super(sceneManager, rm, sm);
        this.inflater = LayoutInflater.from(rm.getContext());
        this.sourceConfig = new RemoteVideoSourceConfiguration(1, 0);
        imageLoader = new ImageLoaderByViewId(rm, R.id.icon);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setSourceConfiguration(RemoteVideoSourceConfiguration sourceConfig) {
        this.sourceConfig = sourceConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setRangeY(2.3561945f);

        ImageControl star = new ImageControl();
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.menu_bar);
        star.uploadBitmap(bitmap);
        bitmap.recycle();
        star.setSize(30f, 0.08f);
        star.setPivot(0.5f, 0.5f);
        star.setPosition(0f, -8f, 0.f);
        star.setSortIndex(-20);
        addControl(star);

        titleText = new TextboxControl();
        titleText.setSize(30f, 1.5f);
        titleText.setCentered();
        titleText.setTextColor(0xFFFFFFFF);
        titleText.setBackgroundColor(0);
        titleText.setSortIndex(-10);
        titleText.setPivot(0.5f, 0.5f);
        titleText.setPosition(0f, -9f, 0f);
        // The title comes from sourceConfig, so the configuration must be set before onCreate.
        titleText.setText(getChannelTitle());
        addControl(titleText);

        statusText = new TextboxControl();
        statusText.setSize(0.0f, 1.0f);
        statusText.setAutoWidth(true);
        statusText.setPivot(0.5f, 0.5f);
        statusText.setPosition(0f, 0f, 0f);
        statusText.setCentered();
        statusText.setBackgroundColor(0);
        addControl(statusText);

        menu = new AbstractColumnsMenuControl<>(getResourcesManager());
        menu.setSize(25.0f, 18.0f);
        menu.setPivot(0.5f, 0.5f);
        menu.setY(1.0f);
        menu.setAdapter(createMenuAdapter());
        addControl(menu);

        prevButton = new ButtonControl();
        Bitmap prevButtonBitmap1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_left_normal);
        Bitmap prevButtonBitmap2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_left_pressed);
        prevButton.setBitmaps(prevButtonBitmap1, prevButtonBitmap2);
        prevButtonBitmap1.recycle();
        prevButtonBitmap2.recycle();
        prevButton.setPivot(0.5f, 0.5f);
        prevButton.setSize(4.0f, 4.0f);
        prevButton.setFocusedScale(1.0f);
        prevButton.setPosition(-14.0f, 1.0f, -1.0f);
        // Arrows start invisible; updateViews fades them in once a non-empty list has loaded.
        prevButton.setAlpha(0.0f);
        prevButton.setFocusEventsMode(1);
        prevButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {
                // Focusing the arrow pages the grid back only when the selection sits on the first
                // item of the visible window, and each page turn is logged to the action tracker.
                if (menu.getCurrentIndex() == menu.getWindowStart()) {
                    menu.scrollBackward();
                    Bundle bundle = new Bundle();
                    bundle.putString("Type", TAG);
                    bundle.putString("Action", "Prev");
                    getSceneManager().getActionTracker().trackEvent("Yotube_Channel", bundle);
                }
            }

            @Override
            public void onFocusLost(Control control) {
            }
        });
        addControl(prevButton);

        nextButton = new ButtonControl();
        Bitmap nextBitmap1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_right_normal);
        Bitmap nextBitmap2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_right_pressed);
        nextButton.setBitmaps(nextBitmap1, nextBitmap2);
        nextBitmap1.recycle();
        nextBitmap2.recycle();
        nextButton.setAlpha(0.0f);
        nextButton.setSize(4.0f, 4.0f);
        nextButton.setPivot(0.5f, 0.5f);
        nextButton.setPosition(14.0f, 1.0f, -1.0f);
        nextButton.setFocusedScale(1.0f);
        nextButton.setFocusEventsMode(1);
        nextButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {
                // Same rule as the left arrow, paging forward.
                if (menu.getCurrentIndex() == menu.getWindowStart()) {
                    menu.scrollForward();
                    Bundle bundle = new Bundle();
                    bundle.putString("Type", TAG);
                    bundle.putString("Action", "Next");
                    getSceneManager().getActionTracker().trackEvent("Yotube_Channel", bundle);
                }
            }

            @Override
            public void onFocusLost(Control control) {
            }
        });


        addControl(nextButton);

        try {
            if (!eventBus.isRegistered(this)) {
                // Plain registration, so only events posted while the scene is registered arrive;
                // onDestroy unregisters.
                eventBus.register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(TAG, e.toString());
        }
    }

    protected AbstractMenuAdapter<ViewControl> createMenuAdapter() {
        // The adapter forwards to the helper methods below and reads the scene's items field on
        // each call, so replacing items and invalidating the menu layout is enough to show a new
        // list.
        menuAdapter = new AbstractMenuAdapter<ViewControl>() {
            @Override
            public void recycleItem(ViewControl item) {
                resetItemView(item);

            }

            @Override
            public void bindItem(ViewControl item, int index) {
                bindView(item, index);
            }

            @Override
            public ViewControl createItem(float width, float height) {
                return createViewControl(width, height);
            }

            @Override
            public void destroyItem(ViewControl item) {
                releaseView(item);
            }

            @Override
            public int getItemCount() {
                // A null list counts as empty, so the menu shows no cards before the first
                // response.
                return items == null ? 0 : items.size();
            }

            public ViewControl createViewControl(float width, float height) {
                ViewControl control = new ViewControl(getResourcesManager());
                control.setAlpha(0.f);
                control.setPivot(0.5f, 0.5f);
                // Cards start transparent, at the size passed to createItem.
                control.setFixedSize(width, height);
                // Each card inflates its own youtube_item layout without a parent.
                control.setView(inflater.inflate(R.layout.youtube_item, null));
                return control;
            }

            public void releaseView(ViewControl control) {
            }

            public void bindView(ViewControl control, int index) {
                // The index is copied into a final local so the click listener opens the entry
                // this card was bound to.
                final int position = index;
                final RemoteVideoItemDescription item = items.get(index);
                TextView title = (TextView) control.findViewById(R.id.title);
                // Titles may contain HTML and are converted to plain text first.
                title.setText(Utilities.htmlToText(item.getTitle()));

                control.setOnClickListener(new OnControlClick() {
                    @Override
                    public void click(Control control) {
                        openVideo(position);
                    }
                });

                imageLoader.load(control, item.getThumbnailUrl());

                control.requestInflate();
                control.setVisible(true);
            }

            public void resetItemView(ViewControl control) {
                TextView title = (TextView) control.findViewById(R.id.title);
                title.setText("");
                // Recycled cards are blanked and hidden so they show no stale title or thumbnail
                // while waiting to be rebound.
                ImageView image = (ImageView) control.findViewById(R.id.icon);
                image.setImageResource(R.drawable.preview_icon);
                control.requestInflate();
                control.setVisible(false);
            }

            @Override
            public int getRowCount() {
                // Five rows with one to three columns: up to 5 items use one column, 6 to 10 use
                // two and more than 10 use three, so 12 items give 3 columns of 5 rows.
                return 5;
            }

            @Override
            public int getColumnCount() {
                int size = getItemCount();
                return size > 10 ? 3 : size > 5 ? 2 : 1;
            }
        };
        return menuAdapter;
    }

    protected void updateViews() {
        // The arrows are shown only when loading finished with at least one video.
        boolean hasVideos = items != null && !items.isEmpty();

        float alpha = this.loadState == 1 && hasVideos ? 1 : 0;
        nextButton.setTargetAlpha(alpha);
        prevButton.setTargetAlpha(alpha);

        switch (this.loadState) {
            // State 1 sets the empty-list text, but statusText is made transparent below whenever
            // videos exist, so the text only shows for an empty result.
            case 1:
                statusText.setText(getString(R.string.result_list_empty));
                if (hasVideos) {
                    menu.invalidateLayout();
                }
                break;
            case 2:
                statusText.setText(getString(R.string.error_coub));
                break;
            default:
                statusText.setText(getString(R.string.loading));
                break;
        }
        // The status stays visible while loading, on error and for an empty or missing list.
        statusText.setAlpha((loadState != 1 || items == null || items.isEmpty()) ? 1.0f : 0.0f);

    }

    @Override
    public boolean isCursorVisible() {
        return true;
    }

    @Override
    public void onDestroy() {
        // Clears the awaited id first so a reply still in flight is ignored.
        requestId = -1;
        try {
            if (this.eventBus.isRegistered(this)) {
                this.eventBus.unregister(this);
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        // Each action carries a fixed number 0, 1 or 2, the same numbers onActionClicked switches
        // on; search is left out for source type 1.
        ArrayList<ActionItem> list = new ArrayList<>();

        if (showHome) {
            list.add(new ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, this.getString(R.string.actionbar_home)));
        }
        if (sourceConfig.getType() != 1) {
            list.add(new ActionItem(1, R.drawable.search_normal, R.drawable.search_pressed, this.getString(R.string.actionbar_search)));
        }
        list.add(new ActionItem(2, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, this.getString(R.string.actionbar_tutorial)));
        return list;
    }

    @Override
    public void onActionClicked(int index) {
        super.onActionClicked(index);
        switch (index) {
            case 0:
                dismiss();
                break;
            case 1:
                // The search scene inherits this scene's source configuration.
                RemoteVideoSearchScene scene = new RemoteVideoSearchScene(sceneManager, resourcesManager, soundManager);
                scene.setSourceConfiguration(sourceConfig);
                getSceneManager().showSceneDefault(scene);
                break;
            case 2:
                showTutorial();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The scene fades in from fully transparent each time it starts.
        setAlpha(0.f);
        setTargetAlpha(1.f);
        // Videos are fetched only when none are held, so returning to the scene keeps the loaded
        // list; a request cut off by onStop leaves items empty and is sent again.
        if (items == null || items.isEmpty()) {
            requestVideos();
        }
        updateViews();
    }

    protected void requestVideos() {
        // Each request takes the next value of the shared sequence, so an answer to an older
        // request no longer matches requestId.
        requestId = RemoteResourceHelpers.sequence.incrementAndGet();
        Bundle data = new Bundle(3);
        data.putInt("requestId", requestId);
        data.putString("uid", uid);
        data.putInt("type", sourceConfig.getType());
        // The bundle carries the request id, channel uid and source type; the provider is passed
        // to the event separately.
        eventBus.post(new ApiRequestEvent(0, data, sourceConfig.getProvider()));
    }

    public void onEvent(RemoteVideoListStateChangedEvent event) {
        if (HLog.isEnabled()) {
            HLog.debug(TAG, "onEvent: " + event.getRequestId() + " mRequestId: " + requestId);
        }
        // Answers to other or abandoned requests are dropped.
        if (event.getRequestId() == requestId) {
            try {
                loadState = event.getAction();
                // The list is replaced, not merged, and may be null, which updateViews treats as
                // empty.
                items = event.getVideos();
                updateViews();
            } catch (Exception e) {
                e.printStackTrace();
                HLog.error(TAG, e.toString());
            }
        }
    }

    @Override
    public void onStop() {
        requestId = -1;
        super.onStop();
    }

    public void openVideo(int index) {
        // The index comes from the bound card; the entry's getValue becomes the uid of the next
        // scene, where search is turned off.
        RemoteVideoItemDescription video = items.get(index);
        SearchResultScene nextScene = new SearchResultScene(getSceneManager(), getResourcesManager(), getSoundManager());
        nextScene.setUid(video.getValue(), video.getTitle());
        nextScene.setSourceConfiguration(sourceConfig);
        nextScene.setSearchDisabled(true);
        show(nextScene);
    }

    @Override
    public boolean isTutorialShown() {
        // Later calls return true without reading the property again; unknown source types also
        // return true after logging.
        boolean currentState = true;
        if (!tutorialChecked) {
            tutorialChecked = true;

            switch (sourceConfig.getType()) {
                case 1:
                    currentState = getResourcesManager().getBooleanProperty("tutorial_3d_channel", false);
                    break;
                case 2:
                    currentState = getResourcesManager().getBooleanProperty("tutorial_360_channel", false);
                    break;
                default:
                    HLog.warn(TAG, String.format("Unknown type of video: %d", sourceConfig.getType()));
            }
        }
        return currentState;
    }

    @Override
    public Scene getTutorial() {
        Scene tutorialScene = null;

        // Each tutorial scene is tagged with the same property key that isTutorialShown reads for
        // that type; unknown types yield null.
        switch (sourceConfig.getType()) {
            case 1:
                tutorialScene = new Youtube3DTutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
                tutorialScene.setTag("tutorial_3d_channel");
                break;
            case 2:
                tutorialScene = new Youtube360TutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
                tutorialScene.setTag("tutorial_360_channel");
                break;
            default:
                HLog.warn(TAG, String.format("Unknown type of video: %d", sourceConfig.getType()));
        }
        return tutorialScene;
    }

    public String getChannelTitle() {
        // Only providers 0 and 1 with types 1 and 2 have a title; any other combination returns
        // null.
        int type = sourceConfig.getType();
        int provider = sourceConfig.getProvider();
        if (provider == 0 && type == 2) {
            return getString(R.string.channel_title_youtube_360);
        } else if (provider == 0 && type == 1) {
            return getString(R.string.channel_title_youtube_3d);
        } else if (provider == 1 && type == 2) {
            return getString(R.string.channel_title_youku_360);
        } else if (provider == 1 && type == 1) {
            return getString(R.string.channel_title_youku_3d);
        }
        return null;
    }
}
