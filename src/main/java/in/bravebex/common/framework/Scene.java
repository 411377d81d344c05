/*
 * Runs one screen of a head-tracked 3D interface as a group of controls that also keeps a
 * first-in-first-out queue of dialogue scenes and shows at most one of them at a time. While a
 * dialogue is current, drawing, updating, rotation, focus, touch, click and autoclick checks are
 * handed to it, and this scene moves back to its inactive distance and alpha through an animation.
 * When the queue runs out, the scene returns to its active distance and alpha. The lifecycle goes
 * onCreate, then onStart and onStop (possibly repeated), then onDestroy. onStop records a yaw
 * offset that the next onStart applies again, and fixRotate keeps the X, Y and Z axes following
 * the head within per-axis ranges.
 */
package in.bravebex.common.framework;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.bravebex.common.components.Ray;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ControlsGroup;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.opengl.GLUtils;
import in.bravebex.common.utils.Constants;
import in.bravebex.common.utils.HLog;

import java.util.ArrayList;

public class Scene extends ControlsGroup {

    private static final String TAG = Scene.class.getSimpleName();

    /**
     * Animation time per unit of alpha change; fading from 1 to .3 gives a duration of 0.7 * 400 =
     * 280.
     */
    private static final float ALPHA_ANIMATION_TIME = 400f;
    /**
     * Animation time per unit of z change; the default 3-unit gap between active and inactive
     * distance gives 3 * 20 = 60.
     */
    private static final float SHOW_DISTANCE_ANIMATION_TIME = 20f;

    private float activeSceneDistance = Constants.sceneDistance;
    private float inactiveSceneDistance = Constants.sceneDistance + 3f;

    private float activeSceneAlpha = 1;
    private float inactiveSceneAlpha = .3f;

    private boolean started = false;
    private boolean autoclickEnabled = true;
    private boolean cursorVisible = true;

    private boolean disableFocusWithoutCursor = true;

    private Scene parentScene = null;
    private DialogueScene currentDialogue = null;
    private ArrayList<DialogueScene> dialogues = null;

    /**
     * Angle difference between axisY and the head yaw, captured in onStop; onStart subtracts it
     * from axisY, and a zero value skips that step.
     */
    private float lastAngleY = 0;

    /**
     * A range of PI2 leaves that axis fixed, 0 snaps it to the head angle on every fixRotate, and
     * anything in between moves it by GLUtils.getAngleMargin.
     */
    private float rangeX = PI2;
    private float rangeY = PI2;
    private float rangeZ = PI2;

    /**
     * Axis angles in the units toDegree converts from; fixRotate wraps them into [0, PI2), but the
     * setters store them unwrapped.
     */
    private float axisX = 0;
    private float axisY = 0;
    private float axisZ = 0;

    /**
     * Degree copies of the axes, read by getPreRotate*; every path that changes an axis refreshes
     * them.
     */
    private float axisXDegree = 0;
    private float axisYDegree = 0;
    private float axisZDegree = 0;

    @Nullable
    private String tag = null;

    private Bundle details;

    public Scene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    public void setParentScene(Scene parentScene) {
        this.parentScene = parentScene;
    }

    public void setActiveSceneDistance(float activeSceneDistance) {
        this.activeSceneDistance = activeSceneDistance;
    }

    public void setInactiveSceneDistance(float inactiveSceneDistance) {
        this.inactiveSceneDistance = inactiveSceneDistance;
    }

    public void setActiveSceneAlpha(float activeSceneAlpha) {
        this.activeSceneAlpha = activeSceneAlpha;
    }

    public void setInactiveSceneAlpha(float inactiveSceneAlpha) {
        this.inactiveSceneAlpha = inactiveSceneAlpha;
    }

