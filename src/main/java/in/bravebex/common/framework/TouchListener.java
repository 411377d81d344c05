package in.bravebex.common.framework;

import android.support.annotation.Nullable;

import in.bravebex.common.controls.Control;

/**
 * Receives the cursor's touches: pointer id, phase (1 press, 3 release), position and the hovered
 * control.
 */
interface TouchListener {
    void onTouchEvent(int pointerId, int phase, float posX, float posY, float force, @Nullable Control control);
}
