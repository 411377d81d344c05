/*
 * Shows a grid of app tiles with a search bar, a status text and two scroll arrows, fed through
 * the default EventBus. requestItems clears the list and posts a MarketRequestEvent. The answering
 * MarketListEvent reaches onEvent, which keeps its status and apps only when its search flag
 * matches searchMode. updateControls then sets the arrows, the status text and retry clickability
 * from state. The grid's adapter builds cells, fills each with title and rating, and starts a
 * Picasso icon load tagged on the ImageView so late results for a reused cell are dropped. init
 * must run before the other methods, since it builds every control and registers for events;
 * dismiss unregisters.
 */
package com.bravebex.market.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravebex.market.data.ShortAppInfo;
import com.bravebex.market.events.MarketListEvent;
import com.bravebex.market.events.MarketRequestEvent;
import com.bravebex.market.scenes.DetailsScene;
import com.bravebex.market.views.RatingView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.ImageProvider;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.menus.AbstractColumnsMenuControl;
import in.bravebex.common.controls.menus.AbstractMenuAdapter;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.scenes.SimpleInputScene;
import in.bravebex.common.scenes.SimpleInputSceneBuilder;
import in.bravebex.common.utils.HLog;
import in.bravebex.market.R;

import java.util.ArrayList;
import java.util.HashSet;

public class AppsFragment extends FrameLayout implements OnControlClick {
    private static final String TAG = AppsFragment.class.getSimpleName();

	/**
	 * Picks the request type sent by requestItems and decides which MarketListEvents onEvent
	 * accepts.
	 */
	private boolean searchMode = false;

    private RectangleControl background = null;

    private TextboxControl loadingText = null;
    private ButtonControl leftArrow = null;
    private ButtonControl rightArrow = null;

    private AbstractColumnsMenuControl<ViewControl> gridMenu = null;

    /**
     * Status copied from the last accepted MarketListEvent. 1 shows the list or the empty text, 2
     * offers tap-to-retry, any other value shows the loading text.
     */
    private int state = 0;
    /**
     * Null while a request is outstanding, so the adapter reports zero items.
     */
    public ArrayList<ShortAppInfo> apps = null;

    private final LayoutInflater inflater;
    private final Picasso picasso;
    private final Handler handler;

    /**
     * Target size handed to Picasso's resize for every icon.
     */
    private int thumbWidth = 128;
    private int thumbHeight = 128;

    /**
     * Holds strong references to in-flight Picasso targets, because Picasso keeps targets only
     * weakly and an unreferenced one could be collected before its callback runs. The load
     * callbacks remove entries, and dismiss clears the set.
     */
    private HashSet<Target> pendingTargets = new HashSet<Target>();

    private float searchBarHeight = 2.5f;

    private RectangleControl searchBar = null;
    private TextboxControl searchText = null;
    private ButtonControl clearButton = null;

    /**
     * An empty query means no filter. Otherwise requestItems sends it under the "query" key.
     */
    private String query = "";
	private EventBus eventBus = EventBus.getDefault();

    public AppsFragment(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

        inflater = LayoutInflater.from(resourcesManager.getContext());
        picasso = Picasso.with(resourcesManager.getContext());
        // Bound to the main looper because Picasso's into must be called on the main thread, and
        // loadImage posts through it.
        handler = new Handler(Looper.getMainLooper());
		searchMode = false;
    }