    /**
     * Reads the autoclick setting again and queues the tutorial as a dialogue that keeps this
     * scene visible; with the base getTutorial returning null, nothing is queued unless a subclass
     * overrides it.
     */
    public void onCreate() {
        HLog.debug(TAG, "onCreate: " + this);

        autoclickEnabled = resourcesManager.isAutoClick();

        if (!isTutorialShown()) {
            showTutorial();
        }
    }

    public void onStart() {
        setZ(activeSceneDistance);

        // Applies the offset onStop recorded, so the yaw the scene had relative to the head when
        // stopped is taken into account on restart.
        if (lastAngleY != 0) {
            float currentAxisY = getAxisY();
            setAxisY(currentAxisY - lastAngleY);
        }

        // Must be set before startCurrentDialogue, which does nothing while started is false; a
        // dialogue queued while stopped gets its onStart here.
        started = true;

        autoclickEnabled = resourcesManager.isAutoClick();

        startCurrentDialogue();
    }

    /**
     * Starts the current dialogue and pushes this scene back to its inactive distance and alpha;
     * it is called both from onStart and when a dialogue is dequeued.
     */
    private void startCurrentDialogue() {
        if ((currentDialogue != null) && started) {
            currentDialogue.scene.onStart();
            showDistanceAnimation(inactiveSceneDistance, inactiveSceneAlpha);
        }
    }

    @Override
    public void onUpdate(long millisFromPrevUpdate) {
        super.onUpdate(millisFromPrevUpdate);

        if (currentDialogue != null) {
            currentDialogue.scene.onUpdate(millisFromPrevUpdate);
        }
    }

    /**
     * Returns null when not started, when there is no view cache, or when the cursor is hidden and
     * focus then is disabled. An active dialogue decides focus instead of this scene's controls.
     */
    protected Control getFocusedItem(@NonNull Ray touchRay) {
        Control focusedControl = null;

        if (!isStarted()) {
            return focusedControl;
        }

        float[] viewCache = getViewCache();
        if (viewCache == null) {
            return focusedControl;
        }

        if (currentDialogue != null) {
            return currentDialogue.scene.getFocusedItem(touchRay);
        }

        if (!isCursorVisible() && isDisableFocusWithoutCursor()) {
            return focusedControl;
        }

        // topmost children are checked first
        final int controlsCount = getChildrenCount();
        // Every child is tested: each one hit by the ray is focused and each one missed is
        // unfocused, but only the topmost hit supplies the returned focus target.
        for (int i = 0; i < controlsCount; i++) {
            // Walks from the last child back to the first; with 3 children, i = 0 reads index 2
            // and i = 2 reads index 0.
            Control control = getControl(controlsCount - i - 1);
            if (control.isInViewBounds() && control.isLookingAtObject(viewCache, touchRay)) {
                if (focusedControl == null) {
                    focusedControl = control.getFocus();
                }
                // Focus events mode 1 repeats focus and unfocus on every call instead of only when
                // the focused state changes.
                if (!control.isFocused() || control.getFocusEventsMode() == 1)
                    control.focus();
            } else {
                if (control.isFocused() || control.getFocusEventsMode() == 1) {
                    control.unfocus();
                }
            }
        }

        return focusedControl;
    }

    /**
     * Stops the dialogue first, then clears started so drawing and focus stop, then records the
     * yaw offset; the recording is skipped when getEuler returns null.
     */
    public void onStop() {
        if (currentDialogue != null) {
            currentDialogue.scene.onStop();
        }
        started = false;

        float[] currentEuler = getEuler();
        if (currentEuler != null) {
            lastAngleY = GLUtils.getAngleDifference(axisY, currentEuler[1]);
        }
    }

    /**
     * Removes the controls, stops and destroys the current dialogue, and drops the queued
     * dialogues; queued ones never had onCreate called, since that happens only when they are
     * dequeued.
     */
    public void onDestroy() {
        HLog.debug(TAG, "onDestroy");

        removeAllControls();

        dismissDialogue();

        if (dialogues != null) {
            dialogues = null;
        }
    }

