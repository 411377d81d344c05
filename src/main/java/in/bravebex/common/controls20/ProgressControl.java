/*
 * Shows a progress bar as a background and a foreground sprite, clipped against each other at the
 * progress fraction, plus an indicator sprite that follows the cursor while the control has focus.
 * init creates the three child SpriteControls from the current size and the sprites stored so far.
 * The setters store values before init and also push them to the children after it. The
 * indicator's size comes from fixedSize or, when that is zero, from the background sprite's aspect
 * ratio capped at the control height.
 */
package in.bravebex.common.controls20;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.components.Sprite;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.SpriteControl;
import in.bravebex.common.framework.ResourcesManager;

public class ProgressControl extends FrameLayout {
    protected Sprite backgroundSprite = null;
    protected Sprite foregroundSprite = null;
    protected Sprite indicatorSprite = null;
    protected SpriteControl backgroundControl;
    protected SpriteControl foregroundControl;
    protected SpriteControl indicatorControl;
    /**
     * Indicator edge length; 0 means it is derived from the height or the background's aspect
     * ratio.
     */
    protected float fixedSize = 0;
    /**
     * Fraction between 0 and 1. The background's first clip amount and the foreground's third
     * always add up to one.
     */
    protected float progress = 0;

    public ProgressControl(ResourcesManager resourcesManager) {
        super(resourcesManager);
        setForcedFocus(true);
        setFocusEventsMode(1);
    }

    @Override
    public void init() {
        super.init();

        float width = getWidth();
        float height = getHeight();
        float halfWidth = width / 2.f;
        float halfHeight = height / 2.f;

        backgroundControl = new SpriteControl();
        backgroundControl.setSize(width, height);
        backgroundControl.setPivot(0.5f, 0.5f);
        backgroundControl.setPosition(halfWidth, halfHeight, 0);
        backgroundControl.setFocusable(false);
        backgroundControl.setSortIndex(sortIndex);
        backgroundControl.setKeepAspect(false);
        backgroundControl.setSprite(backgroundSprite);
        // For example, at progress 0.3 the background is clipped by 0.3 on its first edge and the
        // foreground by 0.7 on its third.
        backgroundControl.setClipping(progress, 0, 0, 0);
        addControl(backgroundControl);

        foregroundControl = new SpriteControl();
        foregroundControl.setSize(width, height);
        foregroundControl.setPivot(0.5f, 0.5f);
        foregroundControl.setPosition(halfWidth, halfHeight, 0);
        foregroundControl.setFocusable(false);
        foregroundControl.setKeepAspect(false);
        foregroundControl.setSortIndex(sortIndex);
        foregroundControl.setSprite(foregroundSprite);
        foregroundControl.setClipping(0, 0, 1 - progress, 0);
        addControl(foregroundControl);

        float indicatorSize = fixedSize > 0 ? fixedSize : height;
        indicatorControl = new SpriteControl();
        indicatorControl.setSize(indicatorSize, indicatorSize);
        // The indicator sorts above both bars and sits at depth -0.2.
        indicatorControl.setSortIndex(sortIndex + 1);
        indicatorControl.setPosition(halfWidth, halfHeight, -0.2f);
        indicatorControl.setPivot(0.5f, 0.5f);
        indicatorControl.setFocusable(false);
        indicatorControl.setSprite(indicatorSprite);
        addControl(indicatorControl);

        updateIndicatorSize();
    }

    @Override
    public void updateSize() {
        super.updateSize();
        updateIndicatorSize();
    }

    /**
     * Trace: width 20 and background aspect 10 give sizeY 2, so the size is min(height, 4.4); with
     * height 3 the indicator becomes 3×3. A non-positive result leaves the current size.
     */
    private void updateIndicatorSize() {
        if (indicatorControl != null) {
            float newSize = fixedSize;
            if (backgroundControl != null && fixedSize == 0) {
                Sprite sprite = backgroundControl.getSprite();
                if (sprite != null) {
                    double aspect = sprite.getAspectRatio();

                    float sizeX = getWidth();
                    if (aspect > 0 && sizeX > 0) {
                        float sizeY = (float) (sizeX / aspect);
                        newSize = Math.min(getHeight(), sizeY * 2.2f);
                    }
                }
            }
            if (newSize > 0) {
                indicatorControl.setSize(newSize, newSize);
            }
        }
    }

    @Override
    public void dismiss() {
        // Only the references are dropped; the sprites themselves are not released here.
        backgroundSprite = null;
        foregroundSprite = null;
        indicatorSprite = null;
        super.dismiss();
    }

    public void setIndicatorSprite(Sprite indicatorSprite) {
        this.indicatorSprite = indicatorSprite;
        if (indicatorControl != null) {
            indicatorControl.setSprite(this.indicatorSprite);
            setSizeChanged(true);
        }
    }

    public void setSprites(Sprite backgroundSprite, Sprite foregroundSprite) {
        this.backgroundSprite = backgroundSprite;
        this.foregroundSprite = foregroundSprite;
        if (backgroundControl != null) {
            backgroundControl.setSprite(this.backgroundSprite);
            setSizeChanged(true);
        }
        if (foregroundControl != null) {
            foregroundControl.setSprite(this.foregroundSprite);
            setSizeChanged(true);
        }
    }

    public void setProgress(long current, long total) {
        // For example, current 30 of total 120 gives 0.25. A total of 0 gives 0, negative ratios
        // clamp to 0 and ratios above one clamp to 1. Children are re-clipped only when the value
        // changes.
        float newProgress = (float) Math.max(0, Math.min(1, (total == 0) ? 0 : (double) current / (double) total));
        if (newProgress != progress) {
            progress = newProgress;
            if (backgroundControl != null) {
                backgroundControl.setClipping(progress, 0, 0, 0);
            }
            if (foregroundControl != null) {
                foregroundControl.setClipping(0, 0, 1 - progress, 0);
            }
        }
    }

    public void setFixedSize(float size) {
        fixedSize = size;
        // A non-positive size falls back to the height; this path skips the aspect-based sizing in
        // updateIndicatorSize.
        size = fixedSize > 0 ? fixedSize : getHeight();
        if (indicatorControl != null) {
            indicatorControl.setSize(size, size);
        }
    }

    public double getCursorX() {
        Vector3d cursorPos = getCursor();
        // A z of -1 from getCursor is treated as having no cursor position, and -1 is returned.
        if (cursorPos.z != -1) {
            return cursorPos.x;
        }

        return -1;
    }

    @Override
    public void focus() {
        // focus and unfocus use indicatorControl without a null check, so init must have run. The
        // cursor x is scaled by the width: 0.5 on a width of 20 puts the indicator at x 10.
        super.focus();
        float cursorX = (float) getCursorX();
        if (cursorX != -1) {
            indicatorControl.setX(cursorX * getWidth());
            indicatorControl.setVisible(true);
        }
    }

    @Override
    public void unfocus() {
        indicatorControl.setVisible(false);
        super.unfocus();
    }
}
