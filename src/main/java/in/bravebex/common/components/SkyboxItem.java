package in.bravebex.common.components;

import android.support.annotation.DrawableRes;

/**
 * A secondary id of -1 means none; check hasSecondaryResId before using it.
 */
public class SkyboxItem {
    @DrawableRes private final int primaryResId;
    @DrawableRes private final int secondaryResId;
    @DrawableRes private final int tertiaryResId;
    private final String name;

    /**
     * With one resource the tertiary id repeats the primary and there is no secondary.
     */
    public SkyboxItem(@DrawableRes int primaryResId, String name) {
        this.primaryResId = primaryResId;
        this.secondaryResId = -1;
        this.tertiaryResId = primaryResId;
        this.name = name;
    }

    /**
     * No secondary image; the primary and tertiary ids are given separately.
     */
    public SkyboxItem(@DrawableRes int primaryResId, @DrawableRes int tertiaryResId, String name) {
        this.primaryResId = primaryResId;
        this.secondaryResId = -1;
        this.tertiaryResId = tertiaryResId;
        this.name = name;
    }

    public SkyboxItem(@DrawableRes int primaryResId, @DrawableRes int secondaryResId, @DrawableRes int tertiaryResId, String name) {
        this.primaryResId = primaryResId;
        this.secondaryResId = secondaryResId;
        this.tertiaryResId = tertiaryResId;
        this.name = name;
    }

    @DrawableRes
    public int getPrimaryResId() {
        return primaryResId;
    }

    @DrawableRes
    public int getSecondaryResId() {
        return secondaryResId;
    }

    /**
     * Only -1 counts as absent; any other value, including 0, is taken as present.
     */
    public boolean hasSecondaryResId() {
        return secondaryResId != -1;
    }

    public int getTertiaryResId() {
        return tertiaryResId;
    }

    public String getName() {
        return name;
    }
}
