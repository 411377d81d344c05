/*
 * Base for a per-language set of keyboard layouts, kept in a SparseArray keyed by layout index.
 * The constructor has the subclass fill the layouts through initLayouts and then positions each
 * one. addTo and removeFrom attach or detach them all from a frame, and showLayout makes only the
 * layout with a given key visible. createLayoutsHolder picks the subclass by language index.
 */
package in.bravebex.common.controls.keyboard.layouts;

import android.util.SparseArray;

import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.fragments.keyboard.KeyboardLayoutFragment;
import in.bravebex.common.framework.ResourcesManager;

public abstract class AbstractKeyboardLayoutsHolder {

    public static final String tag = AbstractKeyboardLayoutsHolder.class.getSimpleName();

    protected int columns = 10;

    protected ResourcesManager resourcesManager;

    protected SparseArray<KeyboardLayoutFragment> layouts;

    public AbstractKeyboardLayoutsHolder(ResourcesManager resourcesManager) {
        this.resourcesManager = resourcesManager;
        layouts = new SparseArray<>();
        // initLayouts runs inside this constructor, before any subclass field initializers.
        // Subclasses may rely there only on inherited fields such as resourcesManager and columns.
        initLayouts();
        for (int i = 0; i < layouts.size(); i++) {
            KeyboardLayoutFragment layout = layouts.get(layouts.keyAt(i));
            // Each layout's y is 1 plus half its height, so a layout of height 4 is placed at y =
            // 3.
            layout.setPosition(0, 1.0f + layout.getHeight() / 2, 0);
        }
    }

    protected abstract void initLayouts();

    public static AbstractKeyboardLayoutsHolder createLayoutsHolder(
            int languageIndex, ResourcesManager resourcesManager) {
        AbstractKeyboardLayoutsHolder holder = null;
        // Language 0 gives the English holder and 1 the Chinese one; any other index returns null.
        switch (languageIndex) {
            case 0:
                holder = new EnglishKeyboardLayoutsHolder(resourcesManager);
                break;
            case 1:
                holder = new ChineseKeyboardLayoutsHolder(resourcesManager);
                break;
        }
        return holder;
    }

    public void addTo(FrameLayout holder) {
        for (int i = 0; i < layouts.size(); i++) {
            holder.addControl(layouts.get(layouts.keyAt(i)));
        }
    }

    public void removeFrom(FrameLayout frame) {
        for (int i = 0; i < layouts.size(); i++) {
            frame.removeControl(layouts.get(layouts.keyAt(i)));
        }
    }

    /**
     * Shows or hides every layout alike, without regard to keys.
     */
    public void setVisible2(boolean visibility) {
        for (int i = 0; i < layouts.size(); i++) {
            layouts.get(layouts.keyAt(i)).setVisible(visibility);
        }
    }

    public void showLayout(int layoutIndex) {
        for (int i = 0; i < layouts.size(); i++) {
            // A key that is not in layouts hides every layout.
            layouts.get(layouts.keyAt(i)).setVisible(layoutIndex == layouts.keyAt(i));
        }
    }

    public void setKeyClickListener(KeyboardLayoutFragment.OnKeyboardKeyClickListener keyClickListener) {
        for (int i = 0; i < layouts.size(); i++) {
            layouts.get(layouts.keyAt(i)).setOnKeyboardKeyClickListener(keyClickListener);
        }
    }
}
