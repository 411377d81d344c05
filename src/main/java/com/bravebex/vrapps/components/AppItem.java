/*
 * Holds one app's package name, icon and title, plus a mutable selection flag. Sorting goes by
 * title ignoring case, while equals and hashCode use only the package name. Two items can
 * therefore compare as 0 yet be unequal.
 */
package com.bravebex.vrapps.components;

import android.graphics.drawable.Drawable;

public class AppItem implements Comparable {
    private final String packageName;
    private final Drawable icon;
    private final String title;
    private boolean selected = false;

    public AppItem(String packageName, Drawable icon, String title) {
        this.packageName = packageName;
        this.icon = icon;
        this.title = title;
    }

    @Override
    public int compareTo(Object o) {
        // An argument that is not an AppItem throws ClassCastException here.
        return compareByTitle((AppItem)o);
    }

    public int compareByTitle(AppItem other) {
        return title.compareToIgnoreCase(other.title);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppItem appItem = (AppItem) o;

        return packageName.equals(appItem.packageName);

    }

    @Override
    public int hashCode() {
        return packageName != null ? packageName.hashCode() : 0;
    }

    public String getTitle() {
        return title;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * selected is the only mutable field and plays no part in equality or ordering.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
