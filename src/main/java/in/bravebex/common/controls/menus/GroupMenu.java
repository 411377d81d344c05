/*
 * Shows several groups of alternative controls side by side, each group displaying only its
 * currently selected item in a single slot. init() builds every control from the GroupMenuAdapter,
 * so the adapter and frames must be set first; the Builder supplies the frames. Layout is deferred
 * to onUpdate through needsLayout. Each control's uid encodes its group and item, and focus events
 * store that uid. onDraw decodes it to draw a left and right frame around every visible item,
 * switching the frame to its active image for the focused one.
 */
package in.bravebex.common.controls.menus;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import in.bravebex.common.R;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.DoubleImageControl;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.OnControlSelect;
import in.bravebex.common.framework.ResourcesManager;

import java.util.Arrays;

public class GroupMenu extends FrameLayout implements OnControlClick, OnControlFocus {
    protected OnControlSelect selectListener = null;

    private float itemWidth = 3f;
    private float itemHeight = 3f;
    /**
     * Computed at field initialisation from itemHeight, which is declared and set above it.
     */
    private float frameWidth = itemHeight * 0.2835821f;
    private float groupGap = 0.5f;
    private float itemGap = 0.3f;

    /**
     * -1 means nothing is focused: -1 / 100 is 0 and -1 % 100 is -1 in Java, so no item index
     * matches it in onDraw.
     */
    private int selectedUid = -1;

    private GroupMenuAdapter adapter = null;
    private DoubleImageControl rightFrame = null;
    private DoubleImageControl leftFrame = null;

    private GroupItem[] groups = null;
    /**
     * selectedIndices holds the chosen item index for each group, all starting at 0.
     */
    private int[] selectedIndices = null;

    private boolean needsLayout = false;