    @Override
    public void init() {
        super.init();
        final float w = getWidth();
        final float h = getHeight();

        final float cx = w / 2f;
        // Centres vertically in the area below the top 3 units. With h = 20, cy = 3 + 17 / 2 =
        // 11.5.
        final float cy = 3f + (h - 3f) / 2f;
        final Resources resources = getResourcesManager().getResources();

        background = new RectangleControl();
        background.setZ(0.2f);
        background.setSize(w, h);
        background.setColor(0.12f, 0.12f, 0.12f);
        background.setAlpha(0.7f);
        background.setOnClickListener(this);

        addControl(background);

        gridMenu = new AbstractColumnsMenuControl<ViewControl>(getResourcesManager());
        gridMenu.setSize(25f, 18f);
        gridMenu.setPivot(0.5f, 0.5f);
        gridMenu.setPosition(cx, cy+0.5f, -1.1f);
        gridMenu.setZCurve(new float[]{1.f, 0.5f, 0.f, 0.5f, 1.f});
        gridMenu.setAdapter(createMenuAdapter());
        addControl(gridMenu);

        loadingText = new TextboxControl();
        loadingText.setSize(10f, 1f);
        loadingText.setPivot(0.5f, 0.5f);
        loadingText.setPosition(cx, cy, 0.f);
        loadingText.setCentered();
        loadingText.setText(getResourcesManager().getString(R.string.loading));
        // Kept invisible until updateControls decides from state whether it shows.
        loadingText.setAlpha(0);
        addControl(loadingText);

        leftArrow = new ButtonControl();
        final Bitmap leftImage = BitmapFactory.decodeResource(resources,  R.drawable.arrow_left_normal);
        final Bitmap leftFocusedImage = BitmapFactory.decodeResource(resources,  R.drawable.arrow_left_pressed);
        leftArrow.setBitmaps(leftImage, leftFocusedImage);
        // The decoded bitmaps are recycled right after setBitmaps, so the button must not keep
        // using these objects once that call returns.
        leftImage.recycle();
        leftFocusedImage.recycle();

        leftArrow.setPivot(0.5f, 0.5f);
        leftArrow.setSize(4f, 4f);
        leftArrow.setFocusedScale(1.f);
		leftArrow.setSortIndex(10);
		leftArrow.setPosition(3f, cy, -1f);
		leftArrow.setAlpha(1f);
		leftArrow.setFocusEventsMode(1);

        // Scrolls the grid when the arrow gains focus
        leftArrow.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {
                // Scrolls only when the current index equals the window start. Otherwise focus
                // landing on the arrow has no effect on the grid.
                if (gridMenu.getCurrentIndex() == gridMenu.getWindowStart()) {
                    gridMenu.scrollBackward();
                }
            }

            @Override
            public void onFocusLost(Control control) {

            }
        });

        addControl(leftArrow);

        rightArrow = new ButtonControl();
        final Bitmap rightImage = BitmapFactory.decodeResource(resources,  R.drawable.arrow_right_normal);
        final Bitmap rightFocusedImage = BitmapFactory.decodeResource(resources,  R.drawable.arrow_right_pressed);
        rightArrow.setBitmaps(rightImage, rightFocusedImage);
        rightImage.recycle();
        rightFocusedImage.recycle();

        rightArrow.setAlpha(1f);
        rightArrow.setSize(4f, 4f);
        rightArrow.setPivot(0.5f, 0.5f);
		rightArrow.setSortIndex(10);
        rightArrow.setPosition(w - 3f, cy, -1f);
        rightArrow.setFocusedScale(1f);
        rightArrow.setFocusEventsMode(1);

        rightArrow.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {
                // Scrolls forward under the same window-start check the left arrow uses.
                if (gridMenu.getCurrentIndex() == gridMenu.getWindowStart()) {
                    gridMenu.scrollForward();
                }
            }

            @Override
            public void onFocusLost(Control control) {

            }
        });
        addControl(rightArrow);

        searchBar = new RectangleControl();
        searchBar.setSize(w, searchBarHeight);
        searchBar.setY(3f);
        searchBar.setZ(0.1f);
        searchBar.setColor(0.5f, 0.5f, 0.5f);
        searchBar.setAlpha(0.8f);
        searchBar.setOnClickListener(this);

        addControl(searchBar);

        // Vertical centre of the search bar, shared by the icon, the query text and the clear
        // button.
        final float y = searchBar.getTop() + searchBarHeight / 2f;
        final ImageControl searchIcon = new ImageControl();
        searchIcon.setSize(2.5f, 2.5f);
        searchIcon.setPivot(0.5f, 0.5f);
        searchIcon.setPosition(2.25f, y, 0f);
        searchIcon.setImageProvider(new ImageProvider() {
            @Override
            public Bitmap getImage() {
                // The icon is decoded each time the provider is asked, not held by the fragment.
                return BitmapFactory.decodeResource(resources, R.drawable.search_icon);
            }
        });
        addControl(searchIcon);

        searchText = new TextboxControl();
        searchText.setSize(18, 1.5f);
        searchText.setCentered();
        searchText.setTextColor(Color.WHITE);
        searchText.setBackgroundColor(0);
        searchText.setPivot(0.5f, 0.5f);
        // Neither clickable nor focusable, so taps fall through to searchBar, which opens the
        // input scene.
        searchText.setClickable(false);
        searchText.setFocusable(false);
        searchText.setPosition(cx, y, 0f);
        addControl(searchText);

        clearButton = new ButtonControl();
        clearButton.setSize(2f, 2f);
        clearButton.setPivot(0.5f, 0.5f);
        clearButton.setPosition(w - 2f, y, 0f);
        // Starts hidden. updateSearchHint fades it in only while a query is set.
        clearButton.setAlpha(0f);
		clearButton.setFocusedScale(1.1f);
        clearButton.setOnClickListener(this);
        clearButton.setImageProvider(new ImageProvider() {
            @Override
            public Bitmap getImage() {
                return BitmapFactory.decodeResource(resources, R.drawable.icon_close);
            }
        });
        addControl(clearButton);
        try {
			// The isRegistered guard avoids registering twice, which EventBus rejects.
			// registerSticky also delivers the latest sticky MarketListEvent at once, if one was
			// posted.
			if (!eventBus.isRegistered(this)) {
				eventBus.registerSticky(this);
			}
		} catch (Exception e) {
            e.printStackTrace();
		}
        // Runs last because it touches clearButton and searchText, which exist only from here on.
        updateSearchHint();
    }

    @Override
    public void dismiss() {
        // Dropping the targets lets their pending loads be collected.
        pendingTargets.clear();
        try {
			if(eventBus.isRegistered(this)) {
				eventBus.unregister(this);
			}
		} catch (Exception e) {
            e.printStackTrace();
		}
        super.dismiss();
    }

    private AbstractMenuAdapter<ViewControl> createMenuAdapter() {
        // Built as a raw AbstractMenuAdapter. Every cell it hands out is a ViewControl, which is
        // why each callback casts.
        return new AbstractMenuAdapter() {
            @Override
            public void recycleItem(Control control) {
                resetItem((ViewControl) control);
            }

            @Override
            public void bindItem(Control control, int index) {
                bindViewItem((ViewControl) control, index);
            }

            @Override
            public Control createItem(float w, float h) {
                return createControl(w, h);
            }

            @Override
            public void destroyItem(Control control) {
                releaseItem((ViewControl) control);
            }

            @Override
            public int getItemCount() {
                // Stays 0 while apps is null, so invalidating the layout after clearing apps
                // empties the grid.
                return apps == null ? 0 : apps.size();
            }

            public ViewControl createControl(final float w, final float h) {
                final ViewControl control = new ViewControl(getResourcesManager());
                // New cells stay hidden and transparent until bindViewItem fills them.
                control.setAlpha(0f);
				control.setPivot(0.5f, 0.5f);
                control.setVisible(false);
                control.setFixedSize(w, h);
                control.setView(inflater.inflate(R.layout.app_item, null));
                return control;
            }

            public void releaseItem(ViewControl control) {

            }

            // Starts an asynchronous icon load for one cell and tags the ImageView with the new
            // target. The three callbacks act only while the icon still carries that tag, so a
            // result for an app the cell no longer shows is discarded.
            private void loadImage(final ImageView icon, final ViewControl control, final String url) {
                final Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        pendingTargets.remove(this);
                        // A recycled cell's icon belongs to the app bound last.
                        if (icon.getTag() != this) {
                            return;
                        }
                        try {
                            if (bitmap != null) {
                                icon.setImageBitmap(bitmap);
                            } else {
                                icon.setImageResource(R.drawable.preview_icon);
                            }
                            control.requestInflate();
                            control.setVisible(true);
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        pendingTargets.remove(this);
                        if (icon.getTag() != this) {
                            return;
                        }
                        try {
                            icon.setImageDrawable(errorDrawable);
                            control.requestInflate();
                            control.setVisible(true);
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // No removal from pendingTargets here, since the load is still running and
                        // the target must stay referenced until it finishes.
                        if (icon.getTag() != this) {
                            return;
                        }
                        try {
                            icon.setImageDrawable(placeHolderDrawable);
                            control.requestInflate();
                            control.setVisible(true);
                        } catch (Exception e) {

                        }
                    }
                };
                // The target is stored and set as the tag before the load is posted, so when a
                // callback runs, the tag check recognises it as current.
                pendingTargets.add(target);
                icon.setTag(target);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses preview_icon as both placeholder and error image, and center-crops
                        // to 128 by 128. onlyScaleDown never enlarges small icons. RGB_565 takes 2
                        // bytes per pixel, so a full thumbnail costs 128 × 128 × 2 = 32768 bytes.
                        picasso.load(url)
                                .placeholder(R.drawable.preview_icon)
                                .error(R.drawable.preview_icon)
                                .resize(thumbWidth, thumbHeight)
                                .centerCrop()
                                .onlyScaleDown()
                                .config(Bitmap.Config.RGB_565)
                                .into(target);
                    }
                });
            }

            public void bindViewItem(ViewControl control, int position) {
                // The position must lie inside apps. The grid bounds it by getItemCount.
                final ShortAppInfo app = apps.get(position);

                final TextView titleView = (TextView) control.findViewById(R.id.title);

                titleView.setText(app.getTitle());

                final RatingView ratingView = (RatingView) control.findViewById(R.id.rating);

                // Divides the score by 5 before handing it to the view, so a score of 4 becomes
                // 0.8.
                ratingView.setScore(app.getScore() / 5d);

                // The listener captures the position, and openDetails looks up the app in apps
                // only at click time.
                control.setOnClickListener(new OnControlClick() {
                    @Override
                    public void click(Control control) {
                        openDetails(position);
                    }
                });

                final ImageView preview = (ImageView) control.findViewById(R.id.icon);
                loadImage(preview, control, app.getIconUrl());
                control.requestInflate();
                control.setVisible(true);
            }

            public void resetItem(ViewControl control) {
                final TextView titleView = (TextView) control.findViewById(R.id.title);

                titleView.setText("");

                final RatingView ratingView = (RatingView) control.findViewById(R.id.rating);

                ratingView.setScore(0d);

                final ImageView preview = (ImageView) control.findViewById(R.id.icon);
                preview.setImageResource(R.drawable.preview_icon);
                // Clearing the tag makes every callback of an earlier target for this cell return
                // without touching it.
                preview.setTag(null);

                control.requestInflate();
                control.setVisible(false);
            }

            @Override
            public int getRowCount() {
                // With 3 columns this gives 5 × 3 = 15 cells per page.
                return 5;
            }

            @Override
            public int getColumnCount() {
                return 3;
            }
        };
    }

    @Override
    public void setVisible(final boolean value) {
        super.setVisible(value);
        // Becoming visible reapplies state to the controls, since events may have arrived while
        // the fragment was hidden.
        if (value) {
            setAlpha(1f);
            updateControls();
        } else {
            setAlpha(0f);
        }
    }

    public void refreshView() {
        // An empty list counts the same as no list and triggers a new request.
        final boolean cached = apps != null && !apps.isEmpty();
        if (!cached) {
            requestItems();
        } else {
            updateControls();
        }
    }

	public void setSearchMode(boolean mode) {
		searchMode = mode;
	}

    private void openDetails(final int position) {
        // Plays sound 1 before opening a DetailsScene built from the short app info.
        getSoundManager().playSound(1);
        final ShortAppInfo app = apps.get(position);
        final DetailsScene scene = new DetailsScene(getSceneManager(), getResourcesManager(), getSoundManager());
        scene.setShortAppInfo(app);
        getSceneManager().showSceneDefault(scene);
    }

    public boolean retryUpdate() {
        // Re-requests only in state 2, the one where the retry text is shown, and reports whether
        // it did.
        if (state == 2) {
            requestItems();
            return true;
        }
        return false;
    }

    private void requestItems() {
        // Logs -1 when no list is held.
        HLog.debug(TAG, "requestItems: " + (apps != null? apps.size() : -1));
        // state is left unchanged here. Only the next accepted event or a following updateControls
        // reflects the new request.
        apps = null;
        gridMenu.invalidateLayout();
        final Bundle params = new Bundle();
        if (!TextUtils.isEmpty(query)) {
            params.putString("query", query);
        }
        // Posts to the default bus, the same instance as eventBus.
        EventBus.getDefault().post(new MarketRequestEvent(searchMode ? 1 : 0, params));
    }

	/**
	 * Called by EventBus for each MarketListEvent, on the posting thread. An event for the other
	 * mode leaves state and apps untouched but still refreshes the controls.
	 */
	public void onEvent(MarketListEvent event) {
        try {
			if(searchMode == event.searchResults){
				this.state = event.status;
				this.apps = event.apps;
			}
            updateControls();
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(TAG, e.toString());
        }
    }

    private void updateControls() {
        final boolean hasData = apps != null && !apps.isEmpty();
        // Arrows show only when state is 1 and the list is non-empty.
        final float arrowsAlpha = (state == 1 && hasData) ? 1f : 0f;
        rightArrow.setAlpha(arrowsAlpha);
        leftArrow.setAlpha(arrowsAlpha);
        switch (state) {
            case 1:
                // In state 1 the text reads "empty". The alpha set below hides it whenever there
                // are apps.
                loadingText.setText(getResourcesManager().getString(R.string.empty));
                if (hasData) {
                    gridMenu.invalidateLayout();
                }
                break;
            case 2:
                loadingText.setText(getResourcesManager().getString(R.string.touch_to_update));
                break;
            default:
                loadingText.setText(getResourcesManager().getString(R.string.loading));
                break;
        }
        // Only in state 2 does tapping the background call requestItems through click.
        background.setClickable(state == 2);
        // Shown unless state is 1 with a non-empty list. For example, state 1 with 0 apps shows
        // the empty text at alpha 1.
        final float loadingTextAlpha = (state != 1  || apps == null || apps.isEmpty()) ? 1f : 0f;
        loadingText.setAlpha(loadingTextAlpha);
    }

    @Override
    public void click(Control control) {
        // Clearing uses search(""), so nothing is requested when the query was already empty.
        if (control == clearButton) {
            search("");
        } else if (control == searchBar) {
            final SimpleInputScene scene = SimpleInputSceneBuilder.create().withBack().withDismissOnInput().build(getSceneManager(), getResourcesManager(), getSoundManager(), new SimpleInputSceneBuilder.InputFinishListener() {
               @Override
               public void onInputFinish(String value) {
                  final Bundle params = new Bundle();
                  // Reports a "Market_Search" event carrying the typed value before running the
                  // search.
                  params.putString("Query", value);
                  getSceneManager().getActionTracker().trackEvent("Market_Search", params);
                  search(value);
               }
            });
            getSceneManager().showSceneDefault(scene);
        } else if (control == background) {
            requestItems();
            // Refreshes the status text after the retry request is posted.
            updateControls();
        }
    }

    public void search(final String value) {
        // Acts only on a real change. Either one of query and value is empty and the other is not,
        // or both are non-empty and differ. With query "abc", value "abc" does nothing, while ""
        // clears the filter and re-requests.
        if (TextUtils.isEmpty(query) != TextUtils.isEmpty(value) || (!TextUtils.isEmpty(query) && !query.equals(value))) {
            query = value;
            apps = null;
            gridMenu.invalidateLayout();
            updateSearchHint();
            requestItems();
        }
    }

    private void updateSearchHint() {
        // With no query, the hint shows in grey and the clear button fades out. Otherwise the
        // query shows in white with the clear button.
        if (TextUtils.isEmpty(query)) {
            clearButton.setTargetAlpha(0f);
            searchText.setText(getResourcesManager().getString(R.string.click_for_search));
            searchText.setTextColor(Color.GRAY);
        } else {
            clearButton.setTargetAlpha(1f);
            searchText.setTextColor(Color.WHITE);
            searchText.setText(query);
        }
    }
}