    @Override
    public void onDraw(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix, int effectFlags) {
        // Nothing is drawn before onStart. A dialogue with hideUnderlying suppresses this scene's
        // own controls, and the dialogue is drawn after them.
        if (started) {
            if (currentDialogue == null || !currentDialogue.hideUnderlying) {
                super.onDraw(modelMatrix, viewMatrix, projectionMatrix, effectFlags);
            }
            if (currentDialogue != null) {
                currentDialogue.scene.onDraw(modelMatrix, viewMatrix, projectionMatrix, effectFlags);
            }
        }
    }

    /**
     * Updates the dialogue first so that its axes are current, then copies those axes into this
     * scene so both turn together. With no dialogue, the axes follow the head according to the
     * ranges.
     */
    protected void fixRotate(float[] euler) {
        setEuler(euler);
        if (currentDialogue != null) {
            currentDialogue.scene.fixRotate(euler);
            fixRotate(euler, currentDialogue.scene);
        } else {
            fixRotate(euler, null);
        }
    }

    /**
     * A current dialogue takes every touch. Otherwise the touch goes to the control carried in
     * touchInfo, and only when something is focused.
     */
    public boolean onTouchEvent(@NonNull TouchInfo touchInfo, @Nullable Control focusedControl) {
        if (currentDialogue != null) {
            return currentDialogue.scene.onTouchEvent(touchInfo, focusedControl);
        }

        if (focusedControl != null) {
            Control control = touchInfo.getControl();
            if (control != null) {
                if (control.onTouchEvent(touchInfo, focusedControl))
                    return true;
            }
        }

        return false;
    }

    /**
     * A current dialogue takes the click; otherwise only a clickable focused control is clicked,
     * and true means the click was used.
     */
    public boolean onClick(@Nullable Control focusedControl) {
        if (currentDialogue != null) {
            return currentDialogue.scene.onClick(focusedControl);
        }

        if (focusedControl != null && focusedControl.isClickable()) {
            focusedControl.click();
            return true;
        }

        return false;
    }

    @Nullable
    public String getTag() {
        return tag;
    }

    public void setTag(@Nullable String tag) {
        this.tag = tag;
    }

    /**
     * Does nothing when already at the target. The duration is computed in onStart from the alpha
     * at that moment, so going from .3 to 1 takes 280. A decelerating curve is used when fading
     * down and an accelerating one when fading up.
     */
    public void setTargetAlpha(final float finalAlpha) {
        if (finalAlpha != getAlpha()) {
            sceneManager.animate(new Animation() {
                float startAlpha = 0;
                private long duration;

                @Override
                public long getDelay() {
                    return 0;
                }

                @Override
                public int getRepeatCount() {
                    return 1;
                }

                @Override
                public long getDuration() {
                    return duration;
                }

                @Override
                public void onStart(Entity entity) {
                    startAlpha = entity.getFloatValue("alpha");
                    duration = (long) (Math.abs(startAlpha - finalAlpha) * ALPHA_ANIMATION_TIME);
                }

                @Override
                public void onUpdate(Entity entity, float value) {
                    float alpha = Utilities.interpolateFloat(value, 0, 1, startAlpha, finalAlpha);
                    entity.setFloatValue("alpha", alpha);
                }

                @Override
                public void onFinish(Entity entity) {

                }

                @Override
                public void onCancel(Entity entity) {

                }
            }, this, "alpha" + hashCode(), (getAlpha() > finalAlpha) ? resourcesManager.getDecelerateInterpolator() : resourcesManager.getAccelerateInterpolator());
        }
    }

    public boolean isCursorVisible() {
        return cursorVisible;
    }

    /**
     * True when either this scene or its current dialogue shows the cursor.
     */
    boolean isSceneOrDialogueCursorVisible() {
        return isCursorVisible() || currentDialogue != null && currentDialogue.scene.isCursorVisible();
    }

    public void setCursorVisible(boolean cursorVisible) {
        this.cursorVisible = cursorVisible;
    }

