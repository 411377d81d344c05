/*
 * Lays out adapter-supplied item controls along a spiral and moves a selector frame onto the
 * selected item. Each frame, onUpdate first rebuilds the items if init or requestRebuild asked for
 * it. Then, while active, it turns edge touches, arrow focus or the parent's value into a scroll
 * target, steps selectedIndex whenever that target passes half an item, and eases scrollOffset
 * toward it before calling layoutItems. layoutItems derives each item's depth, angle, scale and
 * alpha from scrollOffset and selectedIndex, and creates controls only as they enter the visible
 * window. The nested Builder supplies the selector image and both arrows.
 */
package in.bravebex.common.controls.menus;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.bravebex.common.R;
import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.OnControlSelect;
import in.bravebex.common.controls.OnControlTouch;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.TouchInfo;

import java.util.Arrays;

public class SpiralMenuControl extends FrameLayout implements OnControlFocus, OnControlTouch {
    private TextboxControl emptyTextbox;
    private Control leftArrow;
    private Control rightArrow;
    private Control selector;
    private Control focusedControl;
    private Control[] itemControls;
    private OnControlSelect selectListener;

    private float spiralRadius = 12.0f;
    /**
     * Dead zone for the parent's value in onUpdate: values within ±0.209 give no scroll, and
     * larger ones have this amount subtracted before scaling.
     */
    private float dragThreshold = 0.20943952f;
    /**
     * Scroll speed, in offset units per second, applied for one frame whenever pendingDirection is
     * set by an edge touch or an arrow.
     */
    private float flingSpeed = 10f;
    private float dragSensitivity = 60f;
    /**
     * Offset actually drawn. It jumps by itemStep whenever selectedIndex changes and then eases
     * toward pendingScroll, so item depths stay continuous.
     */
    private float scrollOffset = 0;
    /**
     * Scroll target built up from input; the stepping loops in onUpdate bring it back to within
     * half an itemStep of zero.
     */
    private float pendingScroll = 0;
    private float selectorPadding = 2;
    private float verticalOffset = -7;
    /**
     * Depth window [-10, 60]: only items whose depth falls inside it are shown, and
     * maxVisibleOffset is also the depth at which an item reaches minScale and zero alpha.
     */
    private float minVisibleOffset = -10;
    private float maxVisibleOffset = 60;
    private float minScale = 0.5f;
    /**
     * Depth spacing between neighbouring items; the target must also move half of this (5) to
     * change the selection.
     */
    private float itemStep = 10;
    /**
     * With startAngle π/2 and angleSpan 2π, the selected item sits at angle π/2 and the items wind
     * one full turn by the back of the window.
     */
    private float startAngle = (float) (Math.PI * 0.5);
    private float angleSpan = (float) (Math.PI * 2.f);
    private int selectedIndex = 0;
    /**
     * One-shot scroll request: 1 scrolls toward lower indices and -1 toward higher ones. onUpdate
     * clears it after a single use.
     */
    private int pendingDirection = 0;

    private float itemWidth = 8;
    private float itemHeight = 8;
    private float maxScrollSpeed = 100;

    private boolean active = false;

    /**
     * Horizontal offset of a long touch from the centre, set by onTouchEvent and read every frame
     * by onUpdate.
     */
    private float touchOffset = 0;

    private MenuAdapter adapter = null;
    /**
     * Set by init and requestRebuild; the next onUpdate recreates the item controls and then
     * clears it.
     */
    private boolean needsRebuild = false;

    public SpiralMenuControl(ResourcesManager resourcesManager) {
        super(resourcesManager);
        setFocusEventsMode(1);
    }

    /**
     * The textbox must be non-null. It starts hidden, and layoutItems shows it only when the
     * adapter reports no items.
     */
    public void setEmptyTextbox(TextboxControl textbox) {
        if (emptyTextbox != textbox && emptyTextbox != null) {
            removeControl(emptyTextbox);
        }

        emptyTextbox = textbox;
        emptyTextbox.setVisible(false);
        addControl(textbox);
    }

