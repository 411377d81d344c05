/*
 * Arranges controls supplied by an ActionsMenuAdapter along a horizontal arc, like a curved row of
 * action buttons. Setters only raise flags, and the work happens in onUpdate: a rebuild pass
 * creates or releases controls through the adapter, then a layout pass binds each control to its
 * index and places it on the arc. Swapping adapters releases the current controls through the old
 * adapter right away.
 */
package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.framework.ResourcesManager;

import java.util.ArrayList;

/**
 * The arc radius is 15 units and neighbours sit 0.3 radians apart. The spacing value is both each
 * item's width and the per-item step of the overall width.
 */
public class ActionsMenuControl<T extends Control> extends FrameLayout {
    private float spacing = 2.5f;
    private float itemHeight = 2.5f;
    private float radius = 15f;
    private float angleStep = 0.3f;

    private ActionsMenuAdapter<T> adapter = null;

    private boolean needsRebuild = false;
    private boolean needsLayout = false;
    private boolean sizeChanged = false;

    private ArrayList<T> menuControls = null;

    public ActionsMenuControl(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    /**
     * Setting sizeChanged forces every control to be recreated with the new dimensions on the next
     * update, even if the item count is unchanged.
     */
    public void setSpacing(float spacing, float itemHeight) {
        this.itemHeight = itemHeight;
        this.spacing = spacing;
        this.sizeChanged = true;
        this.needsRebuild = true;
    }

    @Override
    public void onUpdate(long timeDelta) {
        super.onUpdate(timeDelta);

        // With no adapter, pending rebuild and layout flags stay set until one is assigned.
        if(adapter == null) {
            return;
        }

        if(needsRebuild) {
            this.needsRebuild = false;
            int count = adapter.getCount();

            // Controls are recreated when the count or item size changes. Otherwise, the
            // existing controls are kept and just rebound during layout.
            if(menuControls == null || menuControls.size() != count || sizeChanged) {
                sizeChanged = false;
                // Old controls are released back to the adapter before removal, so the adapter can
                // recycle or free them.
                if(menuControls != null) {
                    for(T control : menuControls) {
                        adapter.releaseControl(control);
                        removeControl(control);
                    }
                }

                menuControls = new ArrayList<>();

                for(int i = 0; i < count; i++) {
                    T control = adapter.createControl(spacing, itemHeight);
                    addControl(control);
                    menuControls.add(control);
                }

                // For example, with the default spacing of 2.5 and 4 items the menu becomes 10
                // units wide and 2.5 high.
                setSize(spacing * count, itemHeight);
            }

            // An empty adapter skips layout. Any rebuild, even one that keeps the existing
            // controls, triggers a layout so they are rebound to fresh data.
            needsLayout = adapter.getCount() > 0;
        }

        if(needsLayout) {

            // Items are centred on half the width and half the height.
            float hw = getWidth() / 2;
            float hh = getHeight() / 2;

            int count = adapter.getCount();
            needsLayout = false;

            if(count > 0) {
                // items are placed along an arc centered horizontally
                float angle = -angleStep * (count - 1) / 2;

                int index = 0;
                for(Control item : menuControls) {
                    float cx = hw + (float) (Math.sin(angle) * radius);
                    // Subtracting the radius keeps the centre item at z = 0 and pushes side items
                    // back. At 0.3 radians, x is offset by about 4.43 and z is about -0.67.
                    float cz = (float) (Math.cos(angle) * radius) - radius;

                    // menuControls only ever holds T values returned by createControl, so the cast
                    // back to T holds.
                    adapter.bindControl((T)item, index);
                    item.setPosition(cx, hh, cz);
                    item.setPostRotateY((double) angle);
                    item.setPostRotateX(-Math.PI / 10);
                    item.setAlpha(1f);

                    angle += angleStep;
                    index++;
                }
            }
        }
    }

    public void setAdapter(ActionsMenuAdapter<T> adapter) {

        // Reassigning the same adapter does nothing here. Use refresh() to reload data from it.
        if(this.adapter != adapter) {
            needsRebuild = true;
            if(menuControls != null && this.adapter != null) {
                for(T control : menuControls) {
                    this.adapter.releaseControl(control);
                    removeControl(control);
                }
                // Clearing the list forces fresh controls from the new adapter on the next update.
                // If the new adapter is null, onUpdate returns early and nothing is rebuilt.
                menuControls = null;
            }
        }

        this.adapter = adapter;
    }

    /**
     * Marks a rebuild so the next update rebinds every item, or recreates the controls if the
     * count changed.
     */
    public void refresh() {
        needsRebuild = true;
    }

    /**
     * createControl receives the menu's spacing as the width. releaseControl is called once for
     * each created control when it leaves the menu.
     */
    public interface ActionsMenuAdapter<T extends Control> {
        int getCount();
        void releaseControl(T control);
        T createControl(float width, float height);
        void bindControl(T control, int index);
    }
}
