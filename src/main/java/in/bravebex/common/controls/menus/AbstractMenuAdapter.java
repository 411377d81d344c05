/*
 * Supplies the item count, creates, binds, recycles and destroys item controls, and gives the
 * column and row counts a columns menu uses to size its grid.
 */
package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;

public interface AbstractMenuAdapter<T extends Control> {
    int getItemCount();
    void bindItem(T item, int index);
    T createItem(float width, float height);
    void destroyItem(T item);
    void recycleItem(T item);

    /**
     * Return column count
     */
    int getColumnCount();

    /**
     * Return rows per page
     */
    int getRowCount();
}