    /**
     * The selector is only wired up here. init adds it as a child, and clicks on it reach click()
     * through itemClickListener.
     */
    public void setSelector(Control control) {
        selector = control;
        if (selector != null) {
            selector.setOnClickListener(itemClickListener);
            selector.setAutoClick(true);
        }

    }

    public void setRightArrow(Control control) {
        rightArrow = control;
        if (rightArrow != null) {
            rightArrow.setAutoClick(false);
        }

    }

    public void setLeftArrow(Control control) {
        leftArrow = control;
        if (leftArrow != null) {
            leftArrow.setAutoClick(false);
        }

    }

    /**
     * Only a different adapter changes anything: children are removed and a fresh all-null array
     * sized by the adapter's count is allocated. Item controls come from a later rebuild, not from
     * here.
     */
    public void setAdapter(MenuAdapter adapter) {
        if (this.adapter != adapter) {
            removeAllControls();
            this.adapter = adapter;

            if (adapter == null) {
                this.itemControls = null;
            } else {
                this.itemControls = new Control[adapter.getCount()];
                Arrays.fill(this.itemControls, null);
            }
        }
    }

    @Override
    public void onUpdate(long timeDelta) {
        super.onUpdate(timeDelta);
        // The rebuild runs whether or not the menu is active. A selectedIndex beyond the new count
        // is clamped to the last item, and both offsets are reset.
        if (needsRebuild) {
            if (this.itemControls == null || this.itemControls.length <= 0) {
                this.selectedIndex = 0;
                this.scrollOffset = 0;
                this.pendingScroll = 0;
            } else {
                int itemCount = adapter.getCount();
                if (this.selectedIndex >= itemCount) {
                    this.selectedIndex = itemCount - 1;
                    this.scrollOffset = 0;
                    this.pendingScroll = 0;
                }
            }
            layoutItems(true);
            if (this.itemControls != null && this.itemControls.length > 0) {
                this.focusedControl = this.itemControls[this.selectedIndex];
                this.updateSelector();
            }

            needsRebuild = false;
        }

        if (active) {
            // touches near either edge of the touch area scroll the menu by one step
            if (touchOffset <= -0.2f) {
                pendingDirection = 1;
            } else if (touchOffset >= 0.2f) {
                pendingDirection = -1;
            }

            float angle;
            if (pendingDirection != 0) {
                if (pendingDirection > 0) {
                    angle = flingSpeed;
                } else {
                    angle = -flingSpeed;
                }
                pendingDirection = 0;
            } else {
                // With no pending direction, the parent's value drives the scroll. For example,
                // 0.5 becomes (0.5 − 0.209) × 60 ≈ 17.4 units per second, and -0.5 gives the same
                // with the opposite sign.
                angle = parent.getParentValue();
                if (Math.abs(angle) > dragThreshold) {
                    float delta = angle >= 0 ? -dragThreshold : dragThreshold;
                    angle = (angle + delta) * dragSensitivity;
                } else {
                    angle = 0;
                }
            }

            if (angle != 0) {
                float halfAngle = itemStep / 2.f;
                // Frame time is capped at 500 ms, so a long stall moves the target by at most half
                // a second's worth.
                pendingScroll += angle * (Math.min(500f, timeDelta) / 1000f);

                int itemCount = adapter.getCount();
                // Trace with itemStep 10, selectedIndex 0 and pendingScroll -6: one pass makes
                // pendingScroll 4, scrollOffset 10 and selectedIndex 1, leaving item depths
                // unchanged until scrollOffset eases down. At the last item, forward motion is
                // discarded instead.
                if (pendingScroll < 0) {
                    if (selectedIndex + 1 >= itemCount) {
                        pendingScroll = 0;
                    } else {
                        while (pendingScroll < -halfAngle) {
                            pendingScroll += itemStep;
                            if (selectedIndex < itemCount - 1) {
                                scrollOffset += itemStep;
                                selectedIndex++;
                            }
                        }
                    }
                }
                // Mirror of the step above for scrolling toward lower indices; at index 0 a
                // positive target is discarded.
                if (pendingScroll > 0) {
                    if (selectedIndex - 1 < 0) {
                        pendingScroll = 0;
                    } else {
                        while (pendingScroll > halfAngle) {
                            pendingScroll -= itemStep;
                            if (selectedIndex > 0) {
                                scrollOffset -= itemStep;
                                selectedIndex--;
                            }
                        }
                    }
                }

                // updateSelector, and with it the select listener, runs only when the selected
                // control actually changes.
                if (itemControls != null) {
                    Control control = itemControls[selectedIndex];
                    if (focusedControl != control) {
                        focusedControl = control;
                        updateSelector();
                    }
                }
            }

            // scrollOffset moves toward pendingScroll by at most maxScrollSpeed per second, about
            // 1.6 units in a 16 ms frame, and never overshoots it.
            if (pendingScroll != scrollOffset) {
                float scrollAngle = Math.abs(scrollOffset - pendingScroll);
                scrollAngle = Math.min(
                    maxScrollSpeed * Math.min(500f, timeDelta) / 1000.f,
                    scrollAngle
                );

                float diff;
                if (scrollOffset < pendingScroll) {
                    diff = scrollAngle;
                } else {
                    diff = -scrollAngle;
                }
                scrollOffset += diff;

                layoutItems(false);
            }

            if (selector != null) {
                if (focusedControl != null) {
                    // The selector follows the focused item's position every frame, at half a unit
                    // less depth.
                    selector.setPosition(focusedControl.getX(), focusedControl.getY(), focusedControl.getZ() - 0.5f);
                    selector.setVisible(true);
                } else {
                    selector.setVisible(false);
                }
            }
        }
    }

