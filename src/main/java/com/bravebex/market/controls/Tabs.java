/*
 * Lays out a row of equal-width tab controls from titles collected beforehand and keeps one of
 * them highlighted as the selection. Titles are queued with addTab, then init builds one
 * ViewControl per title, inflates the tab layout with the title text and wires each click to
 * selectTab through the control's uid. selectTab moves the highlight between the stored controls
 * and reports the new index to the optional listener, which must be set before a click to be
 * notified.
 */
package com.bravebex.market.controls;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.market.R;

import java.util.ArrayList;

public class Tabs extends FrameLayout {

    private int selectedIndex = 0;
    /**
     * Filled by addTab; only titles present when init runs get a control.
     */
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<ViewControl> tabControls = new ArrayList<>();
    private OnTabsListener listener = null;

    public Tabs(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    public void setOnTabsListener(OnTabsListener listener) {
        this.listener = listener;
    }

    public void addTab(String title) {
        titles.add(title);
    }

    @Override
    public void init() {
        // With no titles nothing is built, which also avoids dividing the width by zero.
        if (!titles.isEmpty()) {
            float fixedHeight = getHeight();
            // The width is split evenly: a width of 300 with three titles gives 100 each, and
            // frontX places them at x 0, 100 and 200.
            float fixedWidth = getWidth() / titles.size();
            float frontX = 0.0f;
            int index = 0;
            for (final String title : titles) {
                final ViewControl control = new ViewControl(getResourcesManager());
                control.setPivot(0.0f, 0.0f);
                control.setFixedSize(fixedWidth, fixedHeight);
                control.setPosition(frontX, 0.0f, 0.0f);
                // The uid holds the tab's position, which the click handler reads back to know
                // which tab to select.
                control.setUid(index);
                control.setLayoutId(R.layout.tab_item);
                control.setInflateListener(new ViewControl.OnViewInflateListener() {
                    @Override
                    public void onViewInflated(@NonNull View view) {
                        ((TextView) view.findViewById(R.id.title)).setText(title);
                        control.requestInflate();
                    }
                });
                control.setOnClickListener(new OnControlClick() {
                    @Override
                    public void click(Control control) {
                        selectTab((int) control.getUid());
                    }
                });
                // only the tab at selectedIndex starts highlighted, and selectTab moves that flag
                // from the old tab to the new one
                control.setHighlighted(index == selectedIndex);
                control.requestInflate();

                addControl(control);
                tabControls.add(control);
                frontX += fixedWidth;
                index++;
            }
        }
    }

    public void selectTab(int index) {
        // Selecting the current index does nothing and does not notify the listener.
        if (index != selectedIndex) {
            if (selectedIndex >= 0 && selectedIndex < tabControls.size()) {
                ViewControl control = tabControls.get(selectedIndex);
                control.setHighlighted(false);
                control.requestInflate();
            }
            // An index outside the built tabs highlights nothing, yet it is still stored and
            // reported. A call made before init only sets the index, which init then highlights.
            if (index >= 0 && index < tabControls.size()) {
                ViewControl control = tabControls.get(index);
                control.setHighlighted(true);
                control.requestInflate();
            }
            selectedIndex = index;
            if (listener != null) {
                listener.onTabSelected(this, selectedIndex);
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public interface OnTabsListener {
        void onTabSelected(Tabs tabs, int index);
    }
}
