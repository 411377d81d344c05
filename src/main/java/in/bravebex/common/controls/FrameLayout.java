/*
 * Acts as a container control: it draws and updates itself through Control, then forwards drawing,
 * updates and child management to a private ControlsGroup. Each isLookingAtObject call walks the
 * children, focusing those that are hit and unfocusing those that are not, and records the focused
 * descendant in lastFocus. getFocus, click, isClickable and isAutoClickAvailable read lastFocus,
 * so they reflect the most recent isLookingAtObject pass.
 */
package in.bravebex.common.controls;

import android.support.annotation.NonNull;

import in.bravebex.common.components.Ray;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;

public class FrameLayout extends Control {
    /**
     * Focused descendant from the latest isLookingAtObject pass, or null when no child was hit; it
     * is reset at the start of every pass.
     */
    private Control lastFocus = null;
    private ControlsGroup controlsGroup;
    private ParentProvider parentProvider = new ParentProvider() {
    };

    public FrameLayout(ResourcesManager resourcesManager) {
        super();
        // This constructor passes null for the scene and sound managers.
        controlsGroup = new ControlsGroup(null, resourcesManager, null);
        controlsGroup.setProxy(this);
        controlsGroup.setProvider(parentProvider);
        clickable = true;
        // Focusable must be true for isLookingAtObject to test the children at all.
        focusable = true;
    }

    public FrameLayout(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super();
        controlsGroup = new ControlsGroup(sceneManager, resourcesManager, soundManager);
        controlsGroup.setProxy(this);
        controlsGroup.setProvider(parentProvider);
        clickable = true;
        focusable = true;
    }

    public ResourcesManager getResourcesManager() {
        return controlsGroup.resourcesManager;
    }

    public SoundManager getSoundManager() {
        return controlsGroup.soundManager;
    }

    public SceneManager getSceneManager() {
        return controlsGroup.sceneManager;
    }

    @Override
    public void onDraw(float[] view, float[] projection, float[] parentMatrix, int parentVisibilityTestResult) {
        super.onDraw(view, projection, parentMatrix, parentVisibilityTestResult);
        if (isVisible()) {
            calcModelViewProjection(view, parentMatrix, parentVisibilityTestResult);
            // Children are drawn only when the visibility test is non-zero, and they receive the
            // same parent matrix and visibility result that the frame was given.
            if (getVisibilityTestResult(parentVisibilityTestResult) != 0) {
                controlsGroup.onDraw(view, projection, parentMatrix, parentVisibilityTestResult);
            }
        }
    }

    @Override
    public void onUpdate(long tick) {
        super.onUpdate(tick);
        controlsGroup.onUpdate(tick);
    }

    public void addControl(Control control) {
        controlsGroup.addControl(control);
    }

    public void removeControl(Control control) {
        controlsGroup.removeControl(control);
    }

    public Control getControl(int i) {
        return controlsGroup.getControl(i);
    }

    public void removeAllControls() {
        controlsGroup.removeAllControls();
    }

    public void sortControls() {
        controlsGroup.sortControls();
    }

    @Override
    public boolean isLookingAtObject(float[] m, @NonNull Ray ray) {
        // If the frame is hidden or not focusable, or m is null, lastFocus is still cleared, the
        // children are neither focused nor unfocused, and the result is false.
        boolean result = false;
        lastFocus = null;
        if (isFocusable() && isVisible() && m != null) {
            int count = getChildrenCount();
            Control control;
            // topmost children are checked first
            for (int i = 0; i < count; i++) {
                control = getControl(count - i - 1);
                if (control.isLookingAtObject(m, ray)) {
                    // Only the first hit in top-down order becomes lastFocus; later overlapping
                    // hits are focused too but do not replace it.
                    if (lastFocus == null) {
                        lastFocus = control.getFocus();
                    }
                    // Focus events mode 1 repeats focus or unfocus on every pass; in other modes
                    // the call is made only when the state changes.
                    if (!control.isFocused() || control.getFocusEventsMode() == 1) {
                        control.focus();
                    }
                } else if (control.isFocused() || control.getFocusEventsMode() == 1) {
                    control.unfocus();
                }
            }
            // The frame counts as hit when a child was hit or when its own area is.
            if (lastFocus != null || super.isLookingAtObject(m, ray)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void unfocus() {
        super.unfocus();

        int count = getChildrenCount();
        Control control;
        for (int i = 0; i < count; i++) {
            control = getControl(i);
            if (control.isFocused()) {
                control.unfocus();
            }
        }
    }

    @Override
    public Control getFocus() {
        // Uses the child's own getFocus result, so nested frames resolve to the deepest focused
        // control.
        return lastFocus != null ? lastFocus : this;
    }

    @Override
    public boolean isAutoClickAvailable() {
        // Needs the frame's own conditions plus either its own click listener or an auto-clickable
        // focused child.
        return super.isAutoClickAvailable() &&
                (clickListener != null || (lastFocus != null && lastFocus.isAutoClickAvailable()));
    }

    @Override
    public boolean isClickable() {
        return super.isClickable() && (clickListener != null || (lastFocus != null && lastFocus.isClickable()));
    }

    public int getChildrenCount() {
        return controlsGroup.getChildrenCount();
    }

    public boolean contains(Control control) {
        return controlsGroup.contains(control);
    }

    @Override
    public void click() {
        // A click goes to the focused child when that child accepts it; otherwise the frame
        // handles the click itself.
        if(lastFocus != null && lastFocus.isClickable()) {
            lastFocus.click();
        } else {
            super.click();
        }
    }

    @Override
    public void dismiss() {
        // Children are removed before the frame's own teardown.
        controlsGroup.removeAllControls();
        super.dismiss();
    }

    public ParentProvider getControlsGroupParent() {
        return controlsGroup.getParentProvider();
    }
}