    @Override
    public void init() {
        super.init();
        // Places the fixed children from the current size. The selector gets sort index 10 and the
        // arrows 9; each arrow is 3×3, starts fully transparent and sits 2 units either side of
        // the centre. layoutItems fades the arrows in once items exist.
        float halfWidth = getWidth() / 2.f;
        float halfHeight = getHeight() / 2.f;

        if (selector != null) {
            selector.setPosition(0, 0, 0);
            selector.setPivot(0.5f, 0.5f);
            selector.setSortIndex(10);
            selector.setVisible(false);
            addControl(selector);
            selector.setOnClickListener(itemClickListener);
            selector.setOnTouchListener(this);
        }

        if (rightArrow != null) {
            rightArrow.setAutoClick(false);
            rightArrow.setPivot(0.5f, 0.5f);
            rightArrow.setSize(3, 3);
            rightArrow.setAlpha(0);
            rightArrow.setSortIndex(9);
            rightArrow.setPosition(halfWidth + 2, halfHeight - 2, 2);
            rightArrow.setOnFocusListener(new OnControlFocus() {
                @Override
                public void onFocusGained(Control control) {
                    // Focusing the right arrow requests one frame of scroll toward higher indices;
                    // the left arrow below does the opposite.
                    pendingDirection = -1;
                }

                @Override
                public void onFocusLost(Control control) {

                }
            });
            rightArrow.setFocusEventsMode(1);
            rightArrow.setForcedFocus(true);
            addControl(rightArrow);
        }

        if (leftArrow != null) {
            leftArrow.setAutoClick(false);
            leftArrow.setPivot(0.5f, 0.5f);
            leftArrow.setSize(3, 3);
            leftArrow.setAlpha(0);
            leftArrow.setSortIndex(9);
            leftArrow.setPosition(halfWidth - 2, halfHeight - 2, 2);
            leftArrow.setOnFocusListener(new OnControlFocus() {
                @Override
                public void onFocusGained(Control control) {
                    pendingDirection = 1;
                }

                @Override
                public void onFocusLost(Control control) {

                }
            });
            leftArrow.setFocusEventsMode(1);
            leftArrow.setForcedFocus(true);
            addControl(leftArrow);
        }

        // The first onUpdate after init builds the items.
        needsRebuild = true;
    }