    public boolean isDisableFocusWithoutCursor() {
        return disableFocusWithoutCursor;
    }

    public void setDisableFocusWithoutCursor(boolean disableFocusWithoutCursor) {
        this.disableFocusWithoutCursor = disableFocusWithoutCursor;
    }

    /**
     * Hook for subclasses; returning null means onCreate shows no tutorial.
     */
    public Scene getTutorial() {
        return null;
    }

    /**
     * Hook for subclasses; the base value false makes onCreate try showTutorial every time.
     */
    public boolean isTutorialShown() {
        return false;
    }

    public void showTutorial() {
        Scene tutorial = getTutorial();
        if (tutorial != null) {
            showDialogue(tutorial, false);
        }
    }

    public void show(@NonNull Scene scene) {
        getSceneManager().showSceneDefault(scene);
    }

    /**
     * Adds the scene to the end of the queue and sets this as its parent so its dismiss comes back
     * here. It appears at once only when no dialogue is current; otherwise it waits until
     * hideDialogue dequeues it. A null scene is ignored.
     */
    public void showDialogue(Scene scene, boolean hideUnderlying) {
        if (scene != null) {

            if (dialogues == null) {
                dialogues = new ArrayList<>();
            }

            scene.setParentScene(this);
            dialogues.add(new DialogueScene(scene, hideUnderlying));
            if (currentDialogue == null) {
                showDialogue();
            }
        }
    }

    /**
     * Dequeues the head of the queue and creates it. Its yaw is aligned with this scene's euler
     * angles, or with the head angles when no euler is set yet, and it is started if this scene is
     * running. Returns true only when a dialogue was dequeued.
     */
    private boolean showDialogue() {
        boolean result = false;

        if (currentDialogue == null && dialogues != null && !dialogues.isEmpty()) {
            currentDialogue = dialogues.remove(0);
            currentDialogue.scene.onCreate();

            float[] currentEuler = getEuler();

            if (currentEuler == null) {
                currentEuler = sceneManager.getHeadAngles();
            }

            if (currentEuler != null) {
                currentDialogue.scene.setAxisY(currentEuler[1]);
            }

            startCurrentDialogue();

            result = true;
        }

        return result;
    }

    /**
     * Destroys the current dialogue and moves on to the next; once the queue is empty, this scene
     * animates back to its active distance and alpha.
     */
    protected void hideDialogue() {
        dismissDialogue();
        if (!showDialogue()) {
            showDistanceAnimation(activeSceneDistance, activeSceneAlpha);
        }
    }

    /**
     * Animates z and alpha together, with the duration derived from the z gap measured at start.
     * When z already equals the target, any pending distance animation is cancelled and alpha is
     * left as it is. Moving to a smaller z uses the decelerating curve.
     */
    private void showDistanceAnimation(final float finalDistance, final float finalAlpha) {
        if (getZ() != finalDistance) {
            sceneManager.animate(new Animation() {
                float startZ = 0;
                float startAlpha = 0;
                private long duration;

                @Override
                public long getDelay() {
                    return 0;
                }

                @Override
                public int getRepeatCount() {
                    return 1;
                }

                @Override
                public long getDuration() {
                    return duration;
                }

                @Override
                public void onStart(Entity entity) {
                    startZ = entity.getFloatValue("z");
                    startAlpha = entity.getFloatValue("alpha");
                    duration = (long) (Math.abs(startZ - finalDistance) * SHOW_DISTANCE_ANIMATION_TIME);
                }

                @Override
                public void onUpdate(Entity entity, float value) {
                    float z = Utilities.interpolateFloat(value, 0, 1, startZ, finalDistance);
                    entity.setFloatValue("z", z);
                    float alpha = Utilities.interpolateFloat(value, 0, 1, startAlpha, finalAlpha);
                    entity.setFloatValue("alpha", alpha);
                }

                @Override
                public void onFinish(Entity entity) {

                }

                @Override
                public void onCancel(Entity entity) {

                }
            }, this, "distance" + hashCode(), getZ() > finalDistance ? resourcesManager.getDecelerateInterpolator() : resourcesManager.getAccelerateInterpolator());
        } else {
            sceneManager.cancelAnimation("distance" + hashCode());
        }
    }

