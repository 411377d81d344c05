/*
 * Runs timed animations against entities by polling. startAnimation wraps each Animation with its
 * entity and interpolator in an AnimationItem, and each updateAnimations call advances every item
 * from the wall clock and drops those that complete. A non-empty name makes a new animation
 * replace any running one of the same name, which is cancelled first. The list and the name map
 * are always changed together while holding the lock on the list, so starting and stopping may
 * happen on a thread other than the one calling updateAnimations.
 */
package in.bravebex.common.framework.animation;

import android.text.TextUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import in.bravebex.common.controls.Entity;
import in.bravebex.common.utils.HLog;

import java.util.ArrayList;
import java.util.HashMap;

public class Animator {
    /**
     * Items in start order; the list also serves as the lock guarding itemsByName.
     */
    private final ArrayList<AnimationItem> animationItems = new ArrayList<AnimationItem>();
    /**
     * Holds named items only; an entry leaves this map when its item completes, is stopped, or is
     * replaced by a newer one of the same name.
     */
    private HashMap<String,AnimationItem> itemsByName = new HashMap<String, AnimationItem>();

    /**
     * Returns the same Animation it was given; nothing runs until the next updateAnimations call,
     * and a null interpolator becomes linear.
     */
    public Animation startAnimation(Animation animation, Entity entity, String animationName, Interpolator interpolator) {
        HLog.debug("animation", "Animator.startAnimation: " + animationName);

        AnimationItem animationItem = new AnimationItem(animation, entity, animationName, interpolator);
        synchronized (animationItems) {
            animationItems.add(animationItem);

            if (!TextUtils.isEmpty(animationName)) {
                AnimationItem prevAnimationItem = itemsByName.get(animationName);
                if (prevAnimationItem != null) {
                    HLog.debug("animation", "Animator.stop previous animation: " + animationName);
                    // Cancelling before replacing means the old animation gets onCancel rather
                    // than being dropped without notice.
                    prevAnimationItem.stop();
                    animationItems.remove(prevAnimationItem);
                }
                itemsByName.put(animationName, animationItem);
            }
        }

        return animation;
    }

    public AnimationItem getAnimationItem(String animationName) {
        AnimationItem animationItem;
        synchronized (animationItems) {
            animationItem = itemsByName.get(animationName);
        }
        return animationItem;
    }

    public void stopAnimation(String animationName) {
        HLog.debug("animation", "Animator.stopAnimation: " + animationName);

        if (TextUtils.isEmpty(animationName)) {
            return;
        }
        synchronized (animationItems) {
            AnimationItem animationItem = itemsByName.get(animationName);
            if (animationItem != null) {
                animationItem.stop();
                animationItems.remove(animationItem);
                itemsByName.remove(animationName);
            }
        }
    }

    /**
     * Removal uses i-- so the element shifted into slot i is not skipped; an item whose repeat
     * count is 0 or less never completes and stays until stopped by name.
     */
    public void updateAnimations() {
        synchronized (animationItems) {
            for (int i = 0; i < animationItems.size(); i++) {
                final AnimationItem animationItem = animationItems.get(i);

                animationItem.advance();

                if (animationItem.isComplete()) {
                    animationItems.remove(i--);

                    String animationName = animationItem.getName();
                    if (!TextUtils.isEmpty(animationName))
                        itemsByName.remove(animationName);
                }
            }
        }
    }

    /**
     * Per-run state for one animation: the start time fixed on the first advance, the current
     * iteration (-1 until started) and whether it has reached finish or cancel.
     */
    public static class AnimationItem {
        private Animation animation;
        private Entity entity;
        private final Interpolator interpolator;
        private long startTime = 0;
        private int iteration = -1;
        private String name;

        private boolean finished;

        private AnimationItem(Animation animation, Entity entity, String name, Interpolator interpolator) {
            this.animation = animation;
            this.entity = entity;
            this.name = name;
            this.interpolator = (interpolator != null)? interpolator : new LinearInterpolator();

            finished = true;
        }

        public String getName() {
            return name;
        }

        private boolean isStarted() {
            return iteration >= 0;
        }

        public boolean isFinished() {
            return finished;
        }

        /**
         * Complete once the iteration count reaches a positive repeat count; a repeat count of
         * zero or less means it runs endlessly.
         */
        boolean isComplete() {
            final int repeat = animation.getRepeatCount();
            return (repeat > 0 && iteration >= repeat);
        }

        private void advance() {
            final long currentTime = System.currentTimeMillis();
            if (startTime == 0) {
                // The first tick fixes the start, shifted by the delay; later ticks measure from
                // it, so the delay also postpones onStart.
                startTime = currentTime + animation.getDelay();
            }

            final long timePast = currentTime - startTime;

            if (timePast < 0)
                return;

            if (!isComplete()) {
                if (!isStarted()) {
                    animation.onStart(entity);
                    finished = false;
                }

                final long duration = animation.getDuration();

                if (duration > 0) {
                    // Example: duration 1000, repeat 3, 2500 ms past start gives iteration 2 and
                    // position 0.5; at 3200 ms iteration 3 is complete, the position is pinned to
                    // 1, and onFinish follows.
                    iteration = (int) (timePast / duration);

                    float value = 1;
                    if (!isComplete()) {
                        long timeOnIteration = (long)(timePast % duration);
                        value = timeOnIteration / (float)duration;
                    }

                    animation.onUpdate(entity, interpolator.getInterpolation(value));

                    if (isComplete()) {
                        animation.onFinish(entity);
                        finished = true;
                    }
                } else {
                    // Without a duration the last iteration is reached at once, so the item is
                    // removed.
                    iteration = animation.getRepeatCount();
                    animation.onFinish(entity);
                    finished = true;
                }


            }
        }

        /**
         * Marks the item finished and calls onCancel; the caller removes it from both collections.
         */
        private void stop() {
            finished = true;
            animation.onCancel(entity);
        }
    }
}