    /**
     * Removes every created item control and drops the array, so the next layout allocates a new
     * one. Without an adapter nothing happens.
     */
    public void clearItems() {
        if (adapter == null || itemControls == null) {
            return;
        }

        for (Control control : itemControls) {
            if (control != null) {
                removeControl(control);
            }
        }

        itemControls = null;
    }

    /**
     * With rebuild false nothing happens until an array exists, so a rebuild done while the menu
     * is hidden leaves the items absent until the next rebuild.
     */
    private void layoutItems(boolean rebuild) {
        if (rebuild) {
            clearItems();
        } else if (itemControls == null) {
            return;
        }

        if (adapter == null) {
            return;
        }

        int itemCount = adapter.getCount();
        float halfWidth = getWidth() / 2.f;
        float halfHeight = getHeight() / 2.f;

        if (itemCount == 0) {
            // The arrows fade out here only when an empty textbox has been set.
            if (emptyTextbox != null) {
                emptyTextbox.setVisible(true);
                if (rightArrow != null) {
                    rightArrow.setTargetAlpha(0);
                }
                if (leftArrow != null) {
                    leftArrow.setTargetAlpha(0);
                }
            }
        } else {
            if (emptyTextbox != null) {
                emptyTextbox.setVisible(false);
            }

            if (rightArrow != null) {
                rightArrow.setTargetAlpha(1);
            }

            if (leftArrow != null) {
                leftArrow.setTargetAlpha(1);
            }

            if (!isVisible()) {
                return;
            }

            if (itemControls == null) {
                itemControls = new Control[itemCount];
            }

            // Item i sits at depth scrollOffset + (i − selectedIndex) × itemStep, so the selected
            // item is always at scrollOffset.
            float z = scrollOffset + (-selectedIndex * itemStep);
            for (int i = 0; i < itemCount; i++) {
                Control control = itemControls[i];
                // Controls are created the first time they enter the window and are kept
                // afterwards; leaving the window only hides them.
                if (z >= minVisibleOffset && z <= maxVisibleOffset) {
                    if (control != null) {
                        control.setVisible(true);
                    } else {
                        control = adapter.createControl();
                        adapter.bindControl(control, i);
                        control.setVisible(true);
                        control.setSize(itemWidth, itemHeight);
                        control.setPivot(0.5f, 0.5f);
                        control.setOnFocusListener(this);
                        control.setOnTouchListener(this);
                        itemControls[i] = control;
                        addControl(control);
                    }

                    // Trace with scrollOffset 0: the selected item gets t 0, angle π/2, scale 1
                    // and alpha 1, at (halfWidth, halfHeight + 5). The item at depth 10 gets t =
                    // 1/6, scale ≈ 0.92 and alpha ≈ 0.83. Items in front (t < 0) keep scale 1 and
                    // alpha 1.
                    float t = z / maxVisibleOffset;
                    float angle = (startAngle - angleSpan * t);
                    float scale = (float) (minScale + (1.f - minScale) * (Math.max(0, Math.min(1, 1.f - t))));

                    control.setPosition(
                        halfWidth + (float) Math.cos(angle) * spiralRadius,
                        halfHeight + (float) Math.sin(angle) * spiralRadius + verticalOffset,
                        z
                    );

                    control.setAlpha(1.f - Math.max(0, Math.min(1, t)));
                    control.setScale(scale);
                } else if (control != null) {
                    control.setVisible(false);
                }

                z += itemStep;
            }
        }
    }

