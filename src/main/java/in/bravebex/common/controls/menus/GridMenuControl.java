/*
 * Lays out adapter-supplied controls as a paged grid curved around a cylinder, with prev and next
 * buttons to turn pages, a focus frame that follows the focused item, and a header shown only when
 * the adapter is empty. The prev button, next button and focus frame must be set before init(),
 * which adds them as children and schedules a layout. The adapter must be set before the first
 * onUpdate, because relayout reads it unconditionally. A full relayout resets paging and recreates
 * item controls, while page turns reuse the controls already created and only reposition and show
 * or hide them. Focus callbacks from items and buttons update focusedControl, which onUpdate uses
 * each frame to place the frame.
 */
package in.bravebex.common.controls.menus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;

import java.util.ArrayList;
import java.util.Arrays;

@Deprecated
public class GridMenuControl extends FrameLayout implements OnControlFocus {

    private float margin = 3f;
    private float buttonSize = 2f;
    private float focusPadding = 1f;
    private float itemWidth = 50f;
    private float itemHeight = 15f;
    private float rowSpacing = 3f;
    private float columnSpacing = 5f;
    private float buttonGap = 1f;
    /**
     * columns times rows gives the number of items per page.
     */
    private int columns = 4;
    private int rows = 2;
    /**
     * navY is the y coordinate of the navigation row, recomputed on every relayout.
     */
    private float navY = 0f;
    private int pageIndex = 0;
    private int pageCount = 0;

    private MenuAdapter adapter = null;
    /**
     * itemControls holds one slot per adapter item. Slots stay null until that item's page is
     * first shown, so controls are created lazily, page by page.
     */
    private Control[] itemControls = null;

    private TextboxControl header = null;
    private ButtonControl prevButton = null;
    private ButtonControl nextButton = null;

    private ArrayList<ButtonControl> pageButtons = new ArrayList<>();

    private Control focusFrame = null;
    private Control focusedControl = null;

    private boolean needsLayout = false;
    /**
     * All arcs share this 15-unit radius, and angles are arc length divided by it.
     */
    private float radius = 15f;

    public GridMenuControl(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void init() {
        super.init();

        if(focusFrame != null) {
            focusFrame.setPosition(0f, 0f, 0f);
            focusFrame.setPivot(0.5f, 0.5f);
            // The sort index of 10 and the initially hidden state keep the frame invisible until
            // something is focused.
            focusFrame.setSortIndex(10);
            focusFrame.setVisible(false);
            addControl(focusFrame);
        }

        if(prevButton != null) {
            // When a focus frame exists it marks focus, so the button keeps its normal scale.
            // Otherwise the button grows by 20% when focused.
            prevButton.setFocusedScale(focusFrame != null ? 1f : 1.2f);

            prevButton.setSize(buttonSize, buttonSize);
            prevButton.setPivot(0.5f, 0.5f);
            prevButton.setOnClickListener(new OnControlClick() {
                @Override
                public void click(final Control control) {
                    // Page turns use relayout(false), which keeps already-created item controls
                    // and only relays the current page.
                    if (pageIndex > 0) {
                        pageIndex--;
                        relayout(false);
                    }
                }
            });
            prevButton.setOnFocusListener(this);
            prevButton.setVisible(false);
            addControl(prevButton);
        }

        if(nextButton != null) {
            nextButton.setFocusedScale(focusFrame == null ? 1.2f : 1f);
            nextButton.setOnFocusListener(this);
            nextButton.setSize(buttonSize, buttonSize);
            nextButton.setPivot(0.5f, 0.5f);
            nextButton.setVisible(false);
            nextButton.setOnClickListener(new OnControlClick() {
                @Override
                public void click(final Control control) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        relayout(false);
                    }
                }
            });
            addControl(nextButton);
        }

