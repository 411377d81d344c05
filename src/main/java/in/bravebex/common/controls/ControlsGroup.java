/*
 * Keeps an ordered list of child Controls and hands each of them update, draw and dismissal calls,
 * with an Animator created on first use. Children reach the group through a ParentProvider that
 * exposes its ResourcesManager, its animations and the third Euler angle, and whose target
 * setProxy can point at another Entity. Each walk over the list is wrapped in freeze and unfreeze,
 * so changes a child makes from inside a callback fall under FreezableArrayList's handling.
 */
package in.bravebex.common.controls;

import android.content.res.Resources;
import android.support.annotation.StringRes;
import android.view.animation.Interpolator;

import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.framework.animation.Animator;
import in.bravebex.common.specialized.FreezableArrayList;
import in.bravebex.common.utils.HLog;

import java.util.Comparator;

public class ControlsGroup extends Entity {
    protected final ResourcesManager resourcesManager;
    protected final SceneManager sceneManager;
    protected final SoundManager soundManager;
    protected static float PI2 = (float) (Math.PI * 2);

    private float[] viewCache = null;
    private float[] euler = null;
    private Animator animator = null;
    private final FreezableArrayList<Control> controls = new FreezableArrayList<>();
    /**
     * Calls compare on the second control with the first, which reverses Control's own order;
     * addControl re-sorts with it after every add.
     */
    private Comparator<Control> sComparator = new Comparator<Control>() {
        @Override
        public int compare(Control verticesA, Control verticesB) {
            return verticesB.compare(verticesA);
        }
    };

    protected ParentProvider provider = new ParentProvider() {
        @Override
        public float getParentValue() {
            // Gives 0 until setEuler supplies an array; index 2 is the third angle.
            return ControlsGroup.this.euler == null ? 0 : ControlsGroup.this.euler[2];
        }

        @Override
        public ResourcesManager getResourcesManager() {
            return ControlsGroup.this.resourcesManager;
        }

        @Override
        public Animation startAnimation(Animation animation, Entity target, String id, Interpolator interpolator) {
            return ControlsGroup.this.startAnimation(animation, target, id, interpolator);
        }

        @Override
        public Animator.AnimationItem findAnimation(String id) {
            return ControlsGroup.this.getAnimation(id);
        }
    };

    public ControlsGroup(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        // The group is its own provider target until setProxy names another entity, and
        // setProxy(null) restores it.
        provider.setTarget(this);

        this.sceneManager = sceneManager;
        this.resourcesManager = resourcesManager;
        this.soundManager = soundManager;
    }

    public ParentProvider getParentProvider() {
        return provider;
    }

    public void setProvider(ParentProvider parent) {
        provider.setParent(parent);
    }

    public void setProxy(Entity target) {
        provider.setTarget(target == null ? this : target);
    }

    public float[] getEuler() {
        return euler;
    }

    protected void setEuler(float[] euler) {
        this.euler = euler;
    }

    public float[] getViewCache() {
        return viewCache;
    }

    public void onUpdate(long deltaTime) {
        // Animations advance before any child is updated in the same tick.
        if (animator != null) {
            animator.updateAnimations();
        }

        controls.freeze();

        // An exception from one child ends the loop, so later children miss this tick; finally
        // still unfreezes the list.
        try {
            for (int i = 0; i < controls.size(); i++) {
                final Control control = controls.get(i);
                control.onUpdate(deltaTime);
            }
        } catch (Exception e) {
            HLog.error("ControlsGroup", "onUpdate: " + e);
            e.printStackTrace();
        } finally {
            controls.unfreeze();
        }
    }

    public int getChildrenCount() {
        return controls.size();
    }

    /**
     * Each child is dismissed while the list is frozen, then the list is unfrozen and emptied; the
     * children's parent links are left as they were.
     */
    public void removeAllControls() {
        controls.freeze();

        for (int i = 0; i < controls.size(); i++) {
            final Control control = controls.get(i);
            control.dismiss();
        }

        controls.unfreeze();
        controls.clear();
    }

    public void onDraw(float[] view, float[] projection, float[] parentMatrix, int eyeType) {
        // Stores the caller's array reference, not a copy, for getViewCache.
        viewCache = view;

        controls.freeze();

        for (int i = 0; i < controls.size(); i++) {
            final Control control = controls.get(i);
            control.onDraw(view, projection, parentMatrix, eyeType);
        }

        controls.unfreeze();
    }

    public void addControl(Control control) {
        // The parent is set before init, so init can already reach resources and animations
        // through the provider.
        control.setParent(provider);
        controls.add(control);
        controls.sort(sComparator);
        control.init();
    }

    public void removeControl(Control control) {
        // The control is dismissed before removal and its parent is cleared last, the reverse of
        // addControl.
        control.dismiss();
        controls.remove(control);
        control.setParent(null);
    }

    public boolean contains(Control control) {
        return controls.contains(control);
    }

    public void sortControls() {
        controls.sort(sComparator);
    }

    public Control getControl(int index) {
        // An out-of-range index yields null instead of throwing.
        return index >= 0 && index < controls.size() ? controls.get(index) : null;
    }

    public Resources getResources() {
        return resourcesManager != null ? resourcesManager.getResources() : null;
    }

    public String getString(@StringRes int id) {
        return resourcesManager != null ? resourcesManager.getString(id) : null;
    }

    public ResourcesManager getResourcesManager() {
        return resourcesManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public SceneManager getSceneManager() {
        return sceneManager;
    }

    public Animation startAnimation(Animation animation, Entity target, String id, Interpolator interpolator) {
        // The Animator is made lazily on the first animation.
        if (animator == null) {
            animator = new Animator();
        }

        return animator.startAnimation(animation, target, id, interpolator);
    }

    public void stopAnimation(String id) {
        if (animator != null) {
            animator.stopAnimation(id);
        }
    }

    public Animator.AnimationItem getAnimation(String id) {
        return animator != null ? animator.getAnimationItem(id) : null;
    }

    public void clearAnimations() {
        // Drops the Animator with all its items without calling stopAnimation on any of them;
        // getAnimation returns null until startAnimation makes a new one.
        animator = null;
    }
}
