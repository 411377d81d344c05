/*
 * Runs once for 100 ms, lowering alpha from 1 to 0 while pushing z from 0 to 4, and then destroys
 * the entity through `adapter`.
 */
package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.framework.animation.Animation;

class AbstractPageMenuControl$SimplePageAdapter$2 implements Animation {

    int index;
    int slot;
    AbstractPageMenuControl.SimplePageAdapter adapter;

    @Override
    public int getRepeatCount() {
        return 1;
    }

    @Override
    public long getDuration() {
        return 100L;
    }

    @Override
    public long getDelay() {
        // For the same index and slot, this delay is 200 ms earlier than the slide-in animation's,
        // so this 100 ms fade ends before that one starts.
        return index * 200L + slot * 100L;
    }

    @Override
    public void onStart(Entity entity) {
        entity.setFloatValue("z", 0.0f);
    }

    @Override
    public void onUpdate(Entity entity, float factor) {
        entity.setFloatValue("alpha", Utilities.interpolateFloat(factor, 0.0f, 1.0f, 1.0f, 0.0f));
        entity.setFloatValue("z", Utilities.interpolateFloat(factor, 0.0f, 1.0f, 0.0f, 4.0f));
    }

    @Override
    public void onFinish(Entity entity) {
        // The entity must be a `Control` and `adapter` must be set, otherwise this throws when the
        // animation finishes.
        this.adapter.destroyItem((Control) entity);
    }

    @Override
    public void onCancel(Entity entity) {
    }
}
