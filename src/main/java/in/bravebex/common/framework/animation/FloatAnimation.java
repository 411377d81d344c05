/*
 * Animation with a fixed repeat count and duration, no delay and empty callbacks, so it only paces
 * an Animator item unless a subclass overrides the hooks.
 */
package in.bravebex.common.framework.animation;

import in.bravebex.common.controls.Entity;

public class FloatAnimation implements Animation {
    private final int repeatCount;
    private final long duration;

    /**
     * A repeat count of 0 or less makes Animator run it endlessly.
     */
    public FloatAnimation(int repeatCount, long duration) {
        this.repeatCount = repeatCount;
        this.duration = duration;
    }

    @Override
    public void onStart(Entity entity) {
    }

    @Override
    public void onUpdate(Entity entity, float position) {

    }

    @Override
    public void onFinish(Entity entity) {
    }

    @Override
    public void onCancel(Entity entity) {
    }

    @Override
    public int getRepeatCount() {
        return repeatCount;
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public long getDuration() {
        return duration;
    }
}
