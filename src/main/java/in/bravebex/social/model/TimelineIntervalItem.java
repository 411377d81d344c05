/*
 * Mutable holder for one slice of a timeline: an index, a count and the resource items in that
 * slice, all set and read through plain accessors that do no checks.
 */
package in.bravebex.social.model;

import java.util.List;

public class TimelineIntervalItem
{
    private int mIndex;
    private int mCount;
    private List<ResourceItem> mItems;

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int mIndex) {
        this.mIndex = mIndex;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int mCount) {
        this.mCount = mCount;
    }

    public List<ResourceItem> getItems() {
        return mItems;
    }

    public void setItems(List<ResourceItem> mItems) {
        this.mItems = mItems;
    }
}
