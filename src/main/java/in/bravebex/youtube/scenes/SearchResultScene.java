/*
 * Shows a list of remote videos as a grid of thumbnails and titles, with a title bar, a status
 * line and two arrow buttons that scroll the grid. When the scene starts with no videos, it posts
 * a request on the EventBus under a fresh request id. It then takes the list from a
 * RemoteVideoListStateChangedEvent only when that event carries the same id. Keywords or a user
 * id, and the source configuration, must be set before onStart, because requestVideos reads them.
 * Choosing an item opens either a HUD scene or a video player, with a display mode worked out from
 * the source type and the video's meta tags.
 */
package in.bravebex.youtube.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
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
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.utils.HLog;
import in.bravebex.video.R;
import in.bravebex.youtube.RemoteVideoSourceConfiguration;
import in.bravebex.youtube.events.ApiRequestEvent;
import in.bravebex.youtube.events.RemoteVideoListStateChangedEvent;
import in.bravebex.youtube.service.data.RemoteResourceHelpers;
import in.bravebex.youtube.service.data.RemoteVideoConstants;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;

import java.util.ArrayList;
import java.util.List;

public class SearchResultScene extends ActionsScene {
    private static final String TAG = SearchResultScene.class.getSimpleName();

    protected AbstractColumnsMenuControl<ViewControl> menu = null;
    protected AbstractMenuAdapter<ViewControl> adapter = null;
    protected ButtonControl previousButton = null;
    protected ButtonControl nextButton = null;
    protected TextboxControl statusTextbox = null;
    protected TextboxControl titleTextbox = null;
    protected EventBus eventBus = EventBus.getDefault();
    /**
     * Read by updateStatus: 1 shows the list, or the empty-result text when there are no videos; 2
     * shows the search error; any other value, including the initial 0, shows the loading text.
     */
    protected int listState = 0;
    protected String title = null;
    protected String keywords = null;
    protected String uid = null;
    /**
     * -1 means no request is outstanding, so onEvent drops every incoming event until
     * requestVideos assigns a real id.
     */
    protected int requestId = -1;
    /**
     * Replaced as a whole by each matching event; null and an empty list both count as no results,
     * in the adapter and in updateStatus.
     */
    protected List<RemoteVideoItemDescription> videos = null;
    protected final LayoutInflater inflater;
    protected RemoteVideoSourceConfiguration sourceConfiguration;
    /**
     * Chooses between PlayerHUDScene and VideoPlayerScene in openVideo.
     */
    protected boolean usePlayerHud = false;
    /**
     * Only read in getActions, so it must be set before the action bar asks for its items.
     */
    protected boolean searchDisabled = false;
    private ImageLoaderByViewId imageLoader;

    @Override
    public boolean isCursorVisible() {
        return true;
    }

    /**
     * The image loader writes thumbnails into the R.id.icon view of each item and is configured
     * for 256 by 256 targets.
     */
    public SearchResultScene(final SceneManager viewer, final ResourcesManager resourceCache, final SoundManager soundManager) {
        super(viewer, resourceCache, soundManager);
        inflater = LayoutInflater.from(resourceCache.getContext());
        sourceConfiguration = RemoteVideoSourceConfiguration.DEFAULT;
        imageLoader = new ImageLoaderByViewId(resourceCache, R.id.icon);
        imageLoader.setTargetHeight(256);
        imageLoader.setTargetWidth(256);
    }

