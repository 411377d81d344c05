/*
 * Pages through the comments of one resource, shown as rows in a page menu with arrow buttons and
 * page-indicator dots. activate subscribes to the event bus and posts a comments request tagged
 * with a fresh id; onEvent accepts only the matching response, stores the list, returns to the
 * first page and flags a refresh that onUpdate applies to the arrows and dots on the next frame. A
 * text box shows loading, empty or error text from requestState and hides once comments exist. The
 * inner adapter builds, binds, animates and recycles row holders from the shared items list.
 * messageBox and pageMenu are created in init, so init must run before activate or any event
 * arrives.
 */
package in.bravebex.youtube.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.bravebex.video.components.ImageLoaderByViewId;

import de.greenrobot.event.EventBus;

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
import in.bravebex.common.controls20.ButtonControl;
import in.bravebex.common.framework.ControlsBuilder;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.HLog;
import in.bravebex.social.data.SocialConstants;
import in.bravebex.social.events.SocialCommentsEvent;
import in.bravebex.social.events.SocialRequestEvent;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.model.ResourceItem;
import in.bravebex.video.R;

import java.util.ArrayList;
import java.util.Locale;

public class CommentsListFragment extends FrameLayout {

    private static final String tag = CommentsListFragment.class.getSimpleName();

    private String resourceId;
    private AbstractPageMenuControl.AbstractPageMenuAdapter<ResourceItemHolder> adapter;
    /**
     * Defaults to the global bus; setEventBus must be called before activate so that registering
     * and posting use the same bus.
     */
    private EventBus eventBus = EventBus.getDefault();

    /**
     * Width and height of each arrow button; init shrinks the menu width by two of these so the
     * arrows sit beside it.
     */
    private float arrowSize = 1.5f;

    /**
     * Vertical centre shared by the message box and both arrows; 0 means init computes it from the
     * menu.
     */
    protected float rowY = 0;
    protected float dotY = 0;
    protected float dotSize = .5f;
    protected float dotSpacing = 1;

    protected ArrayList<ResourceItem> items = null;
    // request status: -1 before any request, 0 loading, 1 loaded, 2 error
    protected int requestState = -1;
    /**
     * Id of the latest posted request; onEvent ignores responses carrying any other id.
     */
    protected int requestId = -1;
    protected TextboxControl messageBox = null;

    /**
     * One sprite per page, rebuilt only when the page count changes.
     */
    private ArrayList<SpriteControl> dots = new ArrayList<>();

    private AbstractPageMenuControl<ResourceItemHolder> pageMenu = null;
    private ButtonControl leftButton = null;
    private ButtonControl rightButton = null;

    /**
     * Set by onEvent and consumed by onUpdate, so the arrows and dots are refreshed from the frame
     * loop.
     */
    private boolean needsRefresh = false;
    /**
     * Shared by both arrows, so a click on either one blocks the other for 500 ms.
     */
    private long lastClickTime = 0;

    /**
     * The layout, rows per page and scale are read in init and createItem, so their setters only
     * take effect when called before init.
     */
    int itemLayoutId = R.layout.youtube_single_message;
    int itemsPerPage = 5;
    float itemScale = 1;

    ImageLoaderByViewId imageLoader;
    final LayoutInflater inflater;

    public CommentsListFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

