/*
 * Immutable snapshot of one touch pointer at one phase, with the time of this event, the time its
 * press began and the control touched at that press, built by TouchManager and passed to the
 * current scene.
 */
package in.bravebex.common.framework;

import android.support.annotation.Nullable;

import in.bravebex.common.controls.Control;

public class TouchInfo {
    private final int pointerId;
    private final int phase;
    /**
     * Time of this event; equal to downTime for a fresh press.
     */
    private final long timestamp;
    /**
     * Time the pointer was first pressed, carried over from the earlier snapshot while the touch
     * continues.
     */
    private final long downTime;
    @Nullable private final Control control;
    private float posX = 0;
    private float posY = 0;
    private float force = 0;

    public TouchInfo(int pointerId, int phase, float x, float y, final float force, long timestamp, long downTime, @Nullable Control control) {
        this.pointerId = pointerId;
        this.phase = phase;
        this.timestamp = timestamp;
        this.downTime = downTime;
        this.control = control;
        posX = x;
        posY = y;
        this.force = force;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public long getDownTime() {
        return downTime;
    }

    public int getPhase() {
        return phase;
    }

    public int getPointerId() {
        return pointerId;
    }

    public Control getControl() {
        return control;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }
}