    /**
     * Calls onStop before onDestroy on the dialogue and leaves the queue untouched, so the caller
     * decides whether the next one is shown.
     */
    protected void dismissDialogue() {
        if (currentDialogue != null) {
            currentDialogue.scene.onStop();
            currentDialogue.scene.onDestroy();
            currentDialogue = null;
        }
    }

    /**
     * A scene shown as a dialogue asks its parent to move on to the next dialogue; a top-level
     * scene is queued for dismissal with the scene manager.
     */
    public void dismiss() {
        if (parentScene != null) {
            parentScene.hideDialogue();
        } else {
            sceneManager.enqueueDismiss(this);
        }
    }

    /**
     * The axis angles are folded into the pre-rotation here: X is added, while Y and Z are
     * subtracted.
     */
    @Override
    public float getPreRotateX() {
        return super.getPreRotateX() + axisXDegree;
    }

    @Override
    public float getPreRotateY() {
        return super.getPreRotateY() - axisYDegree;
    }

    @Override
    public float getPreRotateZ() {
        return super.getPreRotateZ() - axisZDegree;
    }

    public float getAxisY() {
        return axisY;
    }

    public float getAxisX() {
        return axisX;
    }

    public float getAxisZ() {
        return axisZ;
    }

    /**
     * With a dialogue scene, its axes are copied in. Otherwise each limited axis follows the head
     * angle and is wrapped; for example, axisY at 6.5 becomes about 0.217 after one pass of the
     * loop.
     */
    private void fixRotate(float[] e, Scene scene) {
        setEuler(e);

        float oldAxisX = axisX;
        float oldAxisY = axisY;
        float oldAxisZ = axisZ;

        if (scene != null) {
            axisX = scene.getAxisX();
            axisY = scene.getAxisY();
            axisZ = scene.getAxisZ();
        } else {
            // follow the head only on axes with a limited range, keeping each axis within [0, PI2)
            if (rangeX < PI2) {
                if (rangeX == 0) {
                    axisX = e[0];
                } else {
                    axisX += GLUtils.getAngleMargin(axisX, e[0], rangeX);
                }
                while (axisX >= PI2)
                    axisX -= PI2;
                while (axisX < 0)
                    axisX += PI2;
            }

            if (rangeY < PI2) {
                if (rangeY == 0) {
                    axisY = e[1];
                } else {
                    axisY += GLUtils.getAngleMargin(axisY, e[1], rangeY);
                }
                while (axisY >= PI2)
                    axisY -= PI2;
                while (axisY < 0)
                    axisY += PI2;
            }

            if (rangeZ < PI2) {
                if (rangeZ == 0) {
                    axisZ = e[2];
                } else {
                    axisZ += GLUtils.getAngleMargin(axisZ, e[2], rangeZ);
                }
                while (axisZ >= PI2)
                    axisZ -= PI2;
                while (axisZ < 0)
                    axisZ += PI2;
            }
        }

        // The degree caches and the changed flag are updated only when at least one axis actually
        // moved.
        if (oldAxisX != axisX || oldAxisY != axisY || oldAxisZ != axisZ) {
            axisXDegree = toDegree(axisX);
            axisYDegree = toDegree(axisY);
            axisZDegree = toDegree(axisZ);

            setChanged(true);
        }

        // The over-range hooks fire only while following the head, never when copying a dialogue's
        // axes, and only for the axes that moved.
        if (scene == null) {
            if (oldAxisY != axisY) {
                onOverRangeY(Utilities.nearestAngle(axisY, oldAxisY));
            }
            if (oldAxisX != axisX) {
                onOverRangeX(Utilities.nearestAngle(axisX, oldAxisX));
            }
            if (oldAxisZ != axisZ) {
                onOverRangeZ(Utilities.nearestAngle(axisZ, oldAxisZ));
            }
        }
    }

