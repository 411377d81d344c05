/*
 * Shows one market app's details in a 3D scene and fills it in asynchronously. onStart posts a
 * MarketRequestEvent for the package id given to setShortAppInfo, and the reply arrives as a
 * MarketDetailsEvent in onEvent. Each panel is filled by its update method, which is called both
 * when data arrives and when that panel's view inflates, so whichever happens second fills the
 * panel. Render listeners fade panels in only while appInfo is set. setShortAppInfo must be called
 * before onStart, because requestDetails, updateHeader and the install button read shortAppInfo
 * without a null check.
 */
package com.bravebex.market.scenes;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravebex.market.data.AppInfo;
import com.bravebex.market.data.MarketNotificationManager;
import com.bravebex.market.data.MetaInfo;
import com.bravebex.market.data.ScreenshotItem;
import com.bravebex.market.data.ShortAppInfo;
import com.bravebex.market.events.MarketDetailsEvent;
import com.bravebex.market.events.MarketRequestEvent;
import com.bravebex.market.views.RatingView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.menus.AbstractColumnsMenuControl;
import in.bravebex.common.controls.menus.AbstractMenuAdapter;
import in.bravebex.common.events.OrientationListenerEvent;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.logging.IActionTracker;
import in.bravebex.common.utils.HLog;
import in.bravebex.market.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class DetailsScene extends ActionsScene{
    // Meta info keys shown in the additional info panel
    private static final HashSet<String> metaKeys = new HashSet<String>();
    static {
        // The lookup is an exact, case-sensitive HashSet match, so a meta key that differs only in
        // case never appears in the info panel.
        metaKeys.add("fileSize");
        metaKeys.add("numDownloads");
        metaKeys.add("operatingSystems");
        metaKeys.add("contentRating");
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; between those calls, posted
     * MarketDetailsEvent instances reach onEvent.
     */
    private final EventBus eventBus = EventBus.getDefault();
    /**
     * The view references below stay null until their ViewControl inflates its layout, and every
     * update method checks for that before writing to them.
     */
    private TextView titleView = null;
    private TextView dateView = null;
    private RatingView ratingView = null;
    private ImageView iconView = null;
    private TextView infoTextView = null;
    private TextView whatsNewTitleView = null;
    private TextView whatsNewTextView = null;
    private ImageView installIconView = null;
    private TextView installLabelView = null;
    private TextView descriptionView = null;
    /**
     * Provides the package id, title and score, and has no null guard where it is read, so it must
     * be set before the scene starts.
     */
    private ShortAppInfo shortAppInfo = null;
    private TextboxControl statusBox = null;
    private ViewControl headerControl = null;
    private ViewControl descriptionControl = null;
    private ViewControl additionalControl = null;
    private ViewControl installButtonControl = null;
    /**
     * Replaced only by a status 1 event; while it is null, the render listeners keep every panel
     * at target alpha 0 and onStart requests details.
     */
    private AppInfo appInfo = null;
    /**
     * Set from MarketDetailsEvent.status. 0 shows the loading text, 1 hides the status box, 2 shows
     * "touch to update" and makes a scene click re-request.
     */
    private int state = 0;
    /**
     * Recomputed by updateSaveButton, and the install button's click uses it to choose between
     * requesting an install and launching the app.
     */
    private boolean installed = false;
    private AbstractColumnsMenuControl<ViewControl> screenshotsMenu = null;
    private AbstractMenuAdapter<ViewControl> screenshotsAdapter = null;
    private ButtonControl leftArrowButton = null;
    private ButtonControl rightArrowButton = null;
    /**
     * Picasso resize bounds; together with centerCrop and onlyScaleDown, an image smaller than
     * 256x256 is not enlarged.
     */
    private int imageWidth = 256;
    private int imageHeight = 256;
    // Keeps Picasso targets strongly referenced until their loading ends
    private HashSet<Target> pendingTargets = new HashSet<Target>();
    private final LayoutInflater inflater;
    private final Picasso picasso;
    /**
     * loadImage posts to this handler so that Picasso's into(), which must run on the main thread,
     * and the ImageView tag updates always run there.
     */
    private final Handler mainHandler;
    private final IActionTracker actionTracker;

    /**
     * Caches the inflater, Picasso instance, main-thread handler and tracker once, so item
     * creation and image loads reuse them.
     */
    public DetailsScene(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        inflater = LayoutInflater.from(resourcesManager.getContext());
        picasso = Picasso.with(resourcesManager.getContext());
        mainHandler = new Handler(Looper.getMainLooper());
        actionTracker = sceneManager.getActionTracker();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setZ(0);
        setActiveSceneDistance(0);
        setInactiveSceneDistance(9f);
        setRangeY(3.1415926535f);
        setAlpha(0f);
        statusBox = new TextboxControl();
        statusBox.setSize(10, 1);
        statusBox.setPivot(0.5f, 0.5f);
        statusBox.setPosition(0, 0, 16f);
        statusBox.setCentered();
        addControl(statusBox);
        // Runs with the initial state 0, so the loading text is visible before any request is
        // made.
        updateStatusText();
        try {
            // EventBus throws when an already registered subscriber registers again, so the check
            // keeps a repeated onCreate from failing.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        headerControl = new ViewControl(getResourcesManager());
        headerControl.setLayoutId(R.layout.market_details_main);
        headerControl.setPivot(0.5f, 0f);
        headerControl.setFixedSize(20f, 0f);
        headerControl.setPosition(0, -7f, 15f);
        headerControl.setAlpha(0f);
        // If the details arrived before inflation, the update method called here fills the new
        // views; otherwise it does nothing until onEvent calls it.
        headerControl.setInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void onViewInflated(@NonNull View view) {
                titleView = (TextView) view.findViewById(R.id.title);
                ratingView = (RatingView) view.findViewById(R.id.rating);
                iconView = (ImageView) view.findViewById(R.id.icon);
                dateView = (TextView) view.findViewById(R.id.text2);
                updateHeader();
            }
        });
        // On each render, this also re-queries the install state and repositions the menu, so the
        // save label follows packages installed or removed while the scene is open.
        headerControl.setRenderListener(new ViewControl.OnRenderListener() {
            @Override
            public void onRender(@NonNull ViewControl component) {
                headerControl.setTargetAlpha(appInfo == null ? 0f : 1f);
                updateSaveButton();
                updateMenuState();
            }
        });
        addControl(headerControl);

        installButtonControl = new ViewControl(getResourcesManager());
        installButtonControl.setLayoutId(R.layout.market_details_button);
        installButtonControl.setPivot(0.5f, 0.5f);
        installButtonControl.setFixedSize(5f, 0f);
        // The x position is 5 / 0.6 ≈ 8.33, to the right of the header, which is centred at x 0.
        installButtonControl.setPosition(5.0f / 0.6f, -6f, 14.5f);
        installButtonControl.setAlpha(0f);
        installButtonControl.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {
                control.setScale(1.1f);
            }

            @Override
            public void onFocusLost(Control control) {
                control.setScale(1.0f);
            }
        });
        // Not installed: logs Market_Request, posts a notification for the id and title, and opens
        // InstallMessageScene as a dialogue. Installed: logs Market_Run and starts the app. A null
        // shortAppInfo throws here; the exception is caught and logged.
        installButtonControl.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                try {
                    final String appID = shortAppInfo.getId();
                    final Bundle bundle = new Bundle();
                    bundle.putString("Package", appID);
                    if (!installed) {
                        actionTracker.trackEvent("Market_Request", bundle);

                        MarketNotificationManager.getInstance().showNotification(getResourcesManager().getContext(), appID, shortAppInfo.getTitle());
                        final InstallMessageScene installMessageScene = new InstallMessageScene(
                                getSceneManager(),
                                getResourcesManager(),
                                getSoundManager()
                        );
                        showDialogue(installMessageScene, false);
                    } else {
                        actionTracker.trackEvent("Market_Run", bundle);
                        launchApp(appID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    HLog.error("DetailsScene", e.toString());
                }
            }
        });
        // When the button's layout inflates, updateSaveButton sets its label and icon at once
        // instead of waiting for the next header render.
        installButtonControl.setInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void onViewInflated(@NonNull View view) {
                installLabelView = (TextView) view.findViewById(R.id.label);
                installIconView = (ImageView) view.findViewById(R.id.icon);
                updateSaveButton();
            }
        });
        installButtonControl.setRenderListener(new ViewControl.OnRenderListener() {
            @Override
            public void onRender(@NonNull ViewControl component) {
                installButtonControl.setTargetAlpha(appInfo == null ? 0f : 1f);
            }
        });
        addControl(installButtonControl);

        // The info panel shares the header's anchor point; it differs from the description panel
        // only in the sign of the second pre-rotation argument (1.4 against -1.4).
        additionalControl = new ViewControl(getResourcesManager());
        additionalControl.setPivot(0.5f, 0f);
        additionalControl.setCurveRadius(2.0f);
        additionalControl.setSegmentCount(10);
        additionalControl.setLayoutId(R.layout.market_details_additional);
        // The panel is 10 units wide and bent over 10 segments with curve radius 2; the 200 is the
        // second fixed-size value.
        additionalControl.setFixedSize(10f, 200f);
        additionalControl.setPosition(0, -7f, 15f);
        additionalControl.setPreRotation(0.0, 1.4);
        additionalControl.setAlpha(0f);
        additionalControl.setInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void onViewInflated(@NonNull View view) {
                infoTextView = (TextView) view.findViewById(R.id.info_text);
                whatsNewTitleView = (TextView) view.findViewById(R.id.whatsnew_title);
                whatsNewTextView = (TextView) view.findViewById(R.id.whatsnew_text);
                updateAdditionalInfo();
            }
        });
        additionalControl.setRenderListener(new ViewControl.OnRenderListener() {
            @Override
            public void onRender(@NonNull ViewControl component) {
                additionalControl.setTargetAlpha(appInfo == null ? 0f : 1f);
            }
        });
        addControl(additionalControl);

        // Holds the HTML-formatted app description, filled by updateDescription once both data and
        // view are ready.
        descriptionControl = new ViewControl(getResourcesManager());
        descriptionControl.setPivot(0.5f, 0f);
        descriptionControl.setCurveRadius(2.0f);
        descriptionControl.setSegmentCount(10);
        descriptionControl.setLayoutId(R.layout.market_details_description);
        descriptionControl.setFixedSize(10f, 200f);
        descriptionControl.setPosition(0, -7f, 15f);
        descriptionControl.setPreRotation(0.0, -1.4);
        descriptionControl.setAlpha(0f);
        descriptionControl.setInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void onViewInflated(@NonNull View view) {
                descriptionView = (TextView) view.findViewById(R.id.description);
                updateDescription();
            }
        });
        descriptionControl.setRenderListener(new ViewControl.OnRenderListener() {
            @Override
            public void onRender(@NonNull ViewControl component) {
                descriptionControl.setTargetAlpha(appInfo == null ? 0f : 1f);
            }
        });
        addControl(descriptionControl);

        // The starting y of -3 is replaced by updateMenuState, which places the menu 1 unit below
        // the header's bottom edge.
        screenshotsMenu = new AbstractColumnsMenuControl<ViewControl>(getResourcesManager());
        screenshotsMenu.setSize(15f, 5f);
        screenshotsMenu.setCellSize(5f, 5f);
        screenshotsMenu.setGap(0.1f);
        screenshotsMenu.setPivot(0.5f, 0f);
        screenshotsMenu.setPosition(0, -3f, 15f);
        // The adapter is raw and works with Control, so each callback casts to ViewControl before
        // calling the helper methods below.
        screenshotsAdapter = new AbstractMenuAdapter() {
            @Override
            public void recycleItem(Control control) {
                resetItemView((ViewControl) control);
            }

            @Override
            public void bindItem(Control control, int position) {
                bindItemView((ViewControl) control, position);
            }

            @Override
            public Control createItem(float width, float height) {
                return createItemView(width, height);
            }

            @Override
            public void destroyItem(Control control) {
                releaseItemView((ViewControl) control);
            }

            @Override
            public int getItemCount() {
                // Reports 0 until details with screenshots arrive; updateMenuState uses this count
                // to show or hide both arrow buttons.
                return appInfo != null && !appInfo.getScreenshots().isEmpty() ? appInfo.getScreenshots().size() : 0;
            }

            // New cells start at alpha 0 and hold a fresh screenshot_item view inflated with no
            // parent, sized to the cell the menu asks for.
            public ViewControl createItemView(float width, float height) {
                final ViewControl result = new ViewControl(getResourcesManager());
                result.setAlpha(0);
                result.setPivot(0.5f, 0.5f);
                result.setFixedSize(width, height);
                result.setView(inflater.inflate(R.layout.screenshot_item, null));
                return result;
            }

            public void releaseItemView(ViewControl itemView) {

            }

            // The click listener captures the ScreenshotItem at bind time. It opens
            // ScreenshotScene with the full image URL, falls back to the thumbnail, and does
            // nothing when both are empty.
            public void bindItemView(final ViewControl itemView, int position) {
                final ScreenshotItem item = (ScreenshotItem) appInfo.getScreenshots().get(position);
                itemView.setOnClickListener(new OnControlClick() {
                    @Override
                    public void click(Control control) {
                        String url = item.getImageUrl();
                        if (TextUtils.isEmpty(url)) {
                            url = item.getThumbnailUrl();
                        }
                        if (!TextUtils.isEmpty(url)) {
                            final ScreenshotScene screenshotScene = new ScreenshotScene(
                                getSceneManager(),
                                getResourcesManager(),
                                getSoundManager()
                            );
                            screenshotScene.setUrl(url);
                            showDialogue(screenshotScene, false);
                        }
                    }
                });
                // The item's ImageView is the tag holder in loadImage, so rebinding a recycled
                // cell cancels any load still pending for its previous position.
                loadImage((ImageView) itemView.findViewById(R.id.icon), itemView, item.getThumbnailUrl());
                itemView.requestInflate();
                itemView.setVisible(true);
            }

            // Shows the placeholder and hides the cell, so a recycled cell never shows the
            // previous screenshot before it is bound again.
            public void resetItemView(final ViewControl itemView) {
                ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(R.drawable.preview_icon);
                itemView.requestInflate();
                itemView.setVisible(false);
            }

            @Override
            public int getRowCount() {
                // 3 rows in 1 column, matching the 15 x 5 menu and its 5 x 5 cells.
                return 3;
            }

            @Override
            public int getColumnCount() {
                return 1;
            }
        };
        screenshotsMenu.setAdapter(screenshotsAdapter);
        addControl(screenshotsMenu);

        leftArrowButton = new ButtonControl();
        leftArrowButton.setAutoClick(false);
        final Bitmap leftArrowOff = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left_normal);
        final Bitmap leftArrowOn = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left_pressed);
        leftArrowButton.setBitmaps(leftArrowOff, leftArrowOn);
        leftArrowOff.recycle();
        leftArrowOn.recycle();
        leftArrowButton.setPivot(0.5f, 0.5f);
        leftArrowButton.setSize(3f, 3f);
        leftArrowButton.setFocusedScale(1f);
        // The arrows sit at x -15 * 0.6 = -9 and +9, at z 12, in front of the menu at z 15.
        leftArrowButton.setPosition(-15f * 0.6f, 1f, 12f);
        leftArrowButton.setAlpha(0f);
        leftArrowButton.setSortIndex(-10);
        leftArrowButton.setFocusEventsMode(1);
        // The arrow scrolls on focus rather than on click, and only when the current index is at
        // the window start.
        leftArrowButton.setOnFocusListener(new OnControlFocus() {

            @Override
            public void onFocusGained(Control control) {
                if (screenshotsMenu.getCurrentIndex() == screenshotsMenu.getWindowStart()) {
                    screenshotsMenu.scrollBackward();
                }
            }

            @Override
            public void onFocusLost(Control control) {
            }
        });
        addControl(leftArrowButton);

        rightArrowButton = new ButtonControl();
        rightArrowButton.setAutoClick(false);
        final Bitmap rightArrowOff = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right_normal);
        final Bitmap rightArrowOn = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right_pressed);
        rightArrowButton.setBitmaps(rightArrowOff, rightArrowOn);
        rightArrowOff.recycle();
        rightArrowOn.recycle();
        rightArrowButton.setAlpha(0f);
        rightArrowButton.setSize(3f, 3f);
        rightArrowButton.setPivot(0.5f, 0.5f);
        rightArrowButton.setPosition(15.0f * 0.6f, 1f, 12.0f);
        rightArrowButton.setFocusedScale(1f);
        rightArrowButton.setSortIndex(-10);
        rightArrowButton.setFocusEventsMode(1);
        rightArrowButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {
                if(screenshotsMenu.getCurrentIndex() == screenshotsMenu.getWindowStart()) {
                    screenshotsMenu.scrollForward();
                }
            }

            @Override
            public void onFocusLost(Control control) {
            }
        });
        addControl(rightArrowButton);
    }

    /**
     * Posts OrientationListenerEvent(true) before leaving, the counterpart of the false posted in
     * onStart. getLaunchIntentForPackage returns null for a package with no launch activity; the
     * exception startActivity then throws is caught and printed.
     */
    private void launchApp( String appId) {
        try {
            EventBus.getDefault().post(new OrientationListenerEvent(true));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            final Context context = getResourcesManager().getContext();
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(appId));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        titleView = null;
        dateView = null;
        descriptionView = null;
        ratingView = null;
        iconView = null;
        infoTextView = null;
        whatsNewTitleView = null;
        whatsNewTextView = null;
        pendingTargets.clear();
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Makes one Target per call and sends the load to the main thread. The ImageView's R.id.icon
     * tag holds its latest target, so starting a new load for the same view cancels the old one.
     * For example, a cell bound to screenshot 0 and then to screenshot 3 only ever shows
     * screenshot 3.
     */
    private void loadImage(final ImageView imageView, final ViewControl control, final String url) {
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // onBitmapLoaded and onBitmapFailed end the load and release the target.
                // onPrepareLoad does not, so the target stays pending after it.
                pendingTargets.remove(this);
                try {
                    // A null bitmap falls back to the same placeholder as a failed load.
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.preview_icon);
                    }
                    control.requestInflate();
                    control.setVisible(true);
                } catch (Exception e) {
                }
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                pendingTargets.remove(this);
                try {
                    // The drawable here is the preview_icon set by error() in the request below.
                    imageView.setImageDrawable(drawable);
                    control.requestInflate();
                    control.setVisible(true);
                } catch (Exception e) {
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                try {
                    // Picasso passes the preview_icon placeholder here, so the control becomes
                    // visible with the placeholder while the real image loads.
                    imageView.setImageDrawable(placeHolderDrawable);
                    control.requestInflate();
                    control.setVisible(true);
                } catch (Exception e) {
                }
            }
        };
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Object previous = imageView.getTag(R.id.icon);
                // A fresh target is never equal to the previous tag, so in practice any earlier
                // Target on this view is cancelled and dropped from the pending set.
                if (previous instanceof Target && previous != target) {
                    picasso.cancelRequest((Target) previous);
                    pendingTargets.remove(previous);
                }
                imageView.setTag(R.id.icon, target);
                // The target must be added before into(), because a cached bitmap can be delivered
                // synchronously and remove it during that call.
                pendingTargets.add(target);
                // RGB_565 uses 2 bytes per pixel, so a full 256x256 result takes 256 * 256 * 2 =
                // 131072 bytes, half the size of ARGB_8888.
                picasso.load(url).placeholder(R.drawable.preview_icon).error(R.drawable.preview_icon).resize(imageWidth, imageHeight).centerCrop().onlyScaleDown().config(Bitmap.Config.RGB_565).into(target);
            }
        });
    }

    /**
     * This only stores the reference; nothing is requested until onStart, which reads the id from
     * it.
     */
    public void setShortAppInfo(ShortAppInfo info) {
        shortAppInfo = info;
    }

    /**
     * A status 1 event refreshes every panel; any panel whose view has not inflated yet skips the
     * update, and its inflate listener fills it later.
     */
    public void onEvent(MarketDetailsEvent event) {
        // State is updated for every status, but appInfo only for status 1. Other statuses keep any
        // earlier appInfo and change only the status text.
        state = event.status;
        if (state == 1) {
            appInfo = event.appInfo;
            updateHeader();
            updateAdditionalInfo();
            updateDescription();
            updateSaveButton();
            updateMenuState();
        }
        updateStatusText();
    }

    /**
     * Runs on every header render as well as on new data. It re-lays out the menu when it has
     * items, moves the menu 1 unit below the header, and shows the arrows only when there is at
     * least one screenshot.
     */
    private void updateMenuState() {
        float alpha = 0f;
        if (screenshotsMenu != null) {
            final int count = screenshotsAdapter.getItemCount();
            if (count > 0) {
                screenshotsMenu.invalidateLayout();
            }
            if (headerControl != null) {
                screenshotsMenu.setY(headerControl.getBottom() + 1);
            }
            if (count != 0) {
                alpha = 1f;
            }
        }
        if (leftArrowButton != null) {
            leftArrowButton.setAlpha(alpha);
        }
        if (rightArrowButton != null) {
            rightArrowButton.setAlpha(alpha);
        }
    }

    /**
     * Both conditions are needed, because a later status 0 or 2 event keeps the old appInfo and
     * the panels must not be rewritten then.
     */
    private boolean isDataReady() {
        return appInfo != null && state == 1;
    }

    /**
     * Needs both button views inflated and a non-empty id. It centres the button vertically on the
     * header; for example, a header spanning y -7 to -3 puts the button at y -5.
     */
    private void updateSaveButton() {
        if (installLabelView != null && installIconView != null && shortAppInfo != null && !TextUtils.isEmpty(shortAppInfo.getId())) {
            installed = isPackageInstalled(shortAppInfo.getId(), getResourcesManager().getContext());
            installLabelView.setText(installed ? R.string.saved : R.string.save);
            installIconView.setImageResource(installed ? R.drawable.saved : R.drawable.save);
            installButtonControl.requestInflate();
            if (headerControl != null) {
                installButtonControl.setY((headerControl.getTop() + headerControl.getBottom()) / 2f);
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package; that exception is caught
     * here and becomes false, as does an empty name.
     */
    private boolean isPackageInstalled(final String packageName, final Context context) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * titleView is used as the inflation check for all four header views, which are set together.
     * The score is divided by 5.0, so a score of 4 gives the rating view 0.8.
     */
    private void updateHeader() {
        if (isDataReady() && titleView != null) {
            titleView.setText(appInfo.getTitle());
            ratingView.setScore(shortAppInfo.getScore() / 5.0);
            // The datePublished meta value is put into the market_text2 format string using
            // English locale rules.
            dateView.setText(String.format(Locale.ENGLISH, getString(R.string.market_text2), appInfo.getMetaValue("datePublished")));
            loadImage(iconView, headerControl, appInfo.getIconUrl());
            headerControl.requestInflate();
        }
    }

    private void updateDescription() {
        if (isDataReady() && descriptionView != null) {
            descriptionView.setText(formatHtml(appInfo.getDescription()));
            descriptionControl.requestInflate();
        }
    }

    /**
     * Parts are joined with <br/>, so ["Fixes", "Faster"] becomes "Fixes<br/>Faster". Meta entries
     * whose key is in metaKeys and that have a non-empty label become "<b>Label</b> value" lines.
     * Parts and values go into the HTML as-is.
     */
    private void updateAdditionalInfo() {
        if (isDataReady() && infoTextView != null) {
            whatsNewTitleView.setText(String.format(Locale.ENGLISH, getString(R.string.market_additional_whatsnew), appInfo.getMetaValue("softwareVersion")));
            final ArrayList<String> whatsNewParts = appInfo.getWhatsNew();
            final StringBuilder stringBuilder = new StringBuilder();
            for (String part : whatsNewParts) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("<br/>");
                }
                stringBuilder.append(part);
            }
            whatsNewTextView.setText(formatHtml(stringBuilder.toString()));
            final ArrayList<MetaInfo> metaInfos = appInfo.getMetaInfos();
            // The builder is emptied and reused for the meta lines, so no what's-new text carries
            // over into them.
            stringBuilder.delete(0, stringBuilder.length());
            for (MetaInfo metaInfo : metaInfos) {
                final String key = metaInfo.getKey();
                if (!TextUtils.isEmpty(metaInfo.getLabel()) && !TextUtils.isEmpty(key) && metaKeys.contains(key)) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("<br/>");
                    }
                    stringBuilder.append("<b>").append(metaInfo.getLabel()).append("</b> ").append(metaInfo.getValue());
                }
            }
            infoTextView.setText(formatHtml(stringBuilder.toString()));
            additionalControl.requestInflate();
        }
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        if (!super.onClick(control)) {
            if (state == 2) {
                requestDetails();
            }
        }
        return true;
    }

    /**
     * States other than 0, 1 and 2 leave the status box unchanged.
     */
    private void updateStatusText() {
        switch (state) {
            case 0:
                statusBox.setText(getString(R.string.loading));
                statusBox.setTargetAlpha(1f);
                break;
            case 1:
                statusBox.setTargetAlpha(0f);
                break;
            case 2:
                statusBox.setText(getString(R.string.touch_to_update));
                statusBox.setTargetAlpha(1f);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setZ(0);
        setTargetAlpha(1f);
        if (appInfo == null) {
            requestDetails();
        }
        try {
            EventBus.getDefault().post(new OrientationListenerEvent(false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The panels are hidden at once, and their render listeners fade them back in while appInfo is
     * set. state is not changed here, so the status text stays as it was until the next
     * MarketDetailsEvent arrives.
     */
    private void requestDetails() {
        headerControl.setAlpha(0f);
        installButtonControl.setAlpha(0f);
        additionalControl.setAlpha(0f);
        descriptionControl.setAlpha(0f);
        updateStatusText();
        final Bundle bundle = new Bundle();
        bundle.putString("packageName", shortAppInfo.getId());
        // The locale sent with the request is always "en", whatever the device locale is.
        bundle.putString("locale", "en");
        eventBus.post(new MarketRequestEvent(2, bundle));
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        final ArrayList<ActionItem> result = new ArrayList<ActionItem>();
        result.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        return result;
    }

    @Override
    public void onActionClicked(int actionId) {
        dismiss();
    }

    /**
     * Android N and later take a mode flag, and FROM_HTML_MODE_LEGACY keeps the parsing of the
     * older single-argument call, so both branches format the same way.
     */
    public static Spanned formatHtml(String html) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }
}
