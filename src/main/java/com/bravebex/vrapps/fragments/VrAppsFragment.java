/*
 * init builds a column menu that fills the fragment plus two arrow buttons just outside its left
 * and right edges; setApps copies a new list and invalidates the menu's layout. The menu pulls
 * everything through the adapter from createMenuAdapter, which reads the apps field: it creates
 * item views from the vrapps_item layout, binds title, icon and a click that launches the package,
 * and clears them again on recycle and destroy. Focus on an arrow, not a click, moves the menu one
 * snap.
 */
package com.bravebex.vrapps.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravebex.vrapps.components.AppItem;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.menus.AbstractColumnsMenuControl;
import in.bravebex.common.controls.menus.AbstractMenuAdapter;
import in.bravebex.common.events.OrientationListenerEvent;
import in.bravebex.common.framework.ControlsBuilder;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.utils.HLog;
import in.bravebex.market.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the apps the user has added, laid out like InstalledAppsScene (5 visible columns of 1 to
 * 3 items); a tap starts the app. Looking at an arrow scrolls the grid one column.
 */
public class VrAppsFragment extends FrameLayout {
    private static final String TAG = VrAppsFragment.class.getSimpleName();

    private final LayoutInflater inflater;
    /**
     * Created in init; null until then.
     */
    private AbstractColumnsMenuControl<ViewControl> appsMenu = null;
    /**
     * Null until setApps; the adapter reports zero items meanwhile.
     */
    private List<AppItem> apps = null;

    public VrAppsFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        inflater = LayoutInflater.from(resourcesManager.getContext());
    }

    @Override
    public void init() {
        super.init();
        final float w = getWidth();
        final float h = getHeight();

        appsMenu = new AbstractColumnsMenuControl<>(getResourcesManager());
        ControlsBuilder.applyLayout(appsMenu, w / 2f, h / 2f, 0f, 0.5f, 0.5f, w, h);
        appsMenu.setAdapter(createMenuAdapter());
        addControl(appsMenu);

        addControl(createArrow(R.drawable.arrow_left_normal, R.drawable.arrow_left_pressed, -1.5f, false));
        // The arrows sit 1.5 units left of the menu's left edge and 1.5 units right of its right
        // edge, at mid height.
        addControl(createArrow(R.drawable.arrow_right_normal, R.drawable.arrow_right_pressed, w + 1.5f, true));
    }

    /**
     * The list is copied, so later changes to the event's list do not alter what the grid binds.
     */
    public void setApps(List<AppItem> apps) {
        this.apps = new ArrayList<>(apps);
        // appsMenu is created in init, so setApps must only be called after init.
        appsMenu.invalidateLayout();
    }

    private ButtonControl createArrow(int normalRes, int focusedRes, float x, final boolean forward) {
        final ButtonControl arrow = new ButtonControl();
        final Bitmap normal = BitmapFactory.decodeResource(getResourcesManager().getResources(), normalRes);
        final Bitmap focused = BitmapFactory.decodeResource(getResourcesManager().getResources(), focusedRes);
        arrow.setBitmaps(normal, focused);
        normal.recycle();
        focused.recycle();
        ControlsBuilder.applyLayout(arrow, x, getHeight() / 2f, -1f, 0.5f, 0.5f, 4f, 4f);
        arrow.setFocusedScale(1f);
        arrow.setFocusEventsMode(1);
        // Scrolling happens as soon as the arrow gains focus; losing focus does nothing, so
        // another snap needs focus to be gained again.
        arrow.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {
                if (forward) {
                    appsMenu.snapForward();
                } else {
                    appsMenu.snapBackward();
                }
            }

            @Override
            public void onFocusLost(Control control) {
            }
        });
        return arrow;
    }

    private AbstractMenuAdapter<ViewControl> createMenuAdapter() {
        return new AbstractMenuAdapter<ViewControl>() {
            @Override
            public int getItemCount() {
                return apps == null ? 0 : apps.size();
            }

            @Override
            public void bindItem(ViewControl view, int index) {
                // item is captured by the click listener below, so a tap launches the app bound
                // here until the view is recycled or bound again.
                final AppItem item = apps.get(index);
                ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
                ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
                view.setOnClickListener(new OnControlClick() {
                    @Override
                    public void click(Control control) {
                        launchApp(item.getPackageName());
                    }
                });
                // The view is re-inflated after its content is set, then shown, since recycleItem
                // hid it.
                view.requestInflate();
                view.setVisible(true);
            }

            @Override
            public ViewControl createItem(float width, float height) {
                final ViewControl view = new ViewControl(getResourcesManager());
                view.setPivot(0.5f, 0.5f);
                view.setFixedSize(width, height);
                // Inflated with no parent; the view takes the width and height the menu passes in
                // through setFixedSize.
                view.setView(inflater.inflate(R.layout.vrapps_item, null));
                return view;
            }

            @Override
            public void destroyItem(ViewControl view) {
                // drops the app icon the inflated view still holds
                ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(null);
            }

            @Override
            public void recycleItem(ViewControl view) {
                // Clearing the listener keeps a recycled view from launching the app it showed
                // before it is bound again.
                view.setOnClickListener(null);
                view.setVisible(false);
            }

            @Override
            public int getColumnCount() {
                final int count = getItemCount();
                // Gives 1 for up to 5 apps, 2 for 6 to 10 and 3 for more; e.g. 7 apps give 2, 11
                // give 3 and 0 apps give 1.
                return count <= 10 ? count <= 5 ? 1 : 2 : 3;
            }

            @Override
            public int getRowCount() {
                return 5;
            }
        };
    }

    /**
     * The orientation listener is switched on before leaving, as DetailsScene does when it starts
     * an app.
     */
    private void launchApp(String packageName) {
        getSoundManager().playSound(1);
        // Posted before the launch intent is looked up, so it goes out even when the package
        // cannot be started.
        EventBus.getDefault().post(new OrientationListenerEvent(true));
        final Context context = getResourcesManager().getContext();
        // getLaunchIntentForPackage gives null when the package has no launcher activity, for
        // example once it is uninstalled; that case is only logged.
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        } else {
            HLog.error(TAG, "no launch intent for " + packageName);
        }
    }
}
