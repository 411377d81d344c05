/*
 * Runs once for 200 ms: on start it puts the entity at `startX`, then raises alpha from 0 to 1
 * while sliding x from `startX` to `endX`. The creator must fill `index`, `slot`, `startX` and
 * `endX` before use.
 */
package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Entity;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.framework.animation.Animation;

class AbstractPageMenuControl$SimplePageAdapter$1 implements Animation {

    int index;
    int slot;
    float startX;
    float endX;

    @Override
    public int getRepeatCount() {
        return 1;
    }

    @Override
    public long getDuration() {
        return 200L;
    }

    @Override
    public long getDelay() {
        // Staggers entries by index and slot; for example, index 1 and slot 2 give 200 + 200 + 200
        // = 600 ms.
        return index * 200L + 200L + slot * 100L;
    }

    @Override
    public void onStart(Entity o) {
        o.setFloatValue("x", startX);
    }

    @Override
    public void onUpdate(Entity o, float f) {
        o.setFloatValue("alpha", Utilities.interpolateFloat(f, 0, 1, 0, 1));
        o.setFloatValue("x", Utilities.interpolateFloat(f, 0, 1, startX, endX));
    }

    @Override
    public void onFinish(Entity o) {
    }

    @Override
    public void onCancel(Entity o) {
    }
}
