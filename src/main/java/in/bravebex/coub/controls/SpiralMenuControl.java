package in.bravebex.coub.controls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.ImageProvider;
import in.bravebex.common.controls.OnControlSelect;
import in.bravebex.common.controls.menus.MenuAdapter;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.video.R;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The engine's spiral menu, with its selector and arrows, over a list that grows page by page.
 * notifyItemsAdded lays the items out again for the longer list. Every move of the selection
 * (a rebuild that re-creates the selected item included) is told to the start-rotate listener
 * before the select listener gets the newly selected item. While fewer than itemsNumber items lie
 * beyond the selection, the items supplier is asked for more, once for each length of the list.
 */
public class SpiralMenuControl extends in.bravebex.common.controls.menus.SpiralMenuControl {
    private final int itemsNumber;
    /**
     * The list index each item control was bound to.
     */
    private final Map<Control, Integer> indices = new IdentityHashMap<>();
    private MenuAdapter adapter = null;
    private OnControlSelect selectListener = null;
    private ItemsSupplier itemsSupplier = null;
    private OnStartRotateListener startRotateListener = null;
    /**
     * The list length at which more items were last asked for.
     */
    private int requestedCount = -1;

    public SpiralMenuControl(int itemsNumber, final ResourcesManager resourcesManager) {
        super(resourcesManager);
        this.itemsNumber = itemsNumber;

        final ImageControl selector = new ImageControl();
        selector.setImageProvider(new ImageProvider() {
            @Override
            public Bitmap getImage() {
                return BitmapFactory.decodeResource(resourcesManager.getResources(), R.drawable.menu_select);
            }
        });
        setSelector(selector);
        setLeftArrow(createArrow(R.drawable.arrow_left_normal, R.drawable.arrow_left_pressed));
        setRightArrow(createArrow(R.drawable.arrow_right_normal, R.drawable.arrow_right_pressed));

        super.setSelectListener(new OnControlSelect() {
            @Override
            public void selected(Control host) {
                if (startRotateListener != null) {
                    startRotateListener.onStartRotate();
                }
                if (selectListener != null) {
                    selectListener.selected(host);
                }
                final Integer index = indices.get(host);
                final int count = adapter.getCount();
                if (itemsSupplier != null && index != null && count - 1 - index < SpiralMenuControl.this.itemsNumber
                        && count != requestedCount) {
                    requestedCount = count;
                    itemsSupplier.onMoreItemsRequest();
                }
            }
        });
    }

    private ButtonControl createArrow(int normalRes, int focusedRes) {
        final ButtonControl arrow = new ButtonControl();
        final Bitmap normal = BitmapFactory.decodeResource(getResourcesManager().getResources(), normalRes);
        final Bitmap focused = BitmapFactory.decodeResource(getResourcesManager().getResources(), focusedRes);
        arrow.setBitmaps(normal, focused);
        normal.recycle();
        focused.recycle();
        return arrow;
    }

    /**
     * Records which list index each control is bound to, on the way to the given adapter.
     */
    @Override
    public void setAdapter(final MenuAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter == null ? null : new MenuAdapter() {
            @Override
            public Control createControl() {
                return adapter.createControl();
            }

            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public void bindControl(Control control, int index) {
                indices.put(control, index);
                adapter.bindControl(control, index);
            }
        });
    }

    @Override
    public void setSelectListener(OnControlSelect listener) {
        selectListener = listener;
    }

    public void setItemsSupplier(ItemsSupplier itemsSupplier) {
        this.itemsSupplier = itemsSupplier;
    }

    public void setOnStartRotateListener(OnStartRotateListener listener) {
        startRotateListener = listener;
    }

    /**
     * The adapter's list has grown by count items.
     */
    public void notifyItemsAdded(int count) {
        indices.clear();
        requestRebuild();
    }

    /**
     * The adapter's list was emptied: every item goes, and the next items start from the first.
     */
    public void removeControls() {
        clearItems();
        indices.clear();
        requestedCount = -1;
        requestRebuild();
    }

    public interface ItemsSupplier {
        void onMoreItemsRequest();
    }

    public interface OnStartRotateListener {
        void onStartRotate();
    }
}
