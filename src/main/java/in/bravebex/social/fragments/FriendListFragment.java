/*
 * Shows the current profile's friends, followed users or search results as a paged, one-column
 * list, with arrow buttons and page dots. requestFacebookFriends and requestFollowedUsers send
 * requests through the listener, each tagged with a fresh id. Replies come back through
 * onSocialResult, which matches them by id. Once both lists are in and no query is set,
 * requestUserSearch("") merges them and feeds the result back through onSocialResult. The adapter
 * reads searchResults, friends and followedUsers. Arrow and dot updates are deferred to onUpdate
 * through needsRefresh. init must run before startLoading or any search reply, since both touch
 * controls it creates.
 */
package in.bravebex.social.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import in.bravebex.common.components.Sprite;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.SpriteControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.menus.AbstractPageMenuControl;
import in.bravebex.common.controls.menus.AbstractPageMenuControl.AbstractPageMenuAdapter;
import in.bravebex.common.controls20.ButtonControl;
import in.bravebex.common.framework.ControlsBuilder;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.HLog;
import in.bravebex.social.R;
import in.bravebex.social.data.SocialConstants;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.views.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;

public class FriendListFragment extends FrameLayout {

    private static final String logTag = FriendListFragment.class.getSimpleName();

    /**
     * Built in init and handed to pageMenu; its item count is the size of searchResults.
     */
    private AbstractPageMenuAdapter<ProfileItemHolder> pageAdapter;

    private TextboxControl statusText;

    private AbstractPageMenuControl<ProfileItemHolder> pageMenu;
    private ButtonControl leftArrow;
    private ButtonControl rightArrow;

    /**
     * When null, every request method logs and returns without sending anything.
     */
    private OnSocialRequestListener socialRequestListener;

    /**
     * Decoded in init; destroyItem resets a row's icon to it.
     */
    Bitmap placeholderBitmap;
    /**
     * Pixel size for Picasso's resize; onlyScaleDown leaves smaller images at their own size.
     */
    int imageWidth = 128;
    int imageHeight = 128;

    /**
     * May stay null; both click handlers check it before calling.
     */
    OnProfileItemClickedListener profileItemClickListener;

    // Targets are held here until their image load completes or fails
    HashSet<Target> pendingTargets = new HashSet<Target>();

    private ProfileItem profile = null;
    /**
     * Ids start at -1 and come from one shared counter, so a reply to a request that has since
     * been replaced matches no id and is ignored.
     */
    private int friendsRequestId = -1;
    private int followedRequestId = -1;
    private int searchRequestId = -1;

    // 0 = loading, 1 = empty, 2 = error
    private int searchState = -1;

    /**
     * Rows per page given to the adapter; with one column this is also the number of items per
     * page.
     */
    int rowCount = 3;
    private int pageSize = 3;
    /**
     * Passed to every row holder as its add-button size.
     */
    float itemScale = 1.7f;
    /**
     * Zero means unset; init then centres the arrows and status text on the menu's height.
     */
    private float arrowY = 0;
    private float dotY = 0;
    private float dotSize = .5f;
    private float dotSpacing = 1f;
    private float arrowSize = 1.5f;

    /**
     * One sprite per page, rebuilt by updateDots only when the page count changes.
     */
    private ArrayList<SpriteControl> dots = new ArrayList<SpriteControl>();

    /**
     * Time of the last arrow click in milliseconds; clicks within 500 ms of it are dropped.
     */
    private long lastPageTime = 0;


    /**
     * Set when search results arrive and cleared by onUpdate, which then refreshes the arrows and
     * dots.
     */
    private boolean needsRefresh = false;

    /**
     * Both flags must be true before the merged list is built; each is cleared when its request is
     * sent again.
     */
    private boolean friendsLoaded = false;
    private boolean followedLoaded = false;
    /**
     * startLoading sets both to empty lists, and later replies replace them.
     */
    ArrayList<ProfileItem> friends = null;
    ArrayList<ProfileItem> followedUsers = null;

