/*
 * Shows a spiral menu of coub previews and plays the selected one inline. Pages of items are
 * requested by posting a CoubRequestEvent on the EventBus. Replies with a matching id are queued
 * in onEvent and drained in onUpdate into videosList, which backs the spiral menu through the
 * adapter methods. Selecting a preview prepares a video MediaPlayer and, when a URL exists, a
 * separate audio MediaPlayer asynchronously; playback starts only once both are prepared and the
 * scene is not stopped. A bottom group menu toggles mute, opens a full-screen player scene, or
 * opens a search input whose text resets the list and switches requests to search.
 */
package in.bravebex.coub.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.ImageProvider;
import in.bravebex.common.controls.OnControlSelect;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.GroupMenu;
import in.bravebex.common.controls.menus.GroupMenuAdapter;
import in.bravebex.common.controls.menus.MenuAdapter;
import in.bravebex.common.events.ActivityStatusEvent;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ControlsBuilder;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TouchInfo;
import in.bravebex.common.scenes.SimpleInputScene;
import in.bravebex.common.scenes.SimpleInputSceneBuilder;
import in.bravebex.common.utils.HLog;
import in.bravebex.common.utils.MemoryCache;
import in.bravebex.coub.controls.PlayerDisplayWithPreviewControl;
import in.bravebex.coub.controls.SpiralMenuControl;
import in.bravebex.coub.events.CoubRequestEvent;
import in.bravebex.coub.events.CoubVideoListEvent;
import in.bravebex.coub.service.CoubService;
import in.bravebex.coub.service.data.CoubItemDescription;
import in.bravebex.video.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The scene is its own spiral-menu adapter, select listener, rotate listener and prepared listener
 * for both players, so all of those callbacks share the fields below.
 */