    @Override
    protected ArrayList<ActionsScene.ActionItem> getActions() {
        final ArrayList<ActionsScene.ActionItem> lIndex = new ArrayList<ActionsScene.ActionItem>();
        lIndex.add(new ActionsScene.ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        if (!searchDisabled) {
            lIndex.add(new ActionsScene.ActionItem(1, R.drawable.search_normal, R.drawable.search_pressed, getString(R.string.actionbar_search)));
        }
        return lIndex;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setRangeY(0.75f * (float) Math.PI);

        final ImageControl panel = new ImageControl();
        // The decoded bitmap is recycled as soon as it has been uploaded, so the control keeps no
        // reference to it; the same pattern is used for each arrow bitmap below.
        final Bitmap r = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
        panel.uploadBitmap(r);
        r.recycle();
        panel.setSize(30.0f, 0.08f);
        panel.setPivot(0.5f, 0.5f);
        panel.setPosition(0.0f, -8.0f, 0.0f);
        panel.setSortIndex(-20);
        addControl(panel);

        titleTextbox = new TextboxControl();
        titleTextbox.setSize(30.0f, 1.5f);
        titleTextbox.setCentered();
        titleTextbox.setTextColor(0xffffffff);
        titleTextbox.setBackgroundColor(0x00000000);
        titleTextbox.setSortIndex(-10);
        titleTextbox.setPivot(0.5f, 0.5f);
        titleTextbox.setPosition(0.0f, -9.0f, 0.0f);
        // Falls back to the default channel title when neither setKeywords nor setUid ran before
        // onCreate; if they run later, they update this textbox directly.
        titleTextbox.setText(TextUtils.isEmpty(title) ? getString(R.string.channel_title_youtube_3d) : title);
        addControl(titleTextbox);

        statusTextbox = new TextboxControl();
        statusTextbox.setSize(0.0f, 1.0f);
        statusTextbox.setAutoWidth(true);
        statusTextbox.setPivot(0.5f, 0.5f);
        statusTextbox.setPosition(0.0f, 0.0f, 0.0f);
        statusTextbox.setCentered();
        statusTextbox.setBackgroundColor(0x00000000);
        addControl(statusTextbox);

        menu = new AbstractColumnsMenuControl<ViewControl>(getResourcesManager());
        menu.setSize(25.0f, 18.0f);
        menu.setPivot(0.5f, 0.5f);
        menu.setY(1.0f);
        menu.setAdapter(createAdapter());
        addControl(menu);

        previousButton = new ButtonControl();
        final Bitmap b0 = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left_normal);
        final Bitmap b1 = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left_pressed);
        previousButton.setBitmaps(b0, b1);
        b0.recycle();
        b1.recycle();
        previousButton.setPivot(0.5f, 0.5f);
        previousButton.setSize(4.0f, 4.0f);
        previousButton.setFocusedScale(1.0f);
        previousButton.setPosition(-14.0f, 1.0f, -1.0f);
        // Both arrows start invisible; updateStatus fades them in only once a successful list with
        // at least one video has arrived.
        previousButton.setAlpha(0);
        previousButton.setFocusEventsMode(1);
        previousButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {
                // Gaze on the left arrow pages the menu back only while the current index is the
                // first one in the visible window.
                if (menu.getCurrentIndex() == menu.getWindowStart()) {
                    menu.scrollBackward();
                }
            }

