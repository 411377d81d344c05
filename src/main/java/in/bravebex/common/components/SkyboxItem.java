package in.bravebex.common.components;

import android.support.annotation.DrawableRes;

/**
 * A right id of -1 means none; check hasRightResId before using it.
 */
public class SkyboxItem {
    @DrawableRes private final int leftResId;
    @DrawableRes private final int rightResId;
    @DrawableRes private final int thumbnailResId;
    private final String name;

    /**
     * With one resource the thumbnail id repeats the left and there is no right.
     */
    public SkyboxItem(@DrawableRes int leftResId, String name) {
        this.leftResId = leftResId;
        this.rightResId = -1;
        this.thumbnailResId = leftResId;
        this.name = name;
    }

    /**
     * No right image; the left and thumbnail ids are given separately.
     */
    public SkyboxItem(@DrawableRes int leftResId, @DrawableRes int thumbnailResId, String name) {
        this.leftResId = leftResId;
        this.rightResId = -1;
        this.thumbnailResId = thumbnailResId;
        this.name = name;
    }

    public SkyboxItem(@DrawableRes int leftResId, @DrawableRes int rightResId, @DrawableRes int thumbnailResId, String name) {
        this.leftResId = leftResId;
        this.rightResId = rightResId;
        this.thumbnailResId = thumbnailResId;
        this.name = name;
    }

    @DrawableRes
    public int getLeftResId() {
        return leftResId;
    }

    @DrawableRes
    public int getRightResId() {
        return rightResId;
    }

    /**
     * Only -1 counts as absent; any other value, including 0, is taken as present.
     */
    public boolean hasRightResId() {
        return rightResId != -1;
    }

    public int getThumbnailResId() {
        return thumbnailResId;
    }

    public String getName() {
        return name;
    }
}
