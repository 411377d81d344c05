/*
 * Shows a scene listing apps that can be added, and lets the user add one with a click. The app
 * list arrives as a sticky ApplicationsListEvent after onStart registers the scene; onEvent copies
 * it into appItems and relayouts the menu. The menu adapter reads appItems to build, fill and
 * blank the item views. A click on an item goes to installApp, which hands the package to the
 * shared ApplicationManager, flags the item and has the menu rebind it greyed out. The market
 * button posts OpenMarketEvent, and the back action dismisses the scene.
 */
package com.bravebex.vrapps.scenes;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravebex.vrapps.components.AppItem;
import com.bravebex.vrapps.components.ApplicationManager;
import com.bravebex.vrapps.events.ApplicationsListEvent;
import com.bravebex.vrapps.events.OpenMarketEvent;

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
import in.bravebex.common.utils.HLog;
import in.bravebex.market.R;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppsScene extends ActionsScene {
    private static final String TAG = InstalledAppsScene.class.getSimpleName();
    private final LayoutInflater inflater;
    private AbstractColumnsMenuControl<ViewControl> appsMenu = null;
    private ButtonControl marketButton = null;
    /**
     * Null until the first ApplicationsListEvent with status 1 arrives; getItemCount treats null
     * as zero items, so the menu stays empty until then.
     */
    private List<AppItem> appItems = null;
    private EventBus eventBus = EventBus.getDefault();
    /**
     * Injected by setAppManager from the opening scene rather than created here; installApp
     * dereferences it, so it has to be set before any item can be clicked.
     */
    private ApplicationManager appManager = null;

    private OnControlClick marketClickListener = new OnControlClick() {
        @Override
        public void click(final Control control) {
            // Posting is skipped when nothing subscribes to OpenMarketEvent, so in that case the
            // click has no effect.
            if(eventBus.hasSubscriberForEvent(OpenMarketEvent.class)) {
                eventBus.post(new OpenMarketEvent(VrappsScene.class.getCanonicalName(), 1));
            }
        }
    };


    public InstalledAppsScene(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        // Built once here because createItem inflates a fresh layout for every item view.
        this.inflater = LayoutInflater.from(resourcesManager.getContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 135 degrees in radians
        setRangeY(2.3561945f);

        final ImageControl backgroundBar = new ImageControl();
        final Bitmap tutorialIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);

        backgroundBar.uploadBitmap(tutorialIcon);

        // The decoded bitmap is recycled as soon as it has been uploaded and is not used again;
        // the arrow and market bitmaps below follow the same pattern.
        tutorialIcon.recycle();
        backgroundBar.setSize(30.0f, 0.08f);
        backgroundBar.setPivot(0.5f, 0.5f);
        backgroundBar.setPosition(0.0f, -8.0f, 0.0f);
        backgroundBar.setSortIndex(-20);
        addControl(backgroundBar);

        final TextboxControl titleBox = new TextboxControl();

        titleBox.setSize(30.0f, 1.5f);
        titleBox.setCentered();
        titleBox.setTextColor(Color.WHITE);
        titleBox.setBackgroundColor(Color.TRANSPARENT);
        titleBox.setSortIndex(-10);
        titleBox.setPivot(0.5f, 0.5f);
        titleBox.setPosition(0.0f, -9.0f, 0.0f);
        titleBox.setText(getString(R.string.installed_apps_title));
        addControl(titleBox);

        // The adapter reads appItems lazily, so the menu can be built before any list exists and
        // is refreshed later by invalidateLayout in onEvent.
        appsMenu = new AbstractColumnsMenuControl<>(getResourcesManager());
        appsMenu.setSize(25.0f, 18.0f);
        appsMenu.setPivot(0.5f, 0.5f);
        appsMenu.setY(1.0f);
        appsMenu.setAdapter(createMenuAdapter());
        addControl(appsMenu);

        ButtonControl leftControl = new ButtonControl();
        Bitmap bitmapNormal = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left_normal);
        Bitmap bitmapPressed = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left_pressed);
        leftControl.setBitmaps(bitmapNormal, bitmapPressed);
        bitmapNormal.recycle();
        bitmapPressed.recycle();
        leftControl.setPivot(0.5f, 0.5f);
        leftControl.setSize(4.0f, 4.0f);
        leftControl.setFocusedScale(1.0f);
        leftControl.setPosition(-14.0f, 1.0f, -1.0f);
        leftControl.setAlpha(1.0f);
        leftControl.setFocusEventsMode(1);
        // Looking at the left arrow scrolls the menu back, but only while the current index equals
        // the window start; the right arrow below applies the same test before scrollForward.
        leftControl.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(final Control control) {
                if(appsMenu.getCurrentIndex() == appsMenu.getWindowStart()) {
                    appsMenu.scrollBackward();
                }
            }

            @Override
            public void onFocusLost(final Control control) {

            }
        });
        addControl(leftControl);

        ButtonControl rightControl = new ButtonControl();
        bitmapNormal = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right_normal);
        bitmapPressed = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right_pressed);
        rightControl.setBitmaps(bitmapNormal, bitmapPressed);
        bitmapNormal.recycle();
        bitmapPressed.recycle();
        rightControl.setAlpha(1.0f);
        rightControl.setSize(4.0f, 4.0f);
        rightControl.setPivot(0.5f, 0.5f);
        rightControl.setPosition(14.0f, 1.0f, -1.0f);
        rightControl.setFocusedScale(1.0f);
        rightControl.setFocusEventsMode(1);
        rightControl.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(final Control control) {
                if(appsMenu.getCurrentIndex() == appsMenu.getWindowStart()) {
                    appsMenu.scrollForward();
                }
            }

            @Override
            public void onFocusLost(final Control control) {

            }
        });
        addControl(rightControl);

        marketButton = new ButtonControl();
        bitmapNormal = BitmapFactory.decodeResource(getResources(), R.drawable.browse_vr_market);
        bitmapPressed = BitmapFactory.decodeResource(getResources(), R.drawable.browse_vr_market_pressed);
        marketButton.setBitmaps(bitmapNormal, bitmapPressed);
        bitmapNormal.recycle();
        bitmapPressed.recycle();
        marketButton.setAlpha(1.0f);
        marketButton.setSize(9.0f, 3.0f);
        marketButton.setPivot(0.5f, 0.5f);
        // 13 - 1.5 puts the button centre at y 11.5, so with its 3-unit height one edge lies at y
        // 13.
        marketButton.setPosition(0.0f, 13 - 1.5f, -1.0f);
        marketButton.setFocusedScale(1.0f);
        marketButton.setClickable(true);
        marketButton.setOnClickListener(marketClickListener);
        addControl(marketButton);
    }

    /**
     * Item views are pooled: createItem inflates a layout once per view, bindItem fills a view for
     * a position, and recycleItem blanks it for reuse, so bindItem must set every property that
     * differs between items.
     */
    private AbstractMenuAdapter<ViewControl> createMenuAdapter() {
        return new AbstractMenuAdapter<ViewControl>() {
            // The layout's default title colours, kept so bindItem can undo the grey tint when a
            // reused view next shows an app that isn't added yet.
            private ColorStateList titleColors = null;

            @Override
            public void bindItem(final ViewControl view, final int position) {
                final AppItem item = appItems.get(position);

                // Already-added apps can't take focus; the click listener is still attached, but
                // the selected branch below sets the view not clickable.
                view.setFocusable(!item.isSelected());
                view.setOnClickListener(new OnControlClick() {
                    @Override
                    public void click(final Control control) {
                        installApp(position);
                    }
                });

                final TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(item.getTitle());

                final ImageView icon = (ImageView) view.findViewById(R.id.icon);
                final ImageView addButton = (ImageView) view.findViewById(R.id.added);
                final Drawable drawable = item.getIcon();
                final Bitmap bitmap;

                // Only BitmapDrawable icons are applied; for any other drawable type the icon view
                // keeps whatever image it already holds.
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    bitmap = null;
                }

                if (bitmap != null) {
                    icon.setImageBitmap(bitmap);
                }

                // Added apps are tinted grey and marked with added_app. The else branch resets
                // each property this branch changes, because the same view may previously have
                // shown an added app.
                if (item.isSelected()) {
                    title.setTextColor(Color.GRAY);
                    icon.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY);
                    view.setClickable(false);
                    addButton.setImageResource(R.drawable.added_app);
                    addButton.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY);
                } else {
                    title.setTextColor(titleColors);
                    icon.clearColorFilter();
                    view.setClickable(true);
                    addButton.setImageResource(R.drawable.add_app);
                    addButton.clearColorFilter();
                }

                // Called after the inner Android views change, so the control picks up the new
                // text, images and tints.
                view.requestInflate();
                view.setVisible(true);
            }

            @Override
            public void destroyItem(final ViewControl view) {

            }

            @Override
            public ViewControl createItem(final float width, final float height) {
                ViewControl view = new ViewControl(getResourcesManager());
                // New views start fully transparent. bindItem makes them visible and recycleItem
                // hides them again.
                view.setAlpha(0.0f);
                view.setPivot(0.5f, 0.5f);
                view.setFixedSize(width, height);
                final View itemView = inflater.inflate(R.layout.vrapps_add_item, null);
                // Overwritten by each new item; every item comes from the same layout, so the
                // saved colours are the same whichever view sets them last.
                titleColors = ((TextView) itemView.findViewById(R.id.title)).getTextColors();
                view.setView(itemView);

                return view;
            }

            @Override
            public void recycleItem(final ViewControl view) {
                // Clears the title and hides the view, so a pooled item shows nothing stale until
                // bindItem fills it again.
                final TextView title = (TextView) view.findViewById(R.id.title);
                title.setText("");
                view.requestInflate();
                view.setVisible(false);

            }

            @Override
            public int getItemCount() {
                return appItems == null ? 0 : appItems.size();
            }

            @Override
            public int getRowCount() {
                // Fixed at five rows; only the column count depends on the number of apps.
                return 5;
            }

            @Override
            public int getColumnCount() {
                final int appsCount = getItemCount();
                // 1 to 5 apps give one column, 6 to 10 give two, and more than 10 give three; for
                // example, 7 apps give 2 columns. With no apps, 0 <= 5 yields one column.
                return appsCount <= 10 ? appsCount <= 5 ? 1 : 2 : 3;
            }
        };
    }

    public void setAppManager(final ApplicationManager appManager) {
        this.appManager = appManager;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The isRegistered check avoids a second registration if the scene is started again;
            // registerSticky also delivers the last posted ApplicationsListEvent, so the list
            // shows up without a new load.
            if (!eventBus.isRegistered(this)) {
                eventBus.registerSticky(this);
            }
        } catch (final Exception e) {
            HLog.error(TAG, e);
        }
        // Starts fully transparent and fades toward alpha 1 on each start.
        setAlpha(0.0f);
        setTargetAlpha(1.0f);

    }

    @Override
    public void onStop() {
        try {
            eventBus.unregister(this);
        } catch (Exception exception) {
            HLog.error(exception);
        }
        super.onStop();
    }

    /**
     * Example: clicking position 3 adds appItems[3]'s package through appManager, flags it
     * selected and marks row 3 dirty, so the menu rebinds it through bindItem's grey, unfocusable
     * branch.
     */
    public void installApp(final int position) {
        final AppItem item = appItems.get(position);
        appManager.addApp(item.getPackageName());
        item.setSelected(true);
        appsMenu.markItemDirty(position);

    }

    public void onEvent(final ApplicationsListEvent event) {
        final int status = event.getStatus();

        // Only status 1 replaces the list; any other status keeps the list already shown.
        if (status == 1) {
            // Copied into a new list, because installApp later changes the items' selected flags
            // and the menu indexes into this list.
            appItems = new ArrayList<>(event.getApps());
            appsMenu.invalidateLayout();
        }

    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        final ArrayList<ActionItem> items = new ArrayList<>();
        // Id 0 is the single action here and is matched in onActionClicked to dismiss the scene.
        items.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));

        return items;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The market button is dismissed explicitly here after the base teardown.
        marketButton.dismiss();
    }

    @Override
    public void onActionClicked(final int actionId) {
        super.onActionClicked(actionId);

        switch (actionId) {
            case 0:
                dismiss();
                break;
        }
    }
}
