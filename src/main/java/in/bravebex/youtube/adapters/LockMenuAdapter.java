/*
 * Feeds a one-column paged menu with lock-mode entries. The menu asks for item and row counts,
 * creates holders, binds each one to an entry by index, lays it in or out, and recycles or
 * destroys it. Each bound holder shows the entry's title and one of three icons. Its focus
 * listener picks the sprite and text colour by comparing the holder's index with the shared
 * selectedIndex. A click on the row, label or icon sets selectedIndex and reports that entry's
 * mode and index to the listener.
 */
package in.bravebex.youtube.adapters;

import android.graphics.Color;
import android.text.TextUtils;

import in.bravebex.common.components.Sprite;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.SpriteControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.AbstractPageMenuControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.youtube.fragments.LockModeFragment;

import java.util.List;

public class LockMenuAdapter implements AbstractPageMenuControl.AbstractPageMenuAdapter<LockMenuAdapter.LockItemHolder> {
    public interface OnLockItemClickListener {
        void onItemClick(LockModeFragment.LockMode mode, int index);
    }

    private ResourcesManager resources;
    private OnLockItemClickListener listener;
    private List<LockModeFragment.LockModeItem> items;

    /**
     * Index of the entry styled as active. A click updates it, and each holder compares its own
     * captured index against it only on focus changes, so other rows keep their current styling
     * until their focus changes.
     */
    private int selectedIndex;

    public LockMenuAdapter(final ResourcesManager resources, final OnLockItemClickListener listener, final List<LockModeFragment.LockModeItem> items, int selectedIndex) {
        this.resources = resources;
        this.listener = listener;
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    /**
     * Replaces the list and selection. Holders bound earlier still read items through the index
     * captured in their listeners, so they show the new list only after they are bound again.
     */
    public void setItems(final List<LockModeFragment.LockModeItem> items, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public LockItemHolder createItem(final float itemWidth, final float itemHeight) {
        // The holder is always sized 3.5 by 1; the itemWidth and itemHeight passed in are not
        // used.
        final LockItemHolder holder = new LockItemHolder(resources);

        holder.setSize(3.5f, 1f);
        holder.setSortIndex(40);
        return holder;
    }

    @Override
    public void recycleItem(final LockItemHolder holder) {
        // Recycling takes the label and icon out of the holder; init is what creates them.
        holder.removeControls();
    }


    @Override
    public void bindItem(final LockItemHolder holder, final int index, final int rowIndex) {
        // One listener is shared by the row, label and icon, so a click on any of them records
        // this index as selected before the listener is notified with the entry's mode.
        final OnControlClick onClickListener = new OnControlClick() {
            @Override
            public void click(Control control) {
                selectedIndex = index;           
                listener.onItemClick(items.get(index).mode, index);
            }
        };

        holder.label.setText(items.get(index).title);
        holder.label.setOnClickListener(onClickListener);

        // Each sprite is looked up only when its icon name is non-empty. Otherwise the holder
        // keeps whatever sprite the field already held, which can come from an earlier binding or
        // be null.
        if(!TextUtils.isEmpty(items.get(index).activeIcon)) {
            holder.activeSprite = resources.findSprite(items.get(index).activeIcon);
        }
        if(!TextUtils.isEmpty(items.get(index).hoverIcon)) {
            holder.focusSprite = resources.findSprite(items.get(index).hoverIcon);
        }
        if(!TextUtils.isEmpty(items.get(index).normalIcon)) {
            holder.idleSprite = resources.findSprite(items.get(index).normalIcon);
        }

        holder.icon.setSprite(holder.idleSprite);
        holder.icon.setOnClickListener(onClickListener);

        holder.setFocusable(true);
        holder.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {
                // Focused: a non-selected row shows the hover sprite with lighter orange text, and
                // the selected row shows the active sprite with the deeper orange.
                if(index != selectedIndex) {
                    holder.icon.setSprite(holder.focusSprite);
                    holder.label.setTextColor(Color.parseColor("#F19447"));
                } else {
                    holder.icon.setSprite(holder.activeSprite);
                    holder.label.setTextColor(Color.parseColor("#F78000"));
                }
            }

            @Override
            public void onFocusLost(Control control) {
                // Unfocused: a non-selected row goes back to the idle sprite and white text, and
                // the selected row keeps its active styling.
                if(index != selectedIndex) {
                    holder.icon.setSprite(holder.idleSprite);
                    holder.label.setTextColor(Color.WHITE);
                } else {
                    holder.icon.setSprite(holder.activeSprite);
                    holder.label.setTextColor(Color.parseColor("#F78000"));
                }
            }
        });
        holder.setOnClickListener(onClickListener);
        holder.setVisible(true);
    }

    @Override
    public void destroyItem(final LockItemHolder holder) {
        holder.setVisible(false);
    }

    @Override
    public int getColumnCount() {
        // One column with one row per item, so the row count equals the item count.
        return 1;
    }

    @Override
    public int getRowCount() {
        return items.size();
    }

    @Override
    public void layoutItemIn(final LockItemHolder holder, final int row, final float itemX, final float itemY) {
        // Laying in places the holder at the given x and y, at depth 0, and makes it opaque.
        // Laying out only fades it to transparent and leaves its position unchanged.
        holder.setPosition(itemX, itemY, 0.0f);
        holder.setAlpha(1);
    }

    @Override
    public void layoutItemOut(final LockItemHolder holder, final int row, final float itemX, final float itemY) {
        holder.setAlpha(0);
    }

    /**
     * Row control with a text label and an icon placed at fractions of the holder's own size, so
     * init depends on the size already set when it runs.
     */
    public static class LockItemHolder extends FrameLayout {

        private TextboxControl label;
        private SpriteControl icon;
        public Sprite idleSprite;
        public Sprite activeSprite;
        public Sprite focusSprite;

        public LockItemHolder(ResourcesManager resources) {
            super(resources);
        }

        @Override
        public void init() {
            super.init();

            label = new TextboxControl();
            // The label spans 10% to 80% of the width, and the icon starts at 75% with 12.5%
            // margins above and below. If the holder is 3.5 by 1 when init runs, the label is 2.45
            // wide at x 0.35, and the icon is 0.7 by 0.75 at x 2.625, y 0.125.
            label.setSize(getWidth()*0.7f, getHeight());
            label.setX(getWidth()*0.1f);
            label.setTextColor(Color.WHITE);
            label.setBackgroundColor(Color.TRANSPARENT);
            label.setPadding(1f);
            label.setAlpha(1);
            label.setSortIndex(35);
            addControl(label);

            icon = new SpriteControl();
            icon.setSize(getWidth()*0.2f, getHeight()*0.75f);
            icon.setX(getWidth()*0.75f);
            icon.setY(getHeight()*0.125f);
            icon.setSortIndex(35);
            addControl(icon);
        }

        /**
         * Undoes the two addControl calls made in init.
         */
        public void removeControls() {
            removeControl(label);
            removeControl(icon);
        }
    }
}