    public void requestRebuild() {
        needsRebuild = true;
    }

    @Override
    public void onFocusGained(Control control) {

    }

    @Override
    public void onFocusLost(Control control) {

    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void click() {
        // Forwards the focused item to the click listener, but only while the menu is active and
        // an item is focused.
        if (active && clickListener != null && focusedControl != null) {
            clickListener.click(focusedControl);
        }
    }

    private OnControlClick itemClickListener = new OnControlClick() {
        @Override
        public void click(Control control) {
            SpiralMenuControl.this.click();
        }
    };

    /**
     * Sizes the selector to the focused item plus 2 in width and height, copies its scale and
     * notifies selectListener. Children are re-sorted even when nothing is focused.
     */
    private void updateSelector() {
        if (focusedControl != null) {
            if (selector != null) {
                selector.setSize(focusedControl.getWidth() + selectorPadding,
                        focusedControl.getHeight() + selectorPadding);
                selector.setScale(focusedControl.getScale());
            }
            if (selectListener != null) {
                selectListener.selected(focusedControl);
            }
        }

        sortControls();
    }

    @Override
    public boolean onTouchEvent(@NonNull TouchInfo touchInfo, @Nullable Control control) {
        boolean processed;

        // Pointer id 6 is consumed here. Held longer than 300 ms in phase 2, it sets touchOffset
        // to x − 0.5; an x of 0.25 gives -0.25, which scrolls toward lower indices. Any other
        // event from that pointer clears the offset. Other pointers go to the base class.
        if (touchInfo.getPointerId() == 6) {
            long touchDuration = touchInfo.getTimestamp() - touchInfo.getDownTime();
            if (touchInfo.getPhase() == 2 && touchDuration > 300) {
                touchOffset = touchInfo.getPosX() - 0.5f;
            } else {
                touchOffset = 0;
            }

            processed = true;
        } else {
            processed = super.onTouchEvent(touchInfo, control);
        }

        return processed;
    }

    public void setSelectListener(OnControlSelect listener) {
        selectListener = listener;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getIndicesCount() {
        return 0;
    }

    @Override
    public char[] getIndices() {
        return null;
    }

    public static class Builder {
        final ResourcesManager manager;

        public Builder(ResourcesManager manager) {
            this.manager = manager;
        }

        /**
         * Each bitmap is decoded, handed to its control and recycled at once. The returned menu
         * still needs an adapter and init before any items appear.
         */
        public SpiralMenuControl build(int selectorResourceId) {
            SpiralMenuControl result = new SpiralMenuControl(manager);

            Resources res = manager.getResources();

            ImageControl selectorControl = new ImageControl();
            Bitmap bitmap = BitmapFactory.decodeResource(res, selectorResourceId);
            selectorControl.uploadBitmap(bitmap);
            bitmap.recycle();
            result.setSelector(selectorControl);

            ButtonControl arrowControl = new ButtonControl();
            bitmap = BitmapFactory.decodeResource(manager.getResources(), R.drawable.arrow_left_normal);
            Bitmap focusedBitmap = BitmapFactory.decodeResource(manager.getResources(), R.drawable.arrow_left_pressed);
            arrowControl.setBitmaps(bitmap, focusedBitmap);
            bitmap.recycle();
            focusedBitmap.recycle();
            arrowControl.setImageScale(1);
            result.setLeftArrow(arrowControl);

            arrowControl = new ButtonControl();
            bitmap = BitmapFactory.decodeResource(manager.getResources(), R.drawable.arrow_right_normal);
            focusedBitmap = BitmapFactory.decodeResource(manager.getResources(), R.drawable.arrow_right_pressed);
            arrowControl.setBitmaps(bitmap, focusedBitmap);
            bitmap.recycle();
            focusedBitmap.recycle();
            arrowControl.setImageScale(1);
            result.setRightArrow(arrowControl);
            return result;
        }
    }
}