public class CoubScene extends ActionsScene
        implements MediaPlayer.OnPreparedListener, OnControlSelect, MenuAdapter, SpiralMenuControl.OnStartRotateListener {

    private static final String TAG = CoubScene.class.getSimpleName();
    /**
     * Empty means the hottest list is requested; setSearchedText updates this together with
     * searchResult and title.
     */
    private String searchText = "";
    private TextboxControl emptyLabel = null;
    private TextboxControl titleControl = null;
    private SpiralMenuControl menu = null;
    private final List<CoubItemDescription> videosList = new ArrayList<>();
    /**
     * Starts at 1. The items supplier increments it before each extra request, and resetMyState
     * sets it back to 1.
     */
    private int videosPageNumber = 1;
    private int videoType = 0;
    private EventBus eventBus = EventBus.getDefault();
    /**
     * Id of the latest request; it starts at -1 before any request. Replies carrying any other id
     * are ignored, so a page from a superseded request is dropped.
     */
    private int requestId = -1;
    /**
     * Status of the latest matching reply; update() chooses the empty-label text from it.
     */
    private int status = CoubVideoListEvent.STATUS_LOADING;
    private SpiralMenuControl.ItemsSupplier itemsSupplier;
    private CoubItemDescription currentCoub = null;
    private PlayerDisplayWithPreviewControl currentImageAndVideo = null;
    /**
     * Set in onPrepared and cleared in resetPlayer; startPlaying needs both to be true. They are
     * volatile so writes are visible across threads.
     */
    private volatile boolean audioPrepared = false;
    private volatile boolean videoPrepared = false;
    /**
     * True only when an audio URL was successfully handed to audioPlayer; otherwise audioPlayer is
     * never started.
     */
    private boolean haveSeparateAudio = false;
    private Bitmap previewBitmap;
    private final ArrayList<MenuItem> menuItems = new ArrayList<>();
    private GroupMenu playerMenu = null;
    private boolean mute = false;
    private boolean searchResult = false;
    private String title;
    /**
     * Action ids stored in MenuItem and matched in BottomMenuSelectedListener. The mute item must
     * stay first, because updateMenu and updateBottomMenu set the selection of group 0 from mute.
     */
    private final int MUTE_MENU_ITEM_ID = 0;
    private final int FULL_SCREEN_MENU_ITEM_ID = 1;
    private final int OPEN_SEARCH_SCENE_MENU_ITEM_ID = 2;
    private final int HOME_ACTION_ID = 0;
    private final int spiralMenuItemsNumber;
    /**
     * Hands reply lists from onEvent to onUpdate. A failed reply enqueues an empty list so that
     * the drain still runs update() and shows the error text.
     */
    private ConcurrentLinkedQueue<List<CoubItemDescription>> newItems = new ConcurrentLinkedQueue<>();
    private MediaPlayer videoPlayer;
    private MediaPlayer audioPlayer;
    private Surface videoSurface;
    /**
     * Set in onStop and cleared in onStart; while it is true, onPrepared and ActivityStatusEvent
     * never start playback.
     */
    private volatile boolean stopped = false;
    /**
     * Keyed by icon URL in bindControl's image provider.
     */
    private final MemoryCache memoryCache;

    public CoubScene(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        spiralMenuItemsNumber = 20;
        memoryCache = resourcesManager.getMemoryCache();
    }

    @Override
    public void onStartRotate() {
        // Pausing brings back the still image, and resetting clears both prepared flags, so
        // nothing plays again until another preview is selected.
        stopPlaying();
        resetPlayer();
    }

    private void startPlaying() {
        // Called from onPrepared, onStart and when the activity becomes active. It does nothing
        // until a preview is selected and both players are prepared, so whichever onPrepared
        // arrives second starts playback.
        if (currentImageAndVideo != null && audioPrepared && videoPrepared) {
            currentImageAndVideo.showPlayer();
            // Without separate audio the audio flag was forced true in selected(), and only the
            // video player runs.
            if (haveSeparateAudio) {
                audioPlayer.start();
                audioPlayer.setLooping(true);
            }
            videoPlayer.start();
            videoPlayer.setLooping(true);
            // Volume is applied after start because updateVolume only adjusts players that are
            // already playing.
            updateVolume();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Both players share this listener, so the instance tells which flag to set.
        if (mediaPlayer.equals(audioPlayer)) {
            audioPrepared = true;
        } else if (mediaPlayer.equals(videoPlayer)) {
            videoPrepared = true;
        }
        // After onStop the flag is still recorded, and onStart's startPlaying call picks the
        // playback up.
        if (!stopped) {
            startPlaying();
        }
    }

    private void updateVolume() {
        float volumeLevel;
        if (mute) {
            volumeLevel = 0.f;
        } else {
            volumeLevel = 1.f;
        }
        // Paused players are skipped. startPlaying calls this again after starting, so the mute
        // state still takes effect; for example, mute true gives 0 on both channels.
        if (videoPlayer.isPlaying()) {
            videoPlayer.setVolume(volumeLevel, volumeLevel);
        }
        if (audioPlayer.isPlaying()) {
            audioPlayer.setVolume(volumeLevel, volumeLevel);
        }
    }

    private void resetMyState() {
        // Nothing is requested here. onStart requests page 1 again when it finds videosList empty,
        // and the LOADING status makes the label show the loading text meanwhile.
        menu.removeControls();
        videosList.clear();
        videosPageNumber = 1;
        status = CoubVideoListEvent.STATUS_LOADING;
        resetPlayer();
    }

    private void updateBottomMenu() {
        int indexToSelect;
        // Position 1 of the mute group is the disabled volume icon and position 0 the normal one.
        indexToSelect = (mute) ? 1 : 0;
        playerMenu.setSelectedIndex(0, indexToSelect);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setRangeY((float) Math.PI * 0.75f);
        updateRange(false);
        final ImageControl background = new ImageControl();
        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
        background.uploadBitmap(logoBitmap);
        logoBitmap.recycle();
        ControlsBuilder.applyLayout(
                background,
                0f, -12.5f, 0f,
                0.5f, 0.5f, 30f, 0.08f
        );
        background.setSortIndex(-20);
        addControl(background);
        // setSearchedText may run before onCreate, when titleControl does not exist yet, so the
        // title is built here from the stored search state.
        if (searchResult && !TextUtils.isEmpty(searchText)) {
            title = getResources().getString(R.string.coub_videos, searchText);
        } else {
            title = getString(R.string.main_page_coubs);
        }
        titleControl = ControlsBuilder.createTextbox(0, -13.5f, 0, 0.5f, 0.5f, 30f, 1.5f, 0xFFFFFFFF, -10, title);
        titleControl.setCentered();
        addControl(titleControl);
        emptyLabel = ControlsBuilder.createTextbox(0, 0, 0, 0.5f, 0.5f, 0, 1f, 0xFFFFFFFF, 0, "");
        emptyLabel.setAutoWidth(true);
        emptyLabel.setCentered();
        addControl(emptyLabel);
        // Kept for the life of the scene as the fallback image when a preview download fails.
        previewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.preview_icon);
        menu = new SpiralMenuControl(spiralMenuItemsNumber, getResourcesManager());
        menu.setAdapter(this);
        menu.setSelectListener(this);
        addControl(menu);
        // PlayerMenuAdapter reads menuItems, so the list is filled before the player menu gets its
        // adapter.
        updateMenuItems();
        playerMenu = new GroupMenu.Builder(getResourcesManager())
                .build();
        playerMenu.setPosition(0, 11f, 0);
        playerMenu.setPivot(0.5f, 0);
        final PlayerMenuAdapter playerMenuAdapter = new PlayerMenuAdapter();
        playerMenu.setAdapter(playerMenuAdapter);
        playerMenu.setSelectListener(new BottomMenuSelectedListener());
        addControl(playerMenu);
        updateMenu();
        videoPlayer = new MediaPlayer();
        videoPlayer.setOnPreparedListener(this);
        audioPlayer = new MediaPlayer();
        audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        audioPlayer.setOnPreparedListener(this);
        // Page 1 comes from onStart. Each time the spiral menu asks for more, the page is
        // incremented first, so the first call fetches page 2.
        itemsSupplier = new SpiralMenuControl.ItemsSupplier() {
            @Override
            public void onMoreItemsRequest() {
                videosPageNumber++;
                request();
            }
        };
        menu.setItemsSupplier(itemsSupplier);
        menu.setOnStartRotateListener(this);
    }

    public void setSearchedText(final String searchedText) {
        boolean emptyFromParameter = TextUtils.isEmpty(searchedText);
        boolean emptyFromMe = TextUtils.isEmpty(searchText);
        // Null and "" both count as empty, so switching between them returns early without a
        // reset; the same non-empty text also returns early.
        if ((emptyFromParameter && emptyFromMe) || (!emptyFromParameter && searchedText.equals(searchText))) {
            return;
        }
        searchText = searchedText;
        // Only non-empty text counts as a search, so clearing the text switches back to the
        // hottest list.
        searchResult = !TextUtils.isEmpty(searchText);
        if (!searchResult) {
            title = getString(R.string.main_page_coubs);
        } else {
            title = getResources().getString(R.string.coub_videos, searchText);
        }
        // Null before onCreate; onCreate then builds the title itself.
        if (titleControl != null) {
            titleControl.setText(title);
        }
        resetMyState();
    }

    public void onEvent(CoubVideoListEvent event) {
        // Replies to superseded requests fall through untouched.
        if (event.getRequestId() == requestId) {
            try {
                status = event.getStatus();
                switch (status) {
                    case CoubVideoListEvent.STATUS_LOADED: {
                        final List<CoubItemDescription> list = event.getList();
                        // Lists only go into the queue here; videosList and the menu are changed
                        // only in onUpdate.
                        newItems.add(list);
                        break;
                    }
                    case CoubVideoListEvent.STATUS_FAILED: {
                        newItems.add(new ArrayList<CoubItemDescription>());
                        break;
                    }
                }
            } catch (Exception e) {
                HLog.error(TAG, e);
            }
        }
    }

    private void updateRange(final boolean updateValues) {
        setRanges(PI2, (float) Math.PI / 2, PI2);
        setAxisX(0);
        setAxisZ(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // EventBus throws when a subscriber registers twice, hence the check. Sticky
            // registration also delivers the latest sticky event of each subscribed type at once.
            if (!eventBus.isRegistered(this)) {
                eventBus.registerSticky(this);
            }
        } catch (final Exception e) {
            HLog.error(TAG, e);
        }
        // The scene fades in from transparent to opaque.
        setAlpha(0.f);
        setTargetAlpha(1.f);
        stopped = false;
        // Resumes a selection that was prepared before the scene stopped.
        startPlaying();
        // The first page is requested only for an empty list, so returning to the scene keeps the
        // items already loaded.
        if (videosList == null || videosList.isEmpty()) {
            request();
        }
        updateMenu();
        update();
    }

    protected void update() {
        switch (status) {
            case CoubVideoListEvent.STATUS_LOADED: {
                emptyLabel.setText(getString(R.string.empty));
                break;
            }
            case CoubVideoListEvent.STATUS_FAILED: {
                emptyLabel.setText(getString(R.string.error_coub));
                break;
            }
            default: {
                emptyLabel.setText(getString(R.string.loading));
                break;
            }
        }
        // The label is hidden only when loaded with items. A loaded reply with zero items leaves
        // the empty text visible, and failed or loading states keep the label visible.
        emptyLabel.setAlpha((status == CoubVideoListEvent.STATUS_LOADED && videosList != null && !videosList.isEmpty()) ? 0.f : 1.f);
    }

    protected void request() {
        // The id is stored in the field that onEvent compares against, and nextId gives each
        // request a fresh value.
        final int requestId = this.requestId = CoubService.nextId.incrementAndGet();
        // The bundle carries requestId, type and page number; search requests add the keywords.
        final Bundle bundle = new Bundle(3);
        bundle.putInt("requestId", requestId);
        bundle.putInt("type", videoType);
        bundle.putInt(CoubService.PAGE_NUMBER_ENTRY, videosPageNumber);
        if (!searchResult) {
            eventBus.post(new CoubRequestEvent(CoubRequestEvent.HOTTEST_VIDEO, bundle));
        } else {
            bundle.putString("keywords", searchText);
            eventBus.post(new CoubRequestEvent(CoubRequestEvent.SEARCH_VIDEO, bundle));
        }
    }

    public void setVideoType(final int videoType) {
        this.videoType = videoType;
    }

    @Override
    public int getCount() {
        return videosList.size();
    }

    @Override
    public void onUpdate(final long milliseconds) {
        super.onUpdate(milliseconds);
        if (!newItems.isEmpty()) {
            // All queued pages are drained in one frame. Empty lists add nothing to videosList,
            // but they still lead to update() below.
            while (!newItems.isEmpty()) {
                final List<CoubItemDescription> list = newItems.poll();
                if (list != null && !list.isEmpty()) {
                    videosList.addAll(list);
                    // The count is reported after addAll so the menu's new indices line up with
                    // videosList.
                    menu.notifyItemsAdded(list.size());
                    HLog.info(TAG, "Got new videos");
                }
            }
            update();
        }
        // The spiral menu stops reacting while actions or a dialogue are shown.
        menu.setActive(!isActionsVisible() && !hasCurrentDialogue());
    }

    @Override
    public Control createControl() {
        return new PlayerDisplayWithPreviewControl();
    }

    @Override
    public void bindControl(final Control control, final int index) {
        final PlayerDisplayWithPreviewControl display = (PlayerDisplayWithPreviewControl) control;
        final CoubItemDescription item = videosList.get(index);
        // The uid is the list index, and selected() reads it back to find the item.
        display.setUid(index);
        display.setImageProvider(new ImageProvider() {
            @Override
            public Bitmap getImage() {
                final CoubItemDescription.ImageVersion imageVersion = CoubItemDescription.ImageVersion.BIG;
                Bitmap image = null;
                // An empty icon URL skips the cache. new URL then throws, and the catch returns
                // previewBitmap.
                if (!TextUtils.isEmpty(item.getIcon(imageVersion))) {
                    image = memoryCache.get(item.getIcon(imageVersion));
                }
                // A recycled cached bitmap is treated as a miss and downloaded again.
                if (image != null && !image.isRecycled()) {
                    return image;
                }
                try {
                    final URL url = new URL(item.getIcon(imageVersion));
                    final URLConnection connection = url.openConnection();
                    connection.connect();
                    final InputStream input = connection.getInputStream();
                    try {
                        image = BitmapFactory.decodeStream(input);
                    } finally {
                        input.close();
                    }
                    // The download is cached under the same URL key used for the lookup.
                    memoryCache.put(item.getIcon(imageVersion), image);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in opening, reading or decoding falls back to the shared preview
                    // image.
                    image = previewBitmap;
                }
                return image;
            }
        });
    }

    public Object getItem(final int index) {
        return videosList.get(index);
    }

    private void stopPlaying() {
        // Pause keeps each player's data source; resetPlayer is what discards it.
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
        if (currentImageAndVideo != null) {
            // Swaps the control back to its still preview.
            currentImageAndVideo.showImage();
        }
    }

    private void resetPlayer() {
        // Reset returns both players to idle so a new data source can be set. Clearing the flags
        // makes startPlaying wait for fresh prepares.
        videoPlayer.reset();
        audioPlayer.reset();
        audioPrepared = false;
        videoPrepared = false;
    }

    @Override
    public void selected(final Control control) {
        // The previous selection is stopped and reset before the new one is configured.
        stopPlaying();
        resetPlayer();
        final long controlUid = ((PlayerDisplayWithPreviewControl) control).getUid();
        currentCoub = videosList.get((int) controlUid);
        boolean havePreferredQuality;
        Set<CoubItemDescription.AudioVersion> availableVersions = currentCoub.getAvailableAudioVersions();
        String audioUrl = "";
        java.lang.String videoUrl;
        // The MID audio version is preferred. When it is missing or empty, the mobile audio is
        // used instead.
        havePreferredQuality = availableVersions.contains(CoubItemDescription.AudioVersion.MID);
        if (havePreferredQuality) {
            audioUrl = currentCoub.getAudioForVersion(CoubItemDescription.AudioVersion.MID);
        }
        if (audioUrl.isEmpty()) {
            audioUrl = currentCoub.getMobileAudio();
        }
        videoUrl = currentCoub.getMobileVideo();
        HLog.info(String.format("videoUrl is %s; audioUrl is %s", videoUrl, audioUrl));
        currentImageAndVideo = (PlayerDisplayWithPreviewControl) control;
        // The old surface is released before a new one is bound to this control's texture.
        if (videoSurface != null) {
            videoSurface.release();
        }
        videoSurface = new Surface(currentImageAndVideo.getSurfaceTexture());
        videoPlayer.setSurface(videoSurface);
        // When video cannot be prepared, the control shows its image, and clearing
        // currentImageAndVideo keeps startPlaying inert.
        if (!tryToPrepare(videoUrl, videoPlayer)) {
            currentImageAndVideo.showImage();
            currentImageAndVideo = null;
            return;
        }
        // An empty audio URL or a failed audio setup leaves the video to play alone.
        haveSeparateAudio = tryToPrepare(audioUrl, audioPlayer);
        if (!haveSeparateAudio) {
            // No separate audio track: treat audio as ready so video can start alone.
            haveSeparateAudio = false;
            audioPrepared = true;
        }
    }

    private boolean tryToPrepare(final String url, final MediaPlayer player) {
        // A null or empty URL returns false without touching the player. The URL is decoded as
        // UTF-8 first, so "%20" becomes a space. True means only that prepareAsync was issued;
        // completion arrives through onPrepared.
        if (!TextUtils.isEmpty(url)) {
            try {
                player.setDataSource(URLDecoder.decode(url, "UTF-8"));
                player.prepareAsync();
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                HLog.error(TAG, "Illegal argument on playing video", e);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                HLog.error(TAG, "Illegal state on playing video", e);
            } catch (IOException e) {
                e.printStackTrace();
                HLog.error(TAG, "IOException on playing video", e);
            }
        }
        return false;
    }

    /**
     * Each MenuItem becomes one group, in list order. The mute group has two icons, one per mute
     * state, and the others have one.
     */
    public void updateMenuItems() {
        menuItems.clear();
        menuItems.add(new MenuItem(new int[]{
                R.drawable.volume_icon,
                R.drawable.volume_icon_disabled
        }, MUTE_MENU_ITEM_ID));
        menuItems.add(new MenuItem(new int[]{
                R.drawable.lockscreen_icon
        }, FULL_SCREEN_MENU_ITEM_ID));
        menuItems.add(new MenuItem(new int[]{
                R.drawable.search_icon
        }, OPEN_SEARCH_SCENE_MENU_ITEM_ID));
    }

    private void updateMenu() {
        int selectedItemIndex;
        selectedItemIndex = (mute) ? 1 : 0;
        playerMenu.setSelectedIndex(0, selectedItemIndex);
    }

    @Override
    public void onStop() {
        // Playback is paused before stopped is set. Unregistering means no list or activity events
        // arrive while the scene is hidden.
        stopPlaying();
        stopped = true;
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (final Exception e) {
            HLog.error(e);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Both players are reset and then released, and the surface goes last.
        videoPlayer.reset();
        audioPlayer.reset();
        videoPlayer.release();
        audioPlayer.release();
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
        super.onDestroy();
    }

    public void onEvent(final ActivityStatusEvent event) {
        if (!stopped) {
            // Losing activity pauses without swapping to the still image. Regaining it restarts
            // only a prepared selection, through startPlaying.
            if (!event.isActive()) {
                if (videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                }
                if (audioPlayer.isPlaying()) {
                    audioPlayer.pause();
                }
            } else {
                startPlaying();
            }
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull final TouchInfo touchInfo, @Nullable final Control target) {
        // An up event from pointer id 3 pauses playback and is consumed instead of being passed
        // on.
        if (touchInfo.getPointerId() == 3 && touchInfo.getPhase() == MotionEvent.ACTION_UP) {
            try {
                stopPlaying();
            } catch (Exception e) {
                HLog.error(TAG, e);
            }
            return true;
        }
        return super.onTouchEvent(touchInfo, target);
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(HOME_ACTION_ID, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
        return items;
    }

    @Override
    public void onActionClicked(final int actionId) {
        super.onActionClicked(actionId);
        switch (actionId) {
            case HOME_ACTION_ID:
                // The only action, home, dismisses this scene.
                dismiss();
                break;
        }
    }

    private static class MenuItem {
        /**
         * Drawable ids, one per position in the group; id is the action id matched on selection.
         */
        public final int[] res;
        public final int id;

        public MenuItem(final int[] res, final int id) {
            this.res = res;
            this.id = id;
        }
    }

    /**
     * Maps menuItems to groups and each item's drawables to positions, decoding a fresh bitmap for
     * every control it creates.
     */
    private class PlayerMenuAdapter implements GroupMenuAdapter {

        @Override
        public int getGroupsCount() {
            return menuItems.size();
        }

        @Override
        public int getCount(final int groupIndex) {
            return menuItems.get(groupIndex).res.length;
        }

        @SuppressWarnings("unused")
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public Control createControl(final int groupIndex, final int position) {
            final ImageControl imageControl = new ImageControl();
            imageControl.uploadBitmap(BitmapFactory.decodeResource(getResources(), menuItems.get(groupIndex).res[position]));
            return imageControl;
        }
    }

    private class BottomMenuSelectedListener implements OnControlSelect {
        @Override
        public void selected(Control control) {
            // The group index is encoded in the hundreds of the control uid.
            int groupIndex = (int) (control.getUid() / 100L);
            // The switch uses the item's id, not the group index, so reordering menuItems keeps
            // each action tied to its item.
            switch (menuItems.get(groupIndex).id) {
                case MUTE_MENU_ITEM_ID: {
                    // Only players that are currently playing change volume at once; others get it
                    // on their next start.
                    mute = !mute;
                    updateVolume();
                    break;
                }
                case FULL_SCREEN_MENU_ITEM_ID: {
                    final CoubPlayerScene target = new CoubPlayerScene(getSceneManager(), getResourcesManager(), getSoundManager());
                    // videoType 1 maps to mode 2, 2 to mode 1, and any other value to 0.
                    switch (videoType) {
                        case 1:
                            target.setMode(2);
                            break;
                        case 2:
                            target.setMode(1);
                            break;
                        default:
                            target.setMode(0);
                            break;
                    }
                    target.setVideoDescription(currentCoub);
                    show(target);
                    break;
                }
                case OPEN_SEARCH_SCENE_MENU_ITEM_ID: {
                    // When input finishes, setSearchedText gets the text and resets the list if it
                    // differs from the current search.
                    SimpleInputScene inputScene = SimpleInputSceneBuilder
                            .create()
                            .withSkybox()
                            .withBack()
                            .withDismissOnInput()
                            .build(getSceneManager(), getResourcesManager(), getSoundManager(),
                                    new SimpleInputSceneBuilder.InputFinishListener() {
                                        @Override
                                        public void onInputFinish(String input) {
                                            setSearchedText(input);
                                        }
                                    });
                    show(inputScene);
                    break;
                }
            }
            // Runs after every item, so group 0 keeps showing the current mute state whichever
            // item was chosen.
            updateBottomMenu();
        }
    }
}