    /**
     * Unlike fixRotate, the setters do not wrap the value into [0, PI2).
     */
    public void setAxisX(float axisX) {
        this.axisX = axisX;
        axisXDegree = toDegree(this.axisX);
        setChanged(true);
    }

    public void setAxisY(float axisY) {
        this.axisY = axisY;
        axisYDegree = toDegree(this.axisY);
        setChanged(true);
    }

    public void setAxisZ(float axisZ) {
        this.axisZ = axisZ;
        axisZDegree = toDegree(this.axisZ);
        setChanged(true);
    }

    protected void onOverRangeY(float angle) {
    }

    protected void onOverRangeX(float angle) {
    }

    protected void onOverRangeZ(float angle) {
    }

    public float getRangeX() {
        return rangeX;
    }

    public void setRangeX(float rangeX) {
        this.rangeX = rangeX;
    }

    public float getRangeY() {
        return rangeY;
    }

    public void setRangeY(float rangeY) {
        this.rangeY = rangeY;
    }

    public float getRangeZ() {
        return rangeZ;
    }

    public void setRangeZ(float rangeZ) {
        this.rangeZ = rangeZ;
    }

    /**
     * Leaves rangeZ as it is.
     */
    public void setRanges(float rangeX, float rangeY) {
        this.rangeX = rangeX;
        this.rangeY = rangeY;
    }

    public void setRanges(float rangeX, float rangeY, float rangeZ) {
        this.rangeX = rangeX;
        this.rangeY = rangeY;
        this.rangeZ = rangeZ;
    }

    /**
     * Returns all three axes to the non-following state.
     */
    public void resetRanges() {
        rangeX = PI2;
        rangeY = PI2;
        rangeZ = PI2;
    }

    public float getActiveSceneDistance() {
        return activeSceneDistance;
    }

    public float getInactiveSceneDistance() {
        return inactiveSceneDistance;
    }

    public float getActiveSceneAlpha() {
        return activeSceneAlpha;
    }

    public float getInactiveSceneAlpha() {
        return inactiveSceneAlpha;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * An active dialogue's own setting takes precedence over this scene's.
     */
    public boolean isAutoclickEnabled() {
        return currentDialogue != null ? currentDialogue.scene.isAutoclickEnabled() : autoclickEnabled;
    }

    public void setAutoclickEnabled(boolean autoclickEnabled) {
        this.autoclickEnabled = autoclickEnabled;
    }

    public Scene getParentScene() {
        return parentScene;
    }

    public DialogueScene getCurrentDialogue() {
        return currentDialogue;
    }

    public boolean hasCurrentDialogue() {
        return currentDialogue != null;
    }

    /**
     * Replaces the current dialogue directly, without calling onCreate or onStart and without
     * touching the queue.
     */
    public void setCurrentDialogue(DialogueScene currentDialogue) {
        this.currentDialogue = currentDialogue;
    }

    /**
     * Built once on first use with SceneId set to the runtime class's simple name; the same Bundle
     * is returned afterwards.
     */
    public Bundle getSceneDetails() {
        if (details == null) {
            details = new Bundle();
            details.putString("SceneId", getClass().getSimpleName());
        }
        return details;
    }

    /**
     * Pairs a queued dialogue scene with its hideUnderlying flag; fields are only read by Scene.
     */
    public static class DialogueScene {
        private final Scene scene;
        // when set, the parent scene is not drawn while this dialogue is shown
        private final boolean hideUnderlying;

        DialogueScene(Scene scene, boolean hideUnderlying) {
            this.scene = scene;
            this.hideUnderlying = hideUnderlying;
        }
    }
}