    public GroupMenu(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    @Override
    public void init() {

        int count = adapter.getGroupsCount();
        groups = new GroupItem[count];

        selectedIndices = new int[count];
        Arrays.fill(selectedIndices, 0);

        // Total width is the item slots plus a gap and two frames between neighbouring groups. For
        // example, 3 groups give 9 + 2 * (0.5 + 2 * frameWidth). The max() clamps the negative
        // term for 0 groups.
        setSize(count * itemWidth + Math.max((count - 1) * (groupGap + frameWidth * 2), 0f), itemHeight);

        for(int groupIndex = 0; groupIndex < count; groupIndex++) {
            int itemsCount = adapter.getCount(groupIndex);

            GroupItem group = new GroupItem();
            groups[groupIndex] = group;
            group.items = new MenuItem[itemsCount];

            for(int itemIndex = 0; itemIndex < itemsCount; itemIndex++) {
                MenuItem item = new MenuItem();
                group.items[itemIndex] = item;

                final Control control = adapter.createControl(groupIndex, itemIndex);
                // The uid packs the group and item as group * 100 + item, so a group must have
                // fewer than 100 items for onDraw to decode it correctly.
                control.setUid(groupIndex * 100 + itemIndex);
                control.setOnFocusListener(this);
                control.setOnClickListener(this);
                item.control = control;

                control.setSize(itemWidth, itemHeight);
                addControl(control);
            }
        }

        leftFrame.setSize(frameWidth, itemHeight);
        leftFrame.setPivot(1f, 0f);

        rightFrame.setSize(frameWidth, itemHeight);

        // The frames are parented but never added with addControl, so this class updates, draws
        // and dismisses them itself.
        leftFrame.setParent(getControlsGroupParent());
        rightFrame.setParent(getControlsGroupParent());

        leftFrame.init();
        rightFrame.init();

        needsLayout = true;
    }

    private void layoutGroups() {
        int count = adapter.getGroupsCount();

        float tx = 0f;

        for(int groupIndex = 0; groupIndex < count; groupIndex++) {
            GroupItem group = groups[groupIndex];

            int itemsCount = group.items.length;

            int selectedIndex = selectedIndices[groupIndex];
            int itemPtr = 0;

            // Every item in a group goes to the same x, with the selected one first and the rest
            // in order, skipping it. For example, with 3 items and index 1 selected, the order is
            // 1, 0, 2. Only the first is made visible.
            for(int itemIndex = 0; itemIndex < itemsCount; itemIndex++) {
                MenuItem item;

                if(itemIndex == 0) {
                    item = group.items[selectedIndex];
                } else {
                    if(itemPtr == selectedIndex) itemPtr++;

                    item = group.items[itemPtr++];
                }

                Control control = item.control;

                item.x = tx;
                item.y = 0f;

                control.setPosition(tx, 0f, 0f);
                control.setVisible(itemIndex == 0);
            }

            // Advances by the item width, the group gap and the two frame widths.
            tx += itemWidth + (groupGap + frameWidth * 2);
        }
    }

    /**
     * The new index must be within that group's item count, because layoutGroups reads group.items
     * at that index. Layout only reruns when the value changes.
     */
    public void setSelectedIndex(int groupIndex, int newSelectedIndex) {
        if(selectedIndices[groupIndex] != newSelectedIndex) {
            selectedIndices[groupIndex] = newSelectedIndex;
            needsLayout = true;
        }
    }

    @Override
    public void onUpdate(long timeDelta) {
        super.onUpdate(timeDelta);

        if(needsLayout) {
            needsLayout = false;
            layoutGroups();
        }

        leftFrame.onUpdate(timeDelta);
        rightFrame.onUpdate(timeDelta);
    }

    @Override
    public void onDraw(float[] viewportMatrix, float[] viewportModelMatrix, float[] worldMatrix, int parentSoC) {
        super.onDraw(viewportMatrix, viewportModelMatrix, worldMatrix, parentSoC);

        int count = adapter.getGroupsCount();
        // Decodes the uid packed in init back into group and item.
        int selectedGroup = selectedUid / 100;
        int selectedIndex = selectedUid % 100;
        for(int groupIndex = 0; groupIndex < count; groupIndex++) {
            GroupItem group = groups[groupIndex];

            int itemsCount = group.items.length;

            for(int itemIndex = 0; itemIndex < itemsCount; itemIndex++) {
                MenuItem item = group.items[itemIndex];

                if(item.control.isVisible()) {

                    boolean focused = groupIndex == selectedGroup && itemIndex == selectedIndex;

                    // The same two frame controls are reused for every visible item: each time
                    // they are repositioned, switched to active (1) or inactive (0), and drawn.
                    leftFrame.setProgress(focused ? 1f : 0f);
                    rightFrame.setProgress(focused ? 1f : 0f);

                    float px = item.control.getX();
                    float py = item.control.getY();
                    // The frames are drawn 0.1 units back on z from the item, with the right frame
                    // one item width to the right.
                    float pz = item.control.getZ() - 0.1f;

                    leftFrame.setPosition(px, py, pz);
                    rightFrame.setPosition(px + itemWidth, py, pz);

                    leftFrame.onDraw(viewportMatrix, viewportModelMatrix, worldMatrix, parentSoC);
                    rightFrame.onDraw(viewportMatrix, viewportModelMatrix, worldMatrix, parentSoC);
                }
            }
        }
    }

    public void setAdapter(GroupMenuAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onFocusGained(Control item) {
        selectedUid = (int)item.getUid();
    }

    @Override
    public void onFocusLost(Control item) {
        if(selectedUid == item.getUid()) {
            selectedUid = -1;
        }
    }

    @Override
    public void click(Control control) {
        if(selectListener != null) {
            selectListener.selected(control);
        }
    }

    private void setFrames(DoubleImageControl leftFrame, DoubleImageControl rightFrame) {
        this.leftFrame = leftFrame;
        this.rightFrame = rightFrame;
    }

    @Override
    public void dismiss() {

        // The frames are not children, so they are dismissed here before the parent's dismiss.
        if(leftFrame != null) {
            leftFrame.dismiss();
        }

        if(rightFrame != null) {
            rightFrame.dismiss();
        }

        super.dismiss();
    }

    public void setSelectListener(OnControlSelect selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * The menu has no index data of its own; what shows comes from child controls and the frames
     * drawn in onDraw.
     */
    @Override
    public char[] getIndices() {
        return null;
    }

    @Override
    public int getIndicesCount() {
        return 0;
    }

    public static class Builder {
        final ResourcesManager resourcesManager;

        public Builder(ResourcesManager resourcesManager) {
            this.resourcesManager = resourcesManager;
        }

        /**
         * Each frame loads an inactive and an active texture. The bitmaps are recycled right after
         * loadTextures, so it must use their pixels during that call.
         */
        public GroupMenu build() {

            GroupMenu control = new GroupMenu(resourcesManager);

            /**
             * Init frames
             */
            Resources r = resourcesManager.getResources();
            DoubleImageControl left = new DoubleImageControl();
            Bitmap l1 = BitmapFactory.decodeResource(r, R.drawable.group_frame_left_inactive);
            Bitmap l2 = BitmapFactory.decodeResource(r, R.drawable.group_frame_left_active);
            left.loadTextures(l1, l2);
            l1.recycle();
            l2.recycle();

            DoubleImageControl right = new DoubleImageControl();
            Bitmap r1 = BitmapFactory.decodeResource(r, R.drawable.group_frame_right_inactive);
            Bitmap r2 = BitmapFactory.decodeResource(r, R.drawable.group_frame_right_active);
            right.loadTextures(r1, r2);
            r1.recycle();
            r2.recycle();

            control.setFrames(left, right);
            return control;
        }
    }

    private class GroupItem {
        public MenuItem[] items = null;
    }

    /**
     * x and y record the slot assigned in layoutGroups.
     */
    private class MenuItem {
        public Control control;
        public float x, y;
    }
}
