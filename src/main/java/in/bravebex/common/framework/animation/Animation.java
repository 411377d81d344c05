/*
 * Callbacks and timing an Animator drives: start, per-tick interpolated updates, finish or cancel,
 * plus repeat count, delay and duration.
 */
package in.bravebex.common.framework.animation;

import in.bravebex.common.controls.Entity;

public interface Animation {
    public void onStart(Entity entity);
    public void onUpdate(Entity entity, float position);
    public void onFinish(Entity entity);
    public void onCancel(Entity entity);

    public int getRepeatCount();

    public long getDelay();

    public long getDuration();
}