    /**
     * The list on screen; the adapter counts it as zero items while null.
     */
    ArrayList<ProfileItem> searchResults = null;

    /**
     * While empty, the merged friends list is rebuilt whenever both friend lists have arrived.
     */
    private String searchQuery = "";

    final LayoutInflater inflater;
    final Picasso picasso;
    /**
     * Bound to the main looper; avatar loads are posted through it.
     */
    final Handler mainHandler;

    public FriendListFragment(final SceneManager sceneManager,
                              final ResourcesManager resourceManager,
                              final SoundManager soundManager) {

        super(sceneManager, resourceManager, soundManager);
        inflater = LayoutInflater.from(resourceManager.getContext());
        picasso = Picasso.with(resourceManager.getContext());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Resets both lists to empty, signals the listener and refreshes the status text. statusText
     * is created in init, so this needs init to have run.
     */
    public void startLoading(){
        friends = new ArrayList<>();
        followedUsers = new ArrayList<>();
        if(socialRequestListener != null) socialRequestListener.onStart2();
        updateStatusText();
    }

    public void onActivated() {
    }

    /**
     * Asks again for the friends and followed lists of the current profile. The merged list is
     * rebuilt once both replies are in.
     */
    public void reloadFriends() {
        requestFacebookFriends();
        requestFollowedUsers();
    }

    /**
     * Routes a reply by the requestId stored in the bundle. For example, if the friends reply with
     * id 5 arrives first, only friendsLoaded is set. When the followed reply with id 6 arrives,
     * both flags are true, and requestUserSearch("") fills searchResults before this call returns.
     * A search reply replaces the shown list, moves the menu back to its first item and flags a
     * refresh.
     */
    public void onSocialResult(Bundle data, ArrayList<ProfileItem> result, int state) {
        final int requestId = data.getInt("requestId");
        if (requestId == friendsRequestId || requestId == followedRequestId) {
            // The start event (state 0) carries no list yet; a failed list counts as empty.
            if (state == 0) return;
            if (result == null) result = new ArrayList<>();
            if(friendsRequestId == requestId) {
                friends = result;
                friendsLoaded = true;
            }
            if(followedRequestId == requestId) {
                followedUsers = result;
                followedLoaded = true;
            }
            // With a query set, the new lists are stored for the friend checks in bindItem, but
            // the shown results stay as they are.
            if(followedLoaded && friendsLoaded && TextUtils.isEmpty(searchQuery)) {
                requestUserSearch("");
            }
        } else if (requestId == searchRequestId) {
            searchResults = result;
            searchState = state;
            updateStatusText();
            HLog.debug("search result size: " + (searchResults == null ? 0 : searchResults.size()));

            // The page is invalidated and reset to the first item so the new list shows from its
            // start.
            pageMenu.invalidatePage();
            if (pageMenu.getFirstItemIndex() != 0)
                pageMenu.setFirstItemIndex(0);
            needsRefresh = true;
        }
    }

    public void setProfile(ProfileItem profile) {
        this.profile = profile;
    }

    /**
     * Chooses the text from searchState; any other value keeps the previous text. Examples: state
     * 1 with four results gives alpha 0, state 1 with none shows the empty text, and state 0 shows
     * the loading text whatever the results hold.
     */
    private void updateStatusText() {
        switch (searchState) {
            case 0:
                this.statusText.setText(getLoadingText());
                break;
            case 1:
                this.statusText.setText(getEmptyText());
                break;
            case 2:
                this.statusText.setText(getErrorText());
                break;
        }

        final boolean showStatusText = searchState != 1 ||
                searchResults == null ||
                searchResults.isEmpty();
        statusText.setAlpha(showStatusText ? 1f : 0f);
    }

    @Override
    public void init() {
        super.init();

        final ResourcesManager resourcesManager = getResourcesManager();

        placeholderBitmap = BitmapFactory.decodeResource(resourcesManager.getResources(),
                R.drawable.preview_icon);

        this.pageAdapter = createPageAdapter();

        final float width = getWidth();
        final float height = getHeight();
        final float centerX = width / 2f;
        final float menuY = dotSize + .4f;
        final float menuHeight = height - menuY;
        final float menuWidth = width - arrowSize;
        final float cellHeight = menuHeight / pageAdapter.getRowCount();

        if (arrowY == 0)
            arrowY = menuHeight / 2f + menuY;

        statusText = ControlsBuilder.createTextbox(centerX, arrowY, -.5f, .5f, .5f, width, 1f, -1, 0, "");
        statusText.setCentered();
        addControl(statusText);

        // Dots are centred in the .9-high strip that the menu leaves free: .25 here against a menu
        // start of .9.
        dotY = dotSize / 2f;

        pageMenu = new AbstractPageMenuControl<>(resourcesManager);
        ControlsBuilder.applyLayout(pageMenu, centerX, menuY, 0f, .5f, 0f, menuWidth, menuHeight);
        pageMenu.setDisableWhenTransparent(true);
        pageMenu.setGap(0f);
        pageMenu.setCellSize(menuWidth, cellHeight);
        pageMenu.setAdapter(pageAdapter);
        pageMenu.setSortIndex(15);
        addControl(pageMenu);

        // Both arrows share this listener. onArrowClicked pages back for uid 0 and forward for uid
        // 1, matching the 0 and 1 passed when each arrow is built.
        final OnControlClick arrowClickListener = new OnControlClick() {
            @Override
            public void click(final Control control) {
                onArrowClicked(control);
            }
        };

        leftArrow = ControlsBuilder.createButton(0f, arrowY,
                -.4f, 0f, .5f, arrowSize, arrowSize,
                resourcesManager.findSprite("arrow_left_normal"),
                resourcesManager.findSprite("arrow_left_pressed"),
                0, arrowClickListener);
        // Arrows start hidden; updateArrowVisibility fades them in by setting a target alpha.
        leftArrow.setAlpha(0);
        leftArrow.setSortIndex(24);
        addControl(leftArrow);

        rightArrow = ControlsBuilder.createButton(width, arrowY,
                -.4f, 1f, .5f, arrowSize, arrowSize,
                resourcesManager.findSprite("arrow_right_normal"),
                resourcesManager.findSprite("arrow_right_pressed"),
                1, arrowClickListener);
        rightArrow.setAlpha(0);
        rightArrow.setSortIndex(24);
        addControl(rightArrow);

        // With no results yet, both arrows stay hidden and the dots match the menu's current page
        // count.
        updateArrowVisibility();
        updateDots();
        updateStatusText();
    }

    @Override
    public void onUpdate(final long currentTime) {
        super.onUpdate(currentTime);

        if (needsRefresh) {
            needsRefresh = false;
            updateArrowVisibility();
            updateDots();
        }

    }

    /**
     * Needs both a listener and a profile; otherwise it logs and leaves all state unchanged.
     * Clearing friendsLoaded makes the merged list wait for the new reply.
     */
    public void requestFacebookFriends() {
        HLog.warn(logTag, "requestFacebookFriends");
        if(socialRequestListener == null) {
            HLog.error(logTag, "socialRequestListener is null!");
            return;
        }
        if(profile == null){
            HLog.error(logTag, "profile is null!");
            return;
        }
        friendsLoaded = false;
        friendsRequestId = SocialConstants.requestCounter.incrementAndGet();
        socialRequestListener.onFriendsRequested(friendsRequestId, profile.getUid());
    }

    /**
     * Same as requestFacebookFriends, for the followed list and its own flag and id.
     */
    public void requestFollowedUsers() {
        HLog.warn(logTag, "requestFollowedUsers");
        if(socialRequestListener == null) {
            HLog.error(logTag, "socialRequestListener is null!");
            return;
        }
        if(profile == null){
            HLog.error(logTag, "profile is null!");
            return;
        }
        followedLoaded = false;
        followedRequestId = SocialConstants.requestCounter.incrementAndGet();
        socialRequestListener.onFollowedRequested(followedRequestId, profile.getUid());
    }

    /**
     * A missing friend list is only logged and the search still proceeds. Every call takes a new
     * id, so replies to earlier searches are dropped. An empty query is answered at once on this
     * thread; any other query goes to the listener.
     */
    public void requestUserSearch(String query) {
        HLog.warn(logTag, "requestUserSearch");
        if(!followedLoaded || !friendsLoaded){
            HLog.error(logTag, "haven't received friend lists yet!");
        }

        if(socialRequestListener == null) {
            HLog.error(logTag, "socialRequestListener is null!");
            return;
        }
        if(profile == null){
            HLog.error(logTag, "profile is null!");
            return;
        }
        searchRequestId = SocialConstants.requestCounter.incrementAndGet();

        if(TextUtils.isEmpty(query)){
            // an empty query lists friends followed by followed users that are not friends
            Bundle data = new Bundle();
            data.putInt("requestId", searchRequestId);
            // Friends come first, in order, then followed users whose uid is not a friend's. For
            // example, friends A, B and followed B, C give A, B, C. Repeats within followedUsers
            // are kept.
            ArrayList<ProfileItem> results = new ArrayList<>();
            results.addAll(friends);

            HashSet<String> uids = new HashSet<>();
            for(ProfileItem item: friends){
                uids.add(item.getUid());
            }
            for(ProfileItem item: followedUsers){
                if(!uids.contains(item.getUid())){
                    results.add(item);
                }
            }
            // The id was just stored in searchRequestId, so onSocialResult takes its search branch
            // with state 1.
            onSocialResult(data, results, 1);
        } else {
            socialRequestListener.onSearchRequested(searchRequestId, query);
        }
    }

    private String getLoadingText() {
        final ResourcesManager resourcesManager = getResourcesManager();
        return resourcesManager.getString(R.string.loading);
    }

    private String getEmptyText() {
        final ResourcesManager resourcesManager = getResourcesManager();
        return resourcesManager.getString(R.string.search_empty);
    }

    private String getErrorText() {
        final ResourcesManager resourcesManager = getResourcesManager();
        return resourcesManager.getString(R.string.search_error);
    }

    public void setSocialRequestListener(OnSocialRequestListener socialRequestListener) {
        this.socialRequestListener = socialRequestListener;
    }

    public void setArrowSize(final float arrowSize) {
        this.arrowSize = arrowSize;
    }

    /**
     * Example going back: firstIndex 6 with 3 per page gives 3, and firstIndex 2 gives max(0, -1)
     * = 0. lastPageTime is updated even when already at an edge, so edge clicks also start the 500
     * ms window.
     */
    private void onArrowClicked(final Control control) {
        switch ((int)control.getUid()) {
            case 0: {
                // The zero check lets the very first click through.
                if (lastPageTime != 0 && lastPageTime + 500 >= System.currentTimeMillis())
                    break;

                final int firstIndex = pageMenu.getFirstItemIndex();

                if (firstIndex > 0) {
                    pageMenu.setFirstItemIndex(Math.max(0,
                            firstIndex - pageMenu.getItemsPerPage()));

                    updateArrowVisibility();
                    updateDots();
                }

                lastPageTime = System.currentTimeMillis();

                break;
            }
            case 1: {
                if (lastPageTime != 0 && lastPageTime + 500 >= System.currentTimeMillis())
                    break;

                final int firstIndex = pageMenu.getFirstItemIndex();

                // Advances a full page while another page follows. With 7 items and 3 per page
                // this gives 0, 3, 6.
                if (firstIndex + pageMenu.getItemsPerPage() < pageAdapter.getItemCount()) {
                    pageMenu.setFirstItemIndex(firstIndex + pageMenu.getItemsPerPage());

                    updateArrowVisibility();
                    updateDots();
                }

                lastPageTime = System.currentTimeMillis();

                break;
            }
        }
    }

    /**
     * Rebuilds the dot sprites only when the page count changes, then centres them and marks the
     * current page. Example: width 10, 3 pages, spacing 1 gives x = 5 - 2 * 1 / 2 = 4, so dots sit
     * at 4, 5 and 6. With 0 pages, max keeps x at the centre and no dot is placed.
     */
    public void updateDots() {

        final ResourcesManager resourcesManager = getResourcesManager();
        final int pageCount = pageMenu.getPageCount();
        final int selectedPage = pageMenu.getCurrentPage();

        if (pageCount != dots.size()) {
            for (final Control control : dots)
                removeControl(control);

            dots.clear();

            for (int i = 0; i < pageCount; i++) {
                final SpriteControl dot = new SpriteControl();
                dot.setSize(dotSize, dotSize);
                dot.setPivot(.5f, .5f);
                addControl(dot);

                dots.add(dot);
            }
        }

        float x = getWidth() * .5f - Math.max(0, (pageCount - 1)) * dotSpacing / 2;

        for (int i = 0; i < pageCount; i++) {
            final SpriteControl dot = dots.get(i);
            dot.setPosition(x, dotY, 0f);
            dot.setSprite(resourcesManager.findSprite(i == selectedPage
                    ? "dot_active" : "dot_inactive"));
            x += dotSpacing;
        }
    }

    /**
     * The left arrow shows past the first item, and the right arrow hides once the current page
     * reaches the end. For example, 7 items with 3 per page at firstIndex 6 gives 9 >= 7, so the
     * right arrow hides.
     */
    private void updateArrowVisibility() {
        leftArrow.setTargetAlpha(pageMenu.getFirstItemIndex() > 0 ? 1f : 0f);
        rightArrow.setTargetAlpha(pageMenu.getFirstItemIndex() + pageMenu.getItemsPerPage() >=
                pageAdapter.getItemCount() ? 0f : 1f);
    }

    /**
     * Adapter over searchResults with one column and rowCount rows. Items slide and fade in and
     * out, and each row's avatar loads through Picasso.
     */
    private AbstractPageMenuAdapter<ProfileItemHolder> createPageAdapter() {
        final ResourcesManager resourcesManager = getResourcesManager();
        return new AbstractPageMenuAdapter<ProfileItemHolder>() {
            @Override
            public void recycleItem(final ProfileItemHolder item) {
            }

            @Override
            public void bindItem(final ProfileItemHolder item, final int position, final int index) {
                final ProfileItem profileItem = searchResults.get(position);

                ((TextView) item.content.findViewById(R.id.title)).setText(profileItem.getUsername());
                // Tapping the row's content reports a profile click; the holder's own listener
                // below reports an add-friend click.
                item.content.setOnClickListener(new OnControlClick(){
                    @Override
                    public void click(Control control) {
                        if(profileItemClickListener != null){
                            profileItemClickListener.onProfileClicked(profileItem);
                        }
                    }
                });

                loadAvatar((CircleImageView)item.content.findViewById(R.id.icon), item.content, profileItem.getAvatarUrl());

                item.content.requestInflate();
                item.content.setVisible(true);

                boolean isFriend = false;
                if(friends != null){
                    for(ProfileItem p: friends){
                        if(TextUtils.equals(p.getUid(), profileItem.getUid())){
                            isFriend = true;
                            break;
                        }
                    }
                }

                boolean isFollowedUser = false;
                if(followedUsers != null){
                    for(ProfileItem p: followedUsers){
                        if(TextUtils.equals(p.getUid(), profileItem.getUid())){
                            isFollowedUser = true;
                            break;
                        }
                    }
                }

                item.setOnClickListener(new OnControlClick(){
                    @Override
                    public void click(Control control) {
                        if(profileItemClickListener != null){
                            profileItemClickListener.onAddFriendClicked(profileItem);
                        }

                    }
                });
                item.setButtonVisible(!isFriend && !isFollowedUser);
                // Draws the separator under rows other than the page's last row and the list's
                // last item. With three rows, slots 0 and 1 get one and slot 2 does not.
                item.setOverlayVisible(index / getColumnCount() < (getRowCount()-1) &&
                        position < getItemCount() - 1);

                item.setVisible(true);
            }

            @Override
            public void destroyItem(final ProfileItemHolder item) {
                ((TextView) item.content.findViewById(R.id.title)).setText("");
                ((ImageView) item.content.findViewById(R.id.icon)).setImageBitmap(placeholderBitmap);
                item.content.requestInflate();
                item.setVisible(false);
            }

            @Override
            public int getItemCount() {
                return searchResults == null ? 0 : searchResults.size();
            }

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public int getRowCount() {
                return rowCount;
            }

            @Override
            public ProfileItemHolder createItem(final float width, final float height) {
                final ProfileItemHolder item = new ProfileItemHolder(inflater, getResourcesManager());
                item.setButtonSize(itemScale);
                item.setNormalSprite(resourcesManager.findSprite("add_friend_normal"));
                item.setPressedSprite(resourcesManager.findSprite("add_friend_pressed"));
                item.setVisible(false);
                ControlsBuilder.applyLayout(item, 0, 0, 0, .5f, .5f, width, height);

                return item;
            }

            @Override
            public void layoutItemIn(final ProfileItemHolder item, final int index, final float x, final float y) {
                final int columns = getColumnCount();
                final int i = index / columns;
                final int j = index % columns;

                final float dx = 3f;

                final float startX = x + dx;

                item.setAlpha(0f);
                item.setPosition(startX, y, 0f);

                if (getSceneManager().animate(new Animation() {

                    @Override
                    public void onStart(final Entity target) {
                        target.setX(startX);
                    }

                    @Override
                    public void onUpdate(Entity target, float factor) {
                        target.setAlpha(Utilities.interpolateFloat(factor, 0, 1, 0, 1));
                        target.setX(Utilities.interpolateFloat(factor, 0, 1, startX, x));
                    }

                    @Override
                    public void onFinish(final Entity target) {
                    }

                    @Override
                    public void onCancel(final Entity target) {
                    }

                    @Override
                    public int getRepeatCount() {
                        return 1;
                    }

                    @Override
                    public long getDelay() {
                        return 50 * 5 + 50 * i + 25 * j;
                    }

                    @Override
                    public long getDuration() {
                        return 200;
                    }

                }, item, "appitem_" + index + "_" + item.hashCode(), null) == null) {
                    item.setAlpha(1f);
                    item.setX(x);
                }
            }

            // Icon updates are wrapped in try blocks, so a failure there is dropped and the row
            // keeps its previous image.
            private void loadAvatar(final ImageView icon, final ViewControl control,final String avatarUrl) {
                final Target callback = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        pendingTargets.remove(this);

                        try {
                            if (bitmap != null)
                                icon.setImageBitmap(bitmap);
                            else
                                icon.setImageResource(R.drawable.preview_icon);

                            control.requestInflate();
                            control.setVisible(true);
                        } catch (final Exception exception) {
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        pendingTargets.remove(this);

                        try {
                            icon.setImageDrawable(drawable);

                            control.requestInflate();
                            control.setVisible(true);
                        } catch (final Exception exception) {
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {
                        try {
                            icon.setImageDrawable(drawable);

                            control.requestInflate();
                            control.setVisible(true);
                        } catch (final Exception exception) {
                        }
                    }
                };

                // A URL that is blank after trimming counts as missing.
                final boolean hasUrl = avatarUrl != null && avatarUrl.trim().length() > 0;
                // Picasso's into must be called on the main thread, so the load is posted through
                // mainHandler.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A new load into this icon cancels the one it replaces.
                        final Object previous = icon.getTag();
                        if (previous instanceof Target) {
                            picasso.cancelRequest((Target) previous);
                            pendingTargets.remove(previous);
                        }
                        icon.setTag(callback);
                        if (hasUrl)
                            pendingTargets.add(callback);
                        picasso.load(hasUrl ? avatarUrl : null)
                                .placeholder(R.drawable.preview_icon)
                                .error(R.drawable.preview_icon)
                                .resize(imageWidth, imageHeight)
                                .centerCrop()
                                .onlyScaleDown()
                                .config(Bitmap.Config.RGB_565)
                                .into(callback);
                    }
                });
            }

            @Override
            public void layoutItemOut(final ProfileItemHolder item, final int index, final float x, final float y) {
                final int columns = getColumnCount();
                final int i = index / columns;
                final int j = index % columns;

                final float dx = -3f;

                final float endX = x + dx;

                if (getSceneManager().animate(new Animation() {

                    @Override
                    public void onStart(final Entity target) {
                        target.setX(x);
                        target.setAlpha(1);
                    }

                    @Override
                    public void onUpdate(Entity target, float factor) {
                        target.setAlpha(Utilities.interpolateFloat(factor, 0, 1, 1, 0));
                        target.setX(Utilities.interpolateFloat(factor, 0, 1, x, endX));

                    }

                    @Override
                    public void onFinish(final Entity target) {
                        destroyItem((ProfileItemHolder) target);
                    }

                    @Override
                    public void onCancel(final Entity target) {
                    }

                    @Override
                    public int getRepeatCount() {
                        return 1;
                    }

                    @Override
                    public long getDelay() {
                        return 50 * i + 25 * j;
                    }

                    @Override
                    public long getDuration() {
                        return 200;
                    }

                }, item, "appitem_" + index + "_" + item.hashCode(), null) == null) {
                    item.setAlpha(0f);
                    item.setX(endX);
                    destroyItem(item);
                }

            }
        };
    }

    /**
     * Only stores the query. It takes effect when both friend lists arrive: an empty value then
     * rebuilds the merged list, and any other value skips it.
     */
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /**
     * One list row: an inflated Android layout wrapped in a ViewControl, an add-friend button and
     * a thin separator along the bottom edge.
     */
    static class ProfileItemHolder extends FrameLayout {
        ViewControl content = null;

        private final LayoutInflater inflater;
        private int layoutRes = R.layout.profile_item;
        private RectangleControl overlay = null;
        private ButtonControl addButton;
        private float buttonSize = 1.2f;
        private Sprite normalSprite;
        private Sprite pressedSprite;


        public ProfileItemHolder(final LayoutInflater inflater, final ResourcesManager resourcesManager) {
            super(resourcesManager);
            this.inflater = inflater;
        }

        @Override
        public void init() {
            super.init();

            setAlpha(1f);

            final float width = getWidth();
            final float height = getHeight();

            content = new ViewControl(getResourcesManager());
            content.setFixedSize(width, height);
            content.setAlpha(1f);
            content.setDisableWhenTransparent(true);
            content.setSortIndex(20);
            content.setView(inflater.inflate(layoutRes, null));
            addControl(content);

            final float x = 0.6f * width - buttonSize * .65f;
            final float y = 0.9f * height - buttonSize / 2f;
            final float z = -.2f;
            addButton = ControlsBuilder.createButton(x, y, z, 0,.5f, buttonSize, buttonSize, normalSprite, pressedSprite, 0, null);
            addButton.setDisableWhenTransparent(true);
            addButton.setSortIndex(25);
            // Hidden until bindItem decides whether the user can be added.
            setButtonVisible(false);
            addControl(addButton);

            // A rectangle .05 high placed at the row's bottom edge, used as the separator.
            overlay = ControlsBuilder.createRectangle(0, height, -.02f, 0f, 1, width, .05f, 0xA0000000, false);
            addControl(overlay);
        }

        /**
         * Both setters below need init to have created their control.
         */
        public void setOverlayVisible(final boolean visible) {
            overlay.setVisible(visible);
        }

        public void setButtonVisible(final boolean visible) {
            addButton.setVisible(visible);
        }

        public void setButtonSize(final float buttonSize) {
            this.buttonSize = buttonSize;
        }

        public void setNormalSprite(final Sprite sprite) {
            this.normalSprite = sprite;
        }

        public void setPressedSprite(final Sprite sprite) {
            this.pressedSprite = sprite;
        }
    }
    /**
     * Callbacks for taps on a row's content and on its add-friend button.
     */
    public interface OnProfileItemClickedListener {
        void onProfileClicked(final ProfileItem profile);
        void onAddFriendClicked(final ProfileItem profile);
    }
}