        imageLoader = new ImageLoaderByViewId(resourcesManager, R.id.image);
        inflater = LayoutInflater.from(resourcesManager.getContext());
    }

    @Override
    public void init() {
        super.init();

        // The adapter is created first because its row count divides the menu height into cells.
        adapter = createAdapter();

        float width = getWidth();
        float height = getHeight();
        float centerX = width / 2;

        // With dotSize .5, height 10, width 20, arrowSize 1.5 and 5 rows: menuY is .9, menuHeight
        // 9.1, menuWidth 17, cellHeight 1.82, and the default rowY is 4.55 + .9 = 5.45.
        float menuY = dotSize + .4f;
        float menuHeight = height - menuY;
        float menuWidth = width - arrowSize * 2;
        float cellHeight = menuHeight / adapter.getRowCount();

        // sets rowY centered in the center of the list
        if (rowY == 0)
            rowY = menuHeight / 2 + menuY;

        messageBox = ControlsBuilder.createTextbox(centerX, rowY, -.5f, .5f, .5f, width, 1, Color.WHITE, 0, "");
        messageBox.setCentered();
        addControl(messageBox);

        // Dots are centred in the strip that menuY leaves free at the edge of the layout.
        dotY = dotSize / 2;

        pageMenu = new AbstractPageMenuControl<>(getResourcesManager());
        ControlsBuilder.applyLayout(pageMenu, centerX, menuY, 0, .5f, 0, menuWidth, menuHeight);
        pageMenu.setDisableWhenTransparent(true);
        pageMenu.setGap(0);
        pageMenu.setCellSize(menuWidth, cellHeight);
        pageMenu.setAdapter(adapter);
        pageMenu.setSortIndex(15);
        addControl(pageMenu);

        final ResourcesManager resources = getResourcesManager();

        // One listener serves both arrows; onArrowClick tells them apart by the uid passed to
        // createButton.
        OnControlClick arrowClickListener = new OnControlClick() {
            @Override
            public void click(Control control) {
                onArrowClick(control);
            }
        };

        // button uid: 0 = left arrow, 1 = right arrow
        leftButton = ControlsBuilder.createButton(0, rowY, -.2f, 0, .5f, arrowSize, arrowSize,
                resources.findSprite("arrow_left_normal"),
                resources.findSprite("arrow_left_pressed"),
                0,
                arrowClickListener);
        // Both arrows start transparent; updateArrows fades them in through setTargetAlpha only
        // when paging is possible.
        leftButton.setAlpha(0);
        leftButton.setSortIndex(24);

        addControl(leftButton);

        rightButton = ControlsBuilder.createButton(width, rowY, -.2f, 1, .5f, arrowSize, arrowSize,
                resources.findSprite("arrow_right_normal"),
                resources.findSprite("arrow_right_pressed"),
                1,
                arrowClickListener);
        rightButton.setAlpha(0);
        rightButton.setSortIndex(24);

        addControl(rightButton);

        // Run once so the arrows, dots and message match the state before any response has
        // arrived.
        updateArrows();
        updateDots();
        updateMessage();
    }

    private String getLoadingText() {
        final ResourcesManager resources = getResourcesManager();

        return resources.getString(R.string.loading);
    }

    private String getEmptyText() {
        final ResourcesManager resources = getResourcesManager();

        return resources.getString(R.string.comments_empty);
    }

    private String getErrorText() {
        final ResourcesManager resources = getResourcesManager();

        return resources.getString(R.string.comments_error);
    }

    public void activate() {
        try {
            // The isRegistered check makes repeated activate calls harmless. Registering happens
            // before requestComments, so the new response cannot be missed. A sticky event
            // delivered at registration is still checked against the previous requestId.
            if (!eventBus.isRegistered(this))
                eventBus.registerSticky(this);
        } catch(Exception e) {
            e.printStackTrace();
        }

        requestComments();
        updateMessage();
    }

    public void deactivate() {
        try {
            if (eventBus.isRegistered(this))
                eventBus.unregister(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdate(long frameTimeMillis) {
        super.onUpdate(frameTimeMillis);

        // The flag is cleared before the updates run, so a new response during them schedules one
        // more refresh.
        if (needsRefresh) {
            needsRefresh = false;

            updateArrows();
            updateDots();
        }
    }

    /**
     * A response counts only if its requestId matches the latest request and a resource is set.
     * Every status is stored, but only status 1 replaces items, so an error leaves the earlier
     * list in place.
     */
    public void onEvent(SocialCommentsEvent event) {
        Bundle params = event.getPayload();
        int reqId = params.getInt("requestId", -1);
        if (requestId == reqId && !TextUtils.isEmpty(resourceId)) {
            requestState = event.getStatus();

            if (requestState == 1) {
                items = event.getComments();
                HLog.debug("comments: " + items.size() + "  " + items);
                pageMenu.invalidatePage();
                // A new list always starts on its first page, so an old page offset is never kept
                // past the end of a shorter list.
                if (pageMenu.getFirstItemIndex() != 0)
                    pageMenu.setFirstItemIndex(0);
                needsRefresh = true;
            }

            updateMessage();
        }
    }

    public void requestComments() {
        if (!TextUtils.isEmpty(resourceId)) {
            Bundle params = new Bundle();

            // incrementAndGet on the shared counter gives each request a new id, so a late reply
            // to an earlier request fails the id check in onEvent.
            requestId = SocialConstants.requestCounter.incrementAndGet();
            params.putInt("requestId", requestId);
            // Up to 500 comments are requested in one response, so all paging happens locally in
            // the page menu.
            params.putInt("per_page", 500);
            params.putString("resourceid", resourceId);
            params.putString("sort", "-created");

            eventBus.post(new SocialRequestEvent(11, 0, params));
        }
    }

    private void updateMessage() {
        // State -1 leaves the text as it is, which is empty after init. State 1 sets the
        // empty-list text, which only stays visible when no comments came back.
        switch(requestState) {
            case 0: {
                messageBox.setText(getLoadingText());
                break;
            }
            case 1: {
                messageBox.setText(getEmptyText());
                break;
            }
            case 2: {
                messageBox.setText(getErrorText());
                break;
            }
        }

        // Status 1 with 3 comments hides the box; status 1 with none shows the empty text; status
        // 2 shows the error text even if an earlier list is still shown.
        boolean hidden = requestState == 1 && items != null && !items.isEmpty();
        messageBox.setAlpha(hidden ? 0 : 1);
    }

    private void updateDots() {
        final ResourcesManager resources = getResourcesManager();
        int count = pageMenu.getPageCount();
        int current = pageMenu.getCurrentPage();

        // Old dots are removed from the layout before the list is cleared, so none stay drawn
        // after a rebuild.
        if (count != dots.size()) {
            for (Control control : dots) {
                removeControl(control);
            }

            dots.clear();

            for (int i = 0; i < count; i++) {
                SpriteControl dot = new SpriteControl();

                dot.setSize(dotSize, dotSize);
                dot.setPivot(.5f, .5f);

                addControl(dot);
                dots.add(dot);
            }
        }

        // With width 20, 3 pages and spacing 1 the first dot is at 10 - 1 = 9, giving 9, 10 and
        // 11. With 0 pages, max keeps the start at the centre and the loop draws nothing.
        float dotX = getWidth() * .5f - Math.max(0, count - 1) * dotSpacing / 2;
        for (int i = 0; i < count; i++) {
            SpriteControl dot = dots.get(i);

            dot.setPosition(dotX, dotY, 0);

            Sprite sprite = resources.findSprite(i == current ? "dot_active" : "dot_inactive");
            dot.setSprite(sprite);

            dotX += dotSpacing;
        }
    }

    private void updateArrows() {
        // Left shows whenever the page does not start at item 0. Right hides once the page reaches
        // the last item: 12 items, 5 per page, first index 10 gives 15 >= 12, so it hides.
        leftButton.setTargetAlpha(pageMenu.getFirstItemIndex() > 0 ? 1f : 0);
        rightButton.setTargetAlpha(pageMenu.getFirstItemIndex() + pageMenu.getItemsPerPage() >= adapter.getItemCount() ? 0 : 1f);
    }

    private void onArrowClick(Control control) {
        switch((int)control.getUid()) {
            case 0: {
                // A click is taken only when the last accepted click was over 500 ms ago. The time
                // is stamped even when the page cannot move, so a click at the first page still
                // restarts the wait. max clamps a partial step back, so first index 3 with 5 per
                // page goes to 0.
                if (lastClickTime == 0 || lastClickTime + 500 < System.currentTimeMillis()) {
                    int idx = pageMenu.getFirstItemIndex();

                    if (idx > 0) {
                        pageMenu.setFirstItemIndex(Math.max(0, idx - pageMenu.getItemsPerPage()));
                        updateArrows();
                        updateDots();
                    }

                    lastClickTime = System.currentTimeMillis();
                }

                break;
            }
            case 1: {
                if (lastClickTime == 0 || lastClickTime + 500 < System.currentTimeMillis()) {
                    int idx = pageMenu.getFirstItemIndex();

                    // Moves forward only when items remain past the current page, mirroring the
                    // right arrow's visibility rule in updateArrows.
                    if (idx + pageMenu.getItemsPerPage() < adapter.getItemCount()) {
                        pageMenu.setFirstItemIndex(idx + pageMenu.getItemsPerPage());
                        updateArrows();
                        updateDots();
                    }

                    lastClickTime = System.currentTimeMillis();
                }

                break;
            }
        }
    }

    private AbstractPageMenuControl.AbstractPageMenuAdapter<ResourceItemHolder> createAdapter() {
        return new AbstractPageMenuControl.AbstractPageMenuAdapter<ResourceItemHolder>() {
            ResourcesManager resources = getResourcesManager();

            @Override
            public int getItemCount() {
                // items stays null until the first successful response, so the menu shows no rows
                // before then.
                return items == null ? 0 : items.size();
            }

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public int getRowCount() {
                // With one column, each page holds exactly itemsPerPage comments.
                return itemsPerPage;
            }

            @Override
            public ResourceItemHolder createItem(float itemWidth, float itemHeight) {
                ResourceItemHolder holder = new ResourceItemHolder(inflater, getResourcesManager());

                holder.setLayoutId(itemLayoutId);
                holder.setItemSize(itemScale);
                // Holders stay hidden until bindItem fills them, so empty slots never show a blank
                // row.
                holder.setVisible(false);

                ControlsBuilder.applyLayout(holder, 0, 0, 0, .5f, .5f, itemWidth, itemHeight);

                return holder;
            }

            @Override
            public void destroyItem(ResourceItemHolder holder) {

            }

            @Override
            public void bindItem(ResourceItemHolder holder, int index, int slot) {
                // The comment text and emoji sit in a nested "payload" bundle. If that bundle, the
                // creator name or the creator uid is missing, the holder stays hidden and its slot
                // is blank.
                final ResourceItem item = items.get(index);
                final Bundle payload = item.getPayload();

                if (payload != null) {
                    final Bundle data = payload.getBundle("payload");
                    final String fullName = item.getCreator();
                    final String avatarUid = item.getCreatorUid();

                    if (data != null && fullName != null && avatarUid != null) {
                        String emoji = data.getString("emoji", null);
                        Sprite sprite = null;

                        // The emoji sprite is looked up as "<emoji>_active". With no match the
                        // sprite is null and the badge is hidden at once; a match fades in.
                        if (!TextUtils.isEmpty(emoji))
                            sprite = resources.findSprite(String.format(Locale.ENGLISH, "%s_active", emoji));

                        holder.emojiSprite.setSprite(sprite);

                        if (sprite == null) {
                            holder.emojiSprite.setAlpha(0);
                        } else {
                            holder.emojiSprite.setTargetAlpha(1);
                        }

                        ((TextView) holder.contentView.findViewById(R.id.fullName)).setText(fullName);
                        ((TextView) holder.contentView.findViewById(R.id.message)).setText(data.getString("message", ""));
                        ((TextView) holder.contentView.findViewById(R.id.duration)).setText(Utilities.formatTimestamp(item.getCreated()));

                        ProfileItem profileItem = new ProfileItem();
                        profileItem.setUid(avatarUid);
                        // The avatar URL comes from a ProfileItem built only from the creator uid.
                        imageLoader.load(holder.contentView, profileItem.getAvatarUrl());

                        holder.contentView.requestInflate();

                        // No divider under the last row of a page or under the last comment. With
                        // 5 rows, slot 4 gives 4 < 4, false; index 2 of 3 comments gives 2 < 2,
                        // false.
                        boolean hasDivider = slot / getColumnCount() < getRowCount() - 1 && index < getItemCount() - 1;
                        holder.setDividerVisible(hasDivider);

                        holder.setVisible(true);
                    }
                }
            }

            @Override
            public void recycleItem(ResourceItemHolder holder) {
                ((TextView) holder.contentView.findViewById(R.id.fullName)).setText("");
                ((TextView) holder.contentView.findViewById(R.id.message)).setText("");
                ((TextView) holder.contentView.findViewById(R.id.duration)).setText("");
                holder.contentView.requestInflate();

                holder.emojiSprite.setSprite(null);

                holder.setVisible(false);
            }

            @Override
            public void layoutItemIn(final ResourceItemHolder holder, final int index, final float x, final float y) {
                final int cols = getColumnCount();
                final int row = index / cols;
                final int col = index % cols;
                final float kx = 3.0f;
                final float fromX = x + kx;

                // Incoming rows start transparent, 3 units right of their slot, and slide left
                // while fading in.
                holder.setAlpha(0);
                holder.setPosition(fromX, y, 0);

                Animation animation = getSceneManager().animate(new Animation() {
                    @Override
                    public int getRepeatCount() {
                        return 1;
                    }

                    @Override
                    public long getDuration() {
                        return 200;
                    }

                    @Override
                    public long getDelay() {
                        // Each incoming row waits a 250 ms base plus 50 ms per row, so row 2
                        // starts at 350 ms, and lower rows follow in sequence.
                        return 250 + row * 50 + col * 25;
                    }

                    @Override
                    public void onStart(Entity entity) {
                        entity.setX(fromX);
                    }

                    @Override
                    public void onUpdate(Entity entity, float v) {
                        entity.setAlpha(Utilities.interpolateFloat(v, 0, 1, 0, 1));
                        entity.setX(Utilities.interpolateFloat(v, 0, 1, fromX, x));
                    }

                    @Override
                    public void onFinish(Entity entity) {

                    }

                    @Override
                    public void onCancel(Entity entity) {

                    }
                }, holder, "appitem_" + index + "_" + holder.hashCode(), null);

                // When animate returns null, the row is placed directly in its final, fully
                // visible state.
                if (animation == null) {
                    holder.setAlpha(1);
                    holder.setX(x);
                }
            }

            @Override
            public void layoutItemOut(final ResourceItemHolder holder, final int index, final float x, final float y) {
                final int cols = getColumnCount();
                final int row = index / cols;
                final int col = index % cols;
                // Outgoing rows slide 3 units left while fading out. Their delay has no 250 ms
                // base, so they start leaving before incoming rows begin.
                final float kx = -3.0f;
                final float toX = x + kx;

                Animation animation = getSceneManager().animate(new Animation() {
                    @Override
                    public int getRepeatCount() {
                        return 1;
                    }

                    @Override
                    public long getDuration() {
                        return 200;
                    }

                    @Override
                    public long getDelay() {
                        return row * 50 + col * 25;
                    }

                    @Override
                    public void onStart(Entity entity) {
                        entity.setX(x);
                        entity.setAlpha(1);
                    }

                    @Override
                    public void onUpdate(Entity entity, float v) {
                        entity.setAlpha(Utilities.interpolateFloat(v, 0, 1, 1, 0));
                        entity.setX(Utilities.interpolateFloat(v, 0, 1, x, toX));
                    }

                    @Override
                    public void onFinish(Entity entity) {
                        // Clears the row only after it has faded out, so its text does not vanish
                        // while it is still visible.
                        recycleItem((ResourceItemHolder) entity);
                    }

                    @Override
                    public void onCancel(Entity entity) {

                    }
                }, holder, "appitem_" + index + "_" + holder.hashCode(), null);

                // Without an animation, the row jumps to its end state and is cleared at once.
                if (animation == null) {
                    holder.setAlpha(0);
                    holder.setX(toX);

                    recycleItem(holder);
                }
            }
        };
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setRowY(float y) {
        rowY = y;
    }

    public void setItemLayoutId(int itemLayoutId) {
        this.itemLayoutId = itemLayoutId;
    }

    public void setItemScale(float itemScale) {
        this.itemScale = itemScale;
    }

    public void setArrowSize(float arrowSize) {
        this.arrowSize = arrowSize;
    }

    public void setItemsPerPage(int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }

    /**
     * One comment row: an inflated Android layout wrapped in a ViewControl, an emoji badge drawn
     * above it and a divider along its bottom edge. The fields are set in init, which relies on
     * the layout id, item size and dimensions set before it runs.
     */
    static class ResourceItemHolder extends FrameLayout {
        private int layoutId;
        private float itemSize = 1;

        ViewControl contentView = null;
        SpriteControl emojiSprite = null;
        private RectangleControl divider = null;
        private final LayoutInflater inflater;

        public ResourceItemHolder(LayoutInflater inflater, ResourcesManager resourcesManager) {
            super(resourcesManager);

            this.inflater = inflater;
        }

        public void setItemSize(float itemSize) {
            this.itemSize = itemSize;
        }

        public void setLayoutId(int layoutId) {
            this.layoutId = layoutId;
        }

        @Override
        public void init() {
            super.init();

            setAlpha(1);

            float width = getWidth();
            float height = getHeight();

            contentView = new ViewControl(getResourcesManager());
            contentView.setFixedSize(width, height);
            contentView.setAlpha(1);
            contentView.setDisableWhenTransparent(true);
            contentView.setView(inflater.inflate(layoutId, null));

            addControl(contentView);

            emojiSprite = new SpriteControl();
            emojiSprite.setDisableWhenTransparent(true);

            // With height 2 and itemSize 1, the badge centre sits at x 1.5, y 1.35, sized 1 by 1.
            ControlsBuilder.applyLayout(emojiSprite, height - itemSize / 2, height - itemSize * .65f, -.2f, .5f, .5f, itemSize, itemSize);

            emojiSprite.setSortIndex(1);
            emojiSprite.setAlpha(0);

            addControl(emojiSprite);

            // A full-width translucent dark bar .05 high at the row's bottom edge;
            // setDividerVisible needs init to have run first.
            divider = ControlsBuilder.createRectangle(0, height, -.02f, 0, 1, width, .05f, 0xa0000000, false);

            addControl(divider);
        }

        public void setDividerVisible(boolean visible) {
            divider.setVisible(visible);
        }
    }
}
