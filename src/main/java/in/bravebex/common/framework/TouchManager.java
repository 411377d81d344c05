/*
 * Turns raw pointer events into TouchInfo snapshots and dispatches them to the current scene of
 * its SceneManager. Each pointer id has a slot holding its last snapshot, so repeated presses keep
 * their original down time and control, and a release clears the slot. When the scene does not
 * consume a release of pointer 1 and the scene's onClick accepts the control, a vibration event is
 * posted on the default EventBus. reset clears every slot and is called whenever the scene changes
 * or the renderer shuts down.
 */
package in.bravebex.common.framework;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.events.VibrationEvent;

import java.util.Arrays;

class TouchManager implements TouchListener {
    private EventBus eventBus;
    @NonNull
    private final SceneManager sceneManager;
    @NonNull
    private final TouchInfo[] touchInfos;

    TouchManager(@NonNull SceneManager sceneManager) {
        this.eventBus = EventBus.getDefault();
        this.sceneManager = sceneManager;
        // One slot per pointer id, so ids must lie in 0 to 6; a null slot means that pointer is
        // not held.
        touchInfos = new TouchInfo[7];
        Arrays.fill(touchInfos, null);
    }

    @Override
    public void onTouchEvent(int pointerId, int phase, float posX, float posY, final float force, @Nullable Control control) {
        // Events arriving while no scene is current are dropped and leave pointer state unchanged.
        final Scene currentScene = sceneManager.getCurrentScene();
        if (currentScene != null) {
            final TouchInfo touchInfo = buildTouchInfo(pointerId, phase, posX, posY, force, control);
            if (touchInfo != null) {
                // A click needs the scene to leave the event unconsumed, pointer 1, a release, and
                // the release to land on the control stored at press; a release with no stored
                // press carries a null control, so it matches only a null control.
                if (!currentScene.onTouchEvent(touchInfo, control) &&
                        touchInfo.getPointerId() == 1 &&
                        touchInfo.getPhase() == 3 &&
                        touchInfo.getControl() == control &&
                        currentScene.onClick(control)) {
                    eventBus.post(new VibrationEvent());
                }
            }
        }
    }

    @Nullable
    private TouchInfo buildTouchInfo(int pointerId, int phase, float posX, float posY, final float force, @Nullable Control control) {
        TouchInfo result = null;
        final TouchInfo oldTouchInfo = touchInfos[pointerId];
        
        // Only phases 1 and 3 produce a snapshot; any other phase returns null and leaves the slot
        // untouched.
        switch (phase) {
            case 1: {
                final long currentTime = System.currentTimeMillis();
                // a repeated press of a held pointer becomes phase 2 and keeps the original down time and control
                if (oldTouchInfo == null) {
                    result = new TouchInfo(pointerId, 1, posX, posY, force, currentTime, currentTime, control);
                } else {
                    result = new TouchInfo(pointerId, 2, posX, posY, force, currentTime, oldTouchInfo.getDownTime(), oldTouchInfo.getControl());
                }
                break;
            }
            case 3: {
                final long currentTime = System.currentTimeMillis();
                if (oldTouchInfo == null) {
                    // A release with no recorded press still yields a release whose down time is
                    // now and whose control is null.
                    result = new TouchInfo(pointerId, 3, posX, posY, force, currentTime, currentTime, null);
                } else {
                    result = new TouchInfo(pointerId, 3, posX, posY, force, currentTime, oldTouchInfo.getDownTime(), oldTouchInfo.getControl());
                }
                break;
            }
        }
        if (result != null) {
            // phase 3 ends the touch, so the pointer slot is cleared
            touchInfos[pointerId] = phase != 3 ? result : null;
        }
        
        return result;
    }

    void reset() {
        Arrays.fill(touchInfos, null);
    }
}
