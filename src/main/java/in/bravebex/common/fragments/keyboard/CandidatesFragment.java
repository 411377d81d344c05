/*
 * A candidate word strip with two modes. Collapsed, the flow menu shows one row of candidates next
 * to an expand button. Expanded, it shows up to five rows with collapse, page up, page down and
 * backspace buttons stacked to the right, and the menu listener is told of each switch. The
 * private adapter reads the shared candidates list, so setCandidates only swaps the list and asks
 * the menu to lay out again. Choosing a candidate reports its list index to the choice listener;
 * setItemHeight must come before init and setCandidates after it.
 */
package in.bravebex.common.fragments.keyboard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import in.bravebex.common.R;
import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.AbstractFlowMenu;
import in.bravebex.common.framework.ResourcesManager;

import java.util.ArrayList;
import java.util.List;

public class CandidatesFragment extends FrameLayout {

    private final int visibleCount = 5;
    /**
     * Width set in the constructor; init derives every button size and offset from the width at
     * that time.
     */
    private final float defaultWidth = 20;
    private final float itemSpacingRatio = 0.1f;
    private final float buttonScale = 1.3f;

    /**
     * Row height for menu items, the background bar and separators; read in init and again in
     * updateVisibility.
     */
    private float itemHeight = 2;
    private boolean expanded = false;

    private List<String> candidates = null;

    private CandidateChoiceListener choiceListener = null;
    private CandidatesMenuListener menuListener = null;

    private AbstractFlowMenu flowMenu = null;
    private CandidatesMenuAdapter menuAdapter = null;

    private ButtonControl expandButton = null;
    private ButtonControl collapseButton = null;
    private ButtonControl scrollUpButton = null;
    private ButtonControl scrollDownButton = null;
    private ButtonControl backspaceButton = null;

    private RectangleControl background = null;

    public CandidatesFragment(ResourcesManager resourcesManager) {
        super(resourcesManager);
        setWidth(defaultWidth);
    }

    public void setChoiceListener(CandidateChoiceListener choiceListener) {
        this.choiceListener = choiceListener;
    }