        // The actual layout runs on the next onUpdate, not here.
        this.needsLayout = true;
    }

    public void setPrevButton(ButtonControl prevButton) {
        this.prevButton = prevButton;
    }

    public void setNextButton(ButtonControl nextButton) {
        this.nextButton = nextButton;
    }

    public void setFocusFrame(Control focusFrame) {
        this.focusFrame = focusFrame;
    }

    @Override
    public void onUpdate(long timeDelta) {
        super.onUpdate(timeDelta);

        if(needsLayout) {
            needsLayout = false;

            relayout(true);
        }

        if(focusFrame != null) {
            if(focusedControl != null) {
                // The frame copies the focused control's position and pre-rotation every update,
                // so it follows the control while it moves. It is offset by 0.5 on z so it does
                // not share the item's plane.
                focusFrame.setPosition(focusedControl.getX(), focusedControl.getY(), focusedControl.getZ() - 0.5f);
                focusFrame.setPreRotation(focusedControl.getPreRotateX(), focusedControl.getPreRotateY());
                focusFrame.setVisible(true);
            } else {
                focusFrame.setVisible(false);
            }
        }
    }

    /**
     * A full relayout (invalidateAll) resets to page 0, removes all item controls and rebuilds
     * them lazily.
     */
    private void relayout(boolean invalidateAll) {
        if(invalidateAll) {
            pageIndex = 0;
            pageCount = 0;
            navY = 0f;
            clearItems();
        }

        if(adapter.getCount() == 0) {
            if(header != null) {
                header.setVisible(true);

                // With no items, the navigation row is placed below the header, half a button plus
                // one gap under its bottom edge.
                navY =  header.getBottom() + buttonSize / 2 + buttonGap;
            }
            layoutPageButtons();
        } else {
            if(header != null) {
                header.setVisible(false);
            }

            // A hidden menu skips item layout, so after a full relayout its items are rebuilt once
            // it is visible and laid out again.
            if(!isVisible()) {
                return;
            }

            int count = adapter.getCount();

            // The array is null after clearItems, so this branch runs on each full relayout.
            // pageCount is a ceiling division: for example, 10 items at 8 per page gives 1 + 1 = 2
            // pages.
            if(itemControls == null) {
                itemControls = new Control[count];
                pageIndex = 0;

                int itemsPerPage = columns * rows;
                pageCount = (count / itemsPerPage) + (count % itemsPerPage == 0 ? 0 : 1);
            }

            // Worked case, with 4 columns, 2 rows, 10 items and page 1: firstIndex is 8, itemsLeft
            // is 2, colCount is 2, rowCount is min(2, 2) = 2 and lastIndex is 2, so only items 8
            // and 9 are placed.
            int firstIndex = columns * rows * pageIndex;
            int itemsLeft = count - firstIndex;

            int colCount = Math.min(itemsLeft, columns);
            int rowCount = Math.min(itemsLeft / colCount + 1, rows);


            // Clamping each step just below the diameter keeps the step angle under 2 radians. For
            // example, itemWidth 10 with columnSpacing 5 gives 15 / 15 = 1 radian between columns.
            float maxRadius = radius * 2f - 0.001f;

            float widthPlusSpacing = Math.min(maxRadius, itemWidth + columnSpacing);
            float heightPlusSpacing = Math.min(maxRadius, itemHeight + rowSpacing);

            double angleStep = angleFor(widthPlusSpacing);

            double angle = -(colCount - 1) * angleStep / 2;

            // Rows are centred vertically using the configured row count, not the rows actually
            // filled. For example, with height 40, 2 rows and a step of 18, rows sit at y 11 and
            // 29.
            float py = (getHeight() - (rows - 1) * heightPlusSpacing) / 2f;

            float hw = getWidth() / 2f;

            int row = 0;
            int col = 0;
            int lastIndex = Math.min(itemsLeft, rowCount * colCount);
            int index = firstIndex;

            for(int i = 0; i < lastIndex; i++) {

                Control item = itemControls[index];

                float cx = hw + (float) (Math.sin(angle) * radius);
                float cz = (float) (Math.cos(angle) * radius) - radius;

                // Controls created on an earlier visit to this page are reused without rebinding.
                // Only missing ones are created, bound to their absolute index, and added.
                if(item != null) {
                    item.setVisible(true);
                } else {
                    item = adapter.createControl();
                    adapter.bindControl(item, index);

                    item.setVisible(true);
                    item.setSize(itemWidth, itemHeight);
                    item.setPivot(0.5f, 0.5f);
                    item.setOnFocusListener(this);

                    itemControls[index] = item;

                    addControl(item);
                }

                item.setPosition(cx, py, cz);
                item.setPostRotateY(angle);

                col++;

                // At the end of a row, the angle resets to the left edge and y moves down one row
                // step.
                if(col >= colCount) {
                    row++;
                    col = 0;
                    py += heightPlusSpacing;

                    if(row >= rowCount) {
                        break;
                    }

                    angle = -(colCount - 1) * angleStep / 2;
                } else {
                    angle += angleStep;
                }

                index++;
            }

            // The navigation row sits one row step below the last configured row. In the example
            // above, that is 11 + 2 * 18 = 47.
            navY = (getHeight() - (rows - 1) * heightPlusSpacing) / 2 + ((float) rows * heightPlusSpacing);

            // Controls from other pages stay children but are hidden, so returning to their page
            // only needs to show and reposition them.
            for(index = 0; index < count; index++) {
                if(index < firstIndex || index >= firstIndex + lastIndex) {
                    Control item = itemControls[index];
                    if(item != null) {
                        item.setVisible(false);
                    }
                }
            }

            layoutPageButtons();
        }
    }

    /**
     * Converts an arc length to an angle in radians on the shared radius.
     */
    private double angleFor(float width) {
        return width / radius;
    }

    private void layoutPageButtons() {
        // Two extra slots hold the prev and next buttons at either end of the page buttons.
        int count = pageButtons.size() + 2;

        float hw = getWidth() / 2f;

        float widthPlusSpacing = Math.min(radius * 2f - 0.001f, buttonSize + buttonGap);
        double angleStep = angleFor(widthPlusSpacing);
        double angle = -(count - 1) * angleStep / 2;

        // The prev and next buttons get only their y and pre-rotation here. Their x and z come
        // from elsewhere.
        prevButton.setY(navY);
        prevButton.setPreRotateY(angle);

        angle += angleStep;
        for(ButtonControl pageButton : pageButtons) {
            float cx = hw + (float) (Math.sin(angle) * radius);
            float cz = (float) (Math.cos(angle) * radius) - radius;

            pageButton.setVisible(true);
            pageButton.setPosition(cx, navY, cz);
            pageButton.setPostRotateY(angle);

            angle += angleStep;
        }

        nextButton.setY(navY);
        nextButton.setPreRotateY(angle);

        // With no pages (an empty adapter), pageCount is 0, so both buttons are hidden.
        prevButton.setVisible(pageIndex > 0);
        nextButton.setVisible(pageIndex < pageCount - 1);

        // If a hidden button held focus, focus is dropped so the focus frame disappears on the
        // next update.
        if((nextButton == focusedControl && !nextButton.isVisible())
                || (prevButton == focusedControl && !prevButton.isVisible())) {
            focusedControl = null;
        }
    }

    /**
     * The adapter must report its count at this point, since the placeholder array is sized from
     * it.
     */
    public void setAdapter(MenuAdapter adapter) {
        this.adapter = adapter;
        // The next full relayout replaces this array; call requestLayout() to lay out with the new
        // adapter.
        this.itemControls = new Control[adapter.getCount()];
        Arrays.fill(this.itemControls, null);
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setItemSize(float width, float height) {
        this.itemWidth = width;
        this.itemHeight = height;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        this.nextButton = null;
        this.prevButton = null;
        // After dismiss the buttons are gone, so neither init nor layout may run again on this
        // instance.
        this.itemControls = null;
    }

    /**
     * Nulling the array makes the next relayout allocate a new one and recompute pageCount.
     */
    public void clearItems() {
        if(itemControls != null) {
            for (Control control : itemControls) {
                if (control != null) {
                    removeControl(control);
                }
            }

            itemControls = null;
        }
    }

    /**
     * Any previous header is removed before the new one is added. The new header starts hidden
     * until an empty adapter shows it.
     */
    public void setHeader(TextboxControl header) {
        if(this.header != header && this.header != null) {
            removeControl(this.header);
        }

        this.header = header;
        this.header.setVisible(false);

        addControl(header);
    }

    public void requestLayout() {
        needsLayout = true;
    }

    public static class Builder {

        final SoundManager soundManager;
        final ResourcesManager resourcesManager;

        public Builder(SoundManager soundManager, ResourcesManager resourcesManager) {
            this.soundManager = soundManager;
            this.resourcesManager = resourcesManager;
        }

        /**
         * No SceneManager is passed in. Each decoded bitmap is recycled right after it is handed
         * over, so the receiving control has to finish with its pixels during that call.
         */
        public GridMenuControl build(int prevButtonResId, int nextButtonResId, int focusFrameResId) {
            GridMenuControl control = new GridMenuControl(null, resourcesManager, soundManager);

            /**
             * Init prev button
             */
            ButtonControl prevButton = new ButtonControl();
            Bitmap prevBitmap = BitmapFactory.decodeResource(resourcesManager.getResources(), prevButtonResId);
            prevButton.setBitmaps(prevBitmap, null);
            prevBitmap.recycle();
            control.setPrevButton(prevButton);

            /**
             * Init next button
             */
            ButtonControl nextButton = new ButtonControl();
            Bitmap nextBitmap = BitmapFactory.decodeResource(resourcesManager.getResources(), nextButtonResId);
            nextButton.setBitmaps(nextBitmap, null);
            nextBitmap.recycle();
            control.setNextButton(nextButton);

            /**
             * Init focus frame
             */
            ImageControl focusFrame = new ImageControl();
            Bitmap focusFrameBitmap = BitmapFactory.decodeResource(resourcesManager.getResources(), focusFrameResId);
            focusFrame.uploadBitmap(focusFrameBitmap);
            focusFrameBitmap.recycle();
            control.setFocusFrame(focusFrame);

            return control;
        }
    }

    public void setSpacing(float columnSpacing, float rowSpacing) {
        this.columnSpacing = columnSpacing;
        this.rowSpacing = rowSpacing;
    }

    public void setButtonSize(float buttonSize, float buttonGap) {
        this.buttonSize = buttonSize;
        this.buttonGap = buttonGap;
    }

    @Override
    public void focus() {

    }

    @Override
    public void unfocus() {

    }

    @Override
    public void onFocusGained(Control item) {
        // Repeated focus events for the same control are ignored, so the sound plays only when
        // focus actually moves.
        if(focusedControl != item) {
            focusedControl = item;

            if(focusFrame != null) {
                // The frame is sized to the focused control plus focusPadding on each axis, 1 unit
                // by default.
                focusFrame.setSize(item.getWidth() + focusPadding, item.getHeight() + focusPadding);
            }

            getSoundManager().playSound(0);
        }
    }

    @Override
    public void onFocusLost(Control item) {
        // Focus is cleared only if the control losing focus is the current one. This guards
        // against a late loss event clearing focus that has already moved elsewhere.
        if(focusedControl == item) {
            focusedControl = null;
        }
    }
}