            @Override
            public void onFocusLost(Control control) {

            }
        });
        addControl(previousButton);

        nextButton = new ButtonControl();
        final Bitmap b2 = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right_normal);
        final Bitmap b3 = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right_pressed);
        nextButton.setBitmaps(b2, b3);
        b2.recycle();
        b3.recycle();
        nextButton.setAlpha(0.0f);
        nextButton.setSize(4.0f, 4.0f);
        nextButton.setPivot(0.5f, 0.5f);
        nextButton.setPosition(14.0f, 1.0f, -1.0f);
        nextButton.setFocusedScale(1.0f);
        nextButton.setFocusEventsMode(1);
        nextButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {
                // Uses the same first-of-window test as the left arrow before paging forward.
                if (menu.getCurrentIndex() == menu.getWindowStart()) {
                    menu.scrollForward();
                }
            }

            @Override
            public void onFocusLost(Control control) {

            }
        });
        addControl(nextButton);

        try {
            // The isRegistered check stops a second registration if onCreate runs again; any
            // failure is only logged, and the scene then receives no list events.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(TAG, e.toString());
        }
    }

    /**
     * Keywords take priority over a user id in requestVideos, so setting both searches by
     * keywords.
     */
    public void setKeywords(final String keywords) {
        this.keywords = keywords;
        this.title = this.keywords + " videos";
        if (titleTextbox != null) {
            titleTextbox.setText(title);
        }
    }

    /**
     * The user id is only sent when no keywords are set; the given title is shown with " videos"
     * appended.
     */
    public void setUid(String userId, final String title) {
        this.uid = userId;
        this.title = title +  " videos";
        if (titleTextbox != null) {
            titleTextbox.setText(this.title);
        }
    }

    protected AbstractMenuAdapter<ViewControl> createAdapter() {
        adapter = new AbstractMenuAdapter<ViewControl>() {
            @Override
            public int getItemCount() {
                // Counts zero while no list has arrived, so the menu shows no cells before the
                // first event.
                return videos == null ? 0 : videos.size();
            }

            @Override
            public int getColumnCount() {
                final int count = getItemCount();
                // Fewer items use fewer columns; for example, 4 items give 1 column, 8 give 2 and
                // 11 give 3, always with 5 rows.
                return count <= 10 ? (count <= 5 ? 1 : 2) : 3;
            }

            @Override
            public int getRowCount() {
                return 5;
            }

            @Override
            public ViewControl createItem(float width, float height) {
                // Items start transparent; bindItem makes them visible once they hold data.
                final ViewControl viewControl = new ViewControl(getResourcesManager());
                viewControl.setAlpha(0.0f);
                viewControl.setPivot(0.5f, 0.5f);
                viewControl.setFixedSize(width, height);
                viewControl.setView(inflater.inflate(R.layout.youtube_item, null));
                return viewControl;
            }

            @Override
            public void destroyItem(ViewControl control) {
            }

            @Override
            public void bindItem(ViewControl control, final int position) {
                final RemoteVideoItemDescription description = videos.get(position);
                final TextView titleTextView = (TextView)control.findViewById(R.id.title);
                titleTextView.setText(Utilities.htmlToText(description.getTitle()));
                control.setOnClickListener(new OnControlClick() {
                    @Override
                    public void click(Control control) {
                        openVideo(position);
                    }
                });

                imageLoader.load(control, description.getThumbnailUrl());
                control.requestInflate();
                control.setVisible(true);
            }

            @Override
            public void recycleItem(ViewControl control) {
                final TextView titleTextView = (TextView)control.findViewById(R.id.title);
                titleTextView.setText("");
                final ImageView imageView = (ImageView)control.findViewById(R.id.icon);
                imageView.setImageResource(R.drawable.preview_icon);
                control.requestInflate();
                control.setVisible(false);
            }
        };
        return adapter;
    }

    /**
     * EventBus delivers the event to this method by its name. Events for other request ids are
     * ignored; for example, after onStop sets requestId to -1, a late reply to the earlier request
     * is dropped.
     */
    public void onEvent(final RemoteVideoListStateChangedEvent event) {
        HLog.debug(TAG, "onEvent: " + event.getRequestId() + " mRequestId: " + requestId);
        if (event.getRequestId() == requestId) {
            try {
                listState = event.getAction();
                videos = event.getVideos();
                updateStatus();
            } catch (Exception e) {
                e.printStackTrace();
                HLog.error(TAG, e.toString());
            }
        }
    }

    protected void updateStatus() {
        // For state 1 with videos, the arrows fade in, the menu is laid out again and the status
        // text is hidden. For state 1 with no videos, the empty-result text stays visible. States
        // 2 and other values show the error or loading text.
        final boolean videosAvailable = videos != null && !videos.isEmpty();
        final float alpha = listState == 1
                && videosAvailable ? 1.0f : 0.0f;
        nextButton.setTargetAlpha(alpha);
        previousButton.setTargetAlpha(alpha);
        switch (listState) {
            case 1:
                statusTextbox.setText(getString(R.string.result_list_empty));
                if (videosAvailable) {
                    menu.invalidateLayout();
                }
                break;
            case 2:
                statusTextbox.setText(getString(R.string.search_error));
                break;
            default:
                statusTextbox.setText(getString(R.string.loading));
                break;
        }
        statusTextbox.setAlpha(listState == 1
                && videos != null && !videos.isEmpty() ? 0.0f : 1.0f);
    }

    @Override
    public void onDestroy() {
        // Cleared before unregistering so that no event matches from this point on.
        requestId = -1;
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception e) {
            // do nothing
        }
        super.onDestroy();
    }

    @Override
    public void onActionClicked(final int aIndex) {
        super.onActionClicked(aIndex);
        switch (aIndex) {
            case 0: {
                dismiss();
                break;
            }
            case 1: {
                final RemoteVideoSearchScene scene = new RemoteVideoSearchScene(sceneManager, resourcesManager, soundManager);
                scene.setSourceConfiguration(sourceConfiguration);
                getSceneManager().showSceneDefault(scene);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setAlpha(0.0f);
        setTargetAlpha(1.0f);

        if (videos == null || videos.isEmpty()) {
            requestVideos();
        }

        updateStatus();
    }

    protected void requestVideos() {
        // Each call takes a new id from a shared counter, so replies to any earlier request of
        // this or another scene no longer match.
        requestId = RemoteResourceHelpers.sequence.incrementAndGet();
        final Bundle data = new Bundle(3);
        data.putInt("requestId", requestId);
        data.putInt("type", sourceConfiguration.getType());
        // Exactly one of keywords or uid is sent, with keywords preferred; if both are empty, only
        // the id and type go out.
        if (!TextUtils.isEmpty(keywords)) {
            data.putString("keywords", keywords);
        } else if (!TextUtils.isEmpty(uid)) {
            data.putString("uid", uid);
        }

        eventBus.post(new ApiRequestEvent(1, data, sourceConfiguration.getProvider()));
    }

    @Override
    public void onStop() {
        // Dropping the id makes onEvent ignore any reply that arrives while the scene is stopped.
        requestId = -1;
        super.onStop();
    }

    public void openVideo(final int position) {
        // The position must index into the current list; it comes from bindItem.
        final RemoteVideoItemDescription description = videos.get(position);
        if (usePlayerHud) {
            final PlayerHUDScene scene = new PlayerHUDScene(getSceneManager(), getResourcesManager(), getSoundManager());
            scene.setVideo(description);
            show(scene);
        } else {
            final VideoPlayerScene scene = new VideoPlayerScene(getSceneManager(), getResourcesManager(), getSoundManager());

            int displayMode = 0;
            // -1 means no stereo mode was detected, either because there are no extras or because
            // there is no metaTags array.
            int videoMode = -1;

            Bundle extras = description.getExtras();

            if (extras != null) {
                final String[] metaTags = extras.getStringArray("metaTags");
                if (metaTags != null) {
                    videoMode = RemoteVideoConstants.detectStereoMode(metaTags);
                }
            }

            // The source type picks the layout family, the detected video mode may refine it
            switch (sourceConfiguration.getType()) {
                case 1:
                    // For example, type 1 with detected mode 3 gives display mode 3 and any other
                    // detected mode gives 2; type 2 with mode 4 gives 4, otherwise 1; any other
                    // source type keeps 0.
                    displayMode = videoMode == 3 ? 3 : 2;
                    break;
                case 2:
                    displayMode = videoMode == 4 ? 4 : 1;
                    break;
            }
            scene.setDisplayMode(displayMode);
            scene.setDescription(description);
            show(scene);
        }
    }

    /**
     * Must be called before onStart, because requestVideos reads the type and the provider from
     * it, and openVideo later reads the type.
     */
    public void setSourceConfiguration(final RemoteVideoSourceConfiguration sourceConfiguration) {
        this.sourceConfiguration = sourceConfiguration;
    }

    public void setSearchDisabled(final boolean searchDisabled) {
        this.searchDisabled = searchDisabled;
    }
}