    public void setMenuListener(CandidatesMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * Needs init to have run, since it touches flowMenu and the buttons, and the menu restarts at
     * the first candidate. While collapsed, the expand button and bar show only for a non-empty
     * list. An empty list while expanded collapses the strip, which also restores the collapsed
     * visibility.
     */
    public void setCandidates(List<String> candidates) {
        this.candidates = candidates;
        flowMenu.setFirstIndex(0);
        flowMenu.invalidateLayout();

        if (!expanded) {
            expandButton.setVisible(!candidates.isEmpty());
            background.setVisible(!candidates.isEmpty());
        }

        if (candidates.isEmpty() && expanded) {
            collapse();
        }
    }

    public void setItemHeight(float itemHeight) {
        this.itemHeight = itemHeight;
    }

    @Override
    public void init() {
        super.init();

        // Starts empty so updateVisibility and the adapter have a list to read before the first
        // setCandidates.
        candidates = new ArrayList<>();
        menuAdapter = new CandidatesMenuAdapter();

        float width = getWidth();
        // With the default width of 20: buttonSize = 2, menuWidth = 18 and controlX = 1 + 9 + 0.5
        // = 10.5, the column the buttons sit in to the right of the menu.
        float buttonSize = width * itemSpacingRatio;
        float menuWidth = width - buttonSize;

        float controlX = buttonSize / 2 + menuWidth / 2 + 0.5f;

        flowMenu = new AbstractFlowMenu(getResourcesManager());
        flowMenu.setPivot(0.5f, 0.5f);
        flowMenu.setWidth(menuWidth);
        flowMenu.setItemHeight(itemHeight);
        flowMenu.setSpacing(0.1f);
        flowMenu.setShowSecondary(true);
        flowMenu.setAdapter(menuAdapter);
        addControl(flowMenu);

        background = new RectangleControl();
        background.setColor(
                50,
                50,
                50
        );
        // A thin bar 0.07 wide at x = menuWidth / 2 + 0.2 (9.2 for width 20), with pivot y of 0 at
        // y = 0; updateVisibility sets its height for each mode.
        background.setSize(0.07f, itemHeight);
        background.setPivot(0.5f, 0f);
        background.setPosition(
                menuWidth / 2 + 0.2f,
                0.0f,
                0
        );
        addControl(background);

        Resources res = getResourcesManager().getResources();

        expandButton = new ButtonControl();

        Bitmap expandBmp = BitmapFactory.decodeResource(res, R.drawable.expand);
        expandButton.setBitmaps(expandBmp, null);
        expandBmp.recycle();
        expandButton.setSize(buttonSize, buttonSize);
        expandButton.setPivot(0.5f, 0f);
        // The buttons share controlX and are spaced buttonSize + 0.5 apart. With size 2 that puts
        // collapse at 0, page up at 2.5, page down at 5 and backspace at 7.5; expand sits at -0.1
        // in the collapse slot, and only one of the two is shown at a time.
        expandButton.setPosition(controlX, -0.1f, 0);
        expandButton.setFocusedScale(buttonScale);
        expandButton.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                expand();
            }
        });
        addControl(expandButton);


        collapseButton = new ButtonControl();
        Bitmap collapseBmp = BitmapFactory.decodeResource(res, R.drawable.collapse);
        collapseButton.setBitmaps(collapseBmp, null);
        collapseBmp.recycle();
        collapseButton.setSize(buttonSize, buttonSize);
        collapseButton.setPivot(0.5f, 0f);
        collapseButton.setPosition(controlX, 0f, -1);
        collapseButton.setFocusedScale(buttonScale);
        collapseButton.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                collapse();
            }
        });
        addControl(collapseButton);

        scrollUpButton = new ButtonControl();
        Bitmap scrollUpBmp = BitmapFactory.decodeResource(res, R.drawable.scroll_up);
        scrollUpButton.setBitmaps(scrollUpBmp, null);
        scrollUpBmp.recycle();
        scrollUpButton.setSize(buttonSize, buttonSize);
        scrollUpButton.setPivot(0.5f, 0f);
        scrollUpButton.setFocusedScale(buttonScale);
        scrollUpButton.setPosition(controlX, buttonSize + 0.5f, -1);
        scrollUpButton.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                flowMenu.pageBack();
            }
        });
        addControl(scrollUpButton);

        scrollDownButton = new ButtonControl();
        Bitmap scrollDownBmp = BitmapFactory.decodeResource(res, R.drawable.scroll_down);
        scrollDownButton.setBitmaps(scrollDownBmp, null);
        scrollDownBmp.recycle();
        scrollDownButton.setSize(buttonSize, buttonSize);
        scrollDownButton.setPivot(0.5f, 0f);
        scrollDownButton.setPosition(controlX, 2 * (buttonSize + 0.5f), -1);
        scrollDownButton.setFocusedScale(buttonScale);
        scrollDownButton.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                flowMenu.pageForward();
            }
        });
        addControl(scrollDownButton);

        backspaceButton = new ButtonControl();
        Bitmap backspaceBmp = BitmapFactory.decodeResource(res, R.drawable.back_space);
        backspaceButton.setBitmaps(backspaceBmp, null);
        backspaceBmp.recycle();
        backspaceButton.setSize(buttonSize, buttonSize);
        backspaceButton.setPivot(0.5f, 0f);
        backspaceButton.setPosition(controlX, 3 * (buttonSize + 0.5f), -1);
        backspaceButton.setFocusedScale(buttonScale);
        backspaceButton.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                // Backspace has no local effect; it is only passed on when a menu listener is set.
                if (menuListener != null) {
                    menuListener.onBackspace();
                }
            }
        });
        addControl(backspaceButton);

        updateVisibility();
    }

    /**
     * Switches to five rows and tells the menu listener; in KeyboardFragment that hides the key
     * layout.
     */
    private void expand() {
        expanded = true;
        updateVisibility();

        if (menuListener != null) {
            menuListener.onExpand();
        }
    }

    /**
     * Going back to the first candidate means the single visible row shows the top candidate
     * rather than wherever paging left off.
     */
    private void collapse() {
        expanded = false;
        flowMenu.setFirstIndex(0);
        updateVisibility();

        if (menuListener != null) {
            menuListener.onCollapse();
        }
    }

    /**
     * Sets every control from the expanded flag alone, so repeated calls are harmless. Expanded
     * height for itemHeight 2 is (2 + 0.1) × 5 = 10.5: five rows with the menu's 0.1 spacing. The
     * adapter's row cap becomes 5 or 1, and the menu rebuilds its items to match.
     */
    private void updateVisibility() {
        collapseButton.setVisible(expanded);
        scrollUpButton.setVisible(expanded);
        scrollDownButton.setVisible(expanded);
        backspaceButton.setVisible(expanded);

        if (expanded) {
            expandButton.setVisible(false);
            background.setVisible(true);
            background.setHeight((itemHeight + 0.1f) * 5);
            background.invalidateSize();
            menuAdapter.setItemCount(5);
        } else {
            expandButton.setVisible(!candidates.isEmpty());
            background.setVisible(!candidates.isEmpty());
            background.setHeight(itemHeight);
            background.invalidateSize();
            menuAdapter.setItemCount(1);
        }

        flowMenu.invalidateItems();
    }

    public interface CandidateChoiceListener {
        /**
         * The index is the candidate's position in the list last given to setCandidates.
         */
        void onCandidateChosen(int index);
    }

    public interface CandidatesMenuListener {
        void onExpand();
        void onCollapse();
        void onBackspace();
    }

    /**
     * The flow menu calls this adapter to create, bind and drop text items. getItemCount gives the
     * full list size while getMaxRows caps how many rows show, so the same list pages through one
     * row or five.
     */
    private class CandidatesMenuAdapter
            implements AbstractFlowMenu.IMenuAdapterWithVariableLengthItems
    {
        /**
         * Row cap returned by getMaxRows, not the number of items; updateVisibility sets it to 1
         * or 5.
         */
        private int itemCount = 0;

        @Override
        public Control createItem(float height) {
            return createTextItem(height);
        }

        @Override
        public void recycleItem(Control control) {
            attachTextItem((TextboxControl) control);
        }

        @Override
        public void bindItem(Control control, int index) {
            bindTextItem((TextboxControl) control, index);
        }

        @Override
        public void destroyItem(Control control) {
            detachTextItem((TextboxControl) control);
        }

        public void setItemCount(int count) {
            itemCount = count;
        }

        @Override
        public int getItemCount() {
            return candidates.size();
        }

        /**
         * Items size themselves to their text and grow to 1.2 scale while focused.
         */
        public TextboxControl createTextItem(float itemHeight) {
            TextboxControl result = new TextboxControl();
            result.setAutoWidth(true);
            result.setHeight(itemHeight);
            result.setCentered();
            result.setOnFocusListener(new OnControlFocus() {
                @Override
                public void onFocusGained(Control control) {
                    control.setTargetScale(1.2F);
                }
                @Override
                public void onFocusLost(Control control) {
                    control.setTargetScale(1F);
                }
            });

            return result;
        }

        /**
         * Items keep no state beyond what bindTextItem overwrites, so reuse needs no work.
         */
        public void attachTextItem(TextboxControl control) {
            // do nothing
        }

        /**
         * A fresh click listener is set on each bind, so a reused item reports the index it now
         * shows, not the one it was first bound to.
         */
        public void bindTextItem(TextboxControl item, final int index) {
            item.setText(candidates.get(index));
            item.setOnClickListener(new OnControlClick() {
                @Override
                public void click(Control control) {
                    if (choiceListener != null) {
                        choiceListener.onCandidateChosen(index);
                    }
                }
            });
        }

        public void detachTextItem(TextboxControl control) {
            // do nothing
        }

        @Override
        public int getMaxRows() {
            return itemCount;
        }

        /**
         * Separator supplied because init enables secondary items; it matches the background bar's
         * width and row height, at half alpha.
         */
        @Override
        public Control createSecondaryItem() {
            RectangleControl result = new RectangleControl();
            result.setColor(
                    50,
                    50,
                    50
            );
            result.setAlpha(0.5f);
            result.setSize(0.07f, itemHeight);

            return result;
        }
    }
}
