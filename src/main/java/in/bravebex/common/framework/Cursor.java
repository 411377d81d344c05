/*
 * Draws a cursor ring that grows and blends from the idle to the active color while a control is
 * hovered, and turns controller input or dwell time into touch events. When a controller is
 * connected, onUpdate turns its orientation quaternion into orientationMatrix and, every
 * UPDATE_INTERVAL ms, reports button changes to the TouchListener; onDraw and getPickRay place the
 * cursor and pick ray through that matrix. Without a controller the cursor stays fixed in front of
 * the view, and setHoveredControl can arm a dwell click that onUpdate shows on autoClickRing and
 * fires as a press and release. init must run before onUpdate, since setProgress and the dwell
 * code use ringControl and autoClickRing without null checks.
 */
package in.bravebex.common.framework;

import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.DecelerateInterpolator;

import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.Orientation;

import in.bravebex.common.components.Ray;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.RingControl;

import java.util.Arrays;

class Cursor extends FrameLayout {
    private static final String simpleName = Cursor.class.getSimpleName();
    @NonNull
    private final Ray pickRay = new Ray(0, 0, 0, 0, 0, 1f);
    @NonNull
    private final float[] pickVector = new float[4];
    @Nullable
    private RingControl ringControl = null;
    @Nullable
    private RingControl autoClickRing = null;
    /**
     * -1 means no dwell timer is running; onUpdate only measures dwell progress when this is
     * positive.
     */
    private long autoClickStartTime = -1;

    Cursor(
        @NonNull final ResourcesManager resourcesManager,
        @NonNull final TouchListener touchListener
    ) {
        super(resourcesManager);

        interpolator = resourcesManager.getDecelerateInterpolator();
        // Indexed by button type 1 to 6 as passed to dispatchButton; slot 0 is unused.
        buttonStates = new boolean[7];
        Arrays.fill(buttonStates, false);
        this.touchListener = touchListener;

        Matrix.setIdentityM(orientationMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
        // Head-locked view used without a controller: eye at (0,0,-1) looking at the origin with
        // up along -y.
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0);
        // eyeOffset is still 0 here, so both offset matrices stay identity until setEyeOffset is
        // called.
        Matrix.setIdentityM(rightOffsetMatrix, 0);
        Matrix.translateM(rightOffsetMatrix, 0, eyeOffset, 0, 0);
        Matrix.setIdentityM(leftOffsetMatrix, 0);
        Matrix.translateM(leftOffsetMatrix, 0, -eyeOffset, 0, 0);
    }

    @Override
    public void init() {
        super.init();

        ringControl = new RingControl();
        ringControl.setPivot(0.5f, 0.5f);
        ringControl.setOffset(0.05f, 0.03f);
        ringControl.setSegments(20);
        ringControl.setProgress(1);
        // progress starts at -1, so this call passes the equality check in setProgress and applies
        // the idle color, alpha and size.
        setProgress(0);
        addControl(ringControl);

        autoClickRing = new RingControl();
        autoClickRing.setSize(2f, 2f);
        autoClickRing.setPivot(0.5f, 0.5f);
        autoClickRing.setColor(activeColor[0], activeColor[1], activeColor[2]);
        // Starts empty; onUpdate fills it as the dwell time runs.
        autoClickRing.setProgress(0);
        addControl(autoClickRing);
    }

    private void startAutoClick() {
        autoClickStartTime = System.currentTimeMillis();
        if (autoClickRing != null) {
            autoClickRing.setVisible(true);
            autoClickRing.setProgress(0);
        }
    }

    private void stopAutoClick() {
        // Clearing the pending flag as well means onUpdate will not restart the timer until
        // setHoveredControl arms it again.
        autoClickStartTime = -1;
        autoClickPending = false;
        if (autoClickRing != null) {
            autoClickRing.setProgress(0);
            autoClickRing.setVisible(false);
        }
    }

    @Override
    public void onDraw(final float[] camera, final float[] perspectiveMatrix, final float[] lightPos, final int eye) {
        // With a controller the cursor sits in world space as eye offset times camera times
        // controller orientation, so it follows where the controller points. Without one the
        // camera is ignored and viewMatrix keeps the cursor in front of the eyes. eye 1 picks the
        // right offset, any other value the left.
        if (isControllerActive()) {
            Matrix.multiplyMM(scratchMatrix, 0, eye == 1 ? rightOffsetMatrix : leftOffsetMatrix, 0, camera, 0);
            Matrix.multiplyMM(tempMatrix, 0, scratchMatrix, 0, orientationMatrix, 0);
            super.onDraw(tempMatrix, perspectiveMatrix, lightPos, eye);
        } else {
            Matrix.multiplyMM(tempMatrix, 0, eye == 1 ? rightOffsetMatrix : leftOffsetMatrix, 0, viewMatrix, 0);
            super.onDraw(tempMatrix, perspectiveMatrix, lightPos, eye);
        }
    }

    @Override
    public void dismiss() {
        hoveredControl = null;
        super.dismiss();
    }

    @NonNull
    public Ray getPickRay(final float[] cameraMatrix) {
        pickVector[0] = 0;
        pickVector[1] = 0;
        pickVector[3] = 1;
        // The ray runs from the cursor point to the origin. With a controller the local point
        // (0,0,-1) is carried through camera, orientation and this control's own matrix into world
        // space; without one the ray is the fixed segment from (0,0,-1) to the origin.
        if (isControllerActive()) {
            pickVector[2] = -1;
            Matrix.multiplyMM(scratchMatrix, 0, cameraMatrix, 0, orientationMatrix, 0);
            Matrix.multiplyMM(tempMatrix, 0, scratchMatrix, 0, getMatrix(), 0);
            // The input is copied to scratchVector so multiplyMV reads and writes different
            // arrays.
            System.arraycopy(pickVector, 0, scratchVector, 0, 4);
            Matrix.multiplyMV(pickVector, 0, tempMatrix, 0, scratchVector, 0);
            pickRay.setPoints(pickVector[0], pickVector[1], pickVector[2], 0, 0, 0);
        } else {
            pickVector[2] = 1;
            pickRay.setPoints(0, 0, -1, 0, 0, 0);
        }
        return pickRay;
    }

    /**
     * Fills target with a column-major rotation matrix from a unit quaternion and returns it. y
     * and z are negated first, so a pure rotation about y or z comes out with its angle reversed
     * while one about x is unchanged. Example: the identity quaternion (0,0,0,1) gives the
     * identity matrix.
     */
    public float[] orientationToMatrix(final Orientation orientation, final float[] target) {
        final float _x = orientation.x;
        final float _y = -orientation.y;
        final float _z = -orientation.z;
        final float _w = orientation.w;

        final float xx = _x * _x;
        final float xy = _x * _y;
        final float xz = _x * _z;
        final float xw = _x * _w;

        final float yy = _y * _y;
        final float yz = _y * _z;
        final float yw = _y * _w;

        final float zz = _z * _z;
        final float zw = _z * _w;

        target[0] = 1 - 2 * (yy + zz);
        target[1] = 2 * (xy + zw);
        target[2] = 2 * (xz - yw);
        target[3] = 0f;

        target[4] = 2 * (xy - zw);
        target[5] = 1 - 2 * (xx + zz);
        target[6] = 2 * (yz + xw);
        target[7] = 0f;

        target[8] = 2 * (xz + yw);
        target[9] = 2 * (yz - xw);
        target[10] = 1 - 2 * (xx + yy);
        target[11] = 0f;

        target[12] = 0f;
        target[13] = 0f;
        target[14] = 0f;
        target[15] = 1f;

        return target;
    }

    @Override
    public void onUpdate(final long elapsedTime) {
        super.onUpdate(elapsedTime);

        if (hoveredControl != null) {
            if (autoClickPending) {
                // The ring fills from 500 ms after startAutoClick, and the click fires once value
                // exceeds AUTO_CLICK_TIME, i.e. after more than 2000 ms. Example: 1250 ms after
                // start, value is 750 and the ring shows 0.5.
                if (autoClickStartTime > 0) {
                    // Progress starts 500 ms after the control was hovered
                    final long value = (System.currentTimeMillis() - autoClickStartTime) - 500;
                    if (value > AUTO_CLICK_TIME) {
                        triggerAutoClick();
                    } else if (value > 0){
                        autoClickRing.setProgress((float) value / AUTO_CLICK_TIME);
                    }
                } else {
                    // Pending without a running timer, e.g. after setPressed(false) stopped it
                    // while the same control stayed hovered; counting restarts now.
                    startAutoClick();
                }
            } else {
                stopAutoClick();
            }
        }

        if (isControllerActive()) {
            final long millis = System.currentTimeMillis();
            final Controller controller = controllerEvents.getController();

            // lastUpdateTime is 0 only before the first controller frame, so that frame does not
            // poll. pollElapsed is reset to 0 rather than reduced, so leftover time is dropped and
            // polls end up more than 100 ms apart.
            if (lastUpdateTime != 0) {
                pollElapsed = pollElapsed + (millis - lastUpdateTime);
                if (pollElapsed > UPDATE_INTERVAL) {
                    pollElapsed = 0;

                    // Button events carry the last world-space pick point computed by getPickRay.
                    final float x = pickVector[0];
                    final float y = pickVector[1];
                    final float z = pickVector[2];

                    dispatchButton(1, controller.clickButtonState, x, y, z);
                    dispatchButton(2, controller.appButtonState, x, y, z);
                    dispatchButton(3, controller.homeButtonState, x, y, z);
                    dispatchButton(4, controller.volumeUpButtonState, x, y, z);
                    dispatchButton(5, controller.volumeDownButtonState, x, y, z);
                    // Touchpad contact reports the touch coordinates instead of the pick point,
                    // with z fixed at 0.
                    dispatchButton(6, controller.isTouching, controller.touch.x, controller.touch.y, 0f);
                }
            }

            orientationToMatrix(controller.orientation, orientationMatrix);
            orientationValid = true;
            lastUpdateTime = millis;

        } else if (orientationValid) {
            orientationValid = false;
            Matrix.setIdentityM(orientationMatrix, 0);
        }
        // Fades toward idle when nothing is hovered and toward active when something is; each
        // update moves progress by elapsedTime/500, clamped to 0..1, so a full change needs a
        // summed elapsedTime of 500.
        if (progress > 0 && hoveredControl == null) {
            setProgress(Math.max(0, progress - (elapsedTime / 500.0f)));
        } else if (progress < 1 && hoveredControl != null) {
            setProgress(Math.min(1, progress + (elapsedTime / 500.0f)));
        }
    }

    /**
     * Sends a press (action 1) on every poll while pushed, and a release (action 3) only on the
     * change to released. Example: polls reading true, true, false, false give events 1, 1, 3,
     * then nothing.
     */
    private void dispatchButton(int type, boolean pushed, float x, float y, float z) {
        if (buttonStates[type] != pushed || pushed) {
            buttonStates[type] = pushed;
            touchListener.onTouchEvent(
                type,
                pushed ? 1 : 3,
                x, y, z,
                hoveredControl
            );
        }
    }

    /**
     * autoClickPending is recomputed on every call, but the timer only restarts when the hovered
     * control changes; repeated calls for the same control keep its running timer, and a flag that
     * turns false is handled by onUpdate stopping it.
     */
    public void setHoveredControl(@Nullable final Control hoveredControl, boolean autoClickWasPressed) {
        autoClickPending = autoClickWasPressed && !isControllerActive() && hoveredControl != null && hoveredControl.isAutoClickAvailable();
        if (this.hoveredControl != hoveredControl) {
            this.hoveredControl = hoveredControl;
            if (this.hoveredControl == null) {
                stopAutoClick();
            } else {
                if (autoClickPending) {
                    startAutoClick();
                } else {
                    stopAutoClick();
                }
            }
        }
    }

    /**
     * Ignores repeated values. 0 or less shows the idle color, alpha and size, 1 or more the
     * active ones, and values between blend each channel and the size by the
     * decelerate-interpolated factor.
     */
    private void setProgress(float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            if (progress <= 0) {
                ringControl.setColor(idleColor[0], idleColor[1], idleColor[2]);
                ringControl.setAlpha(idleColor[3]);
                ringControl.setSize(idleSize, idleSize);
                ringControl.setColor(idleColor[0], idleColor[1], idleColor[2]);
            } else if (progress >= 1) {
                ringControl.setColor(activeColor[0], activeColor[1], activeColor[2]);
                ringControl.setAlpha(activeColor[3]);
                ringControl.setSize(activeSize, activeSize);
            } else {
                final float factor = interpolator.getInterpolation(progress);
                final float red = Utilities.interpolateFloat(factor, 0, 1, idleColor[0], activeColor[0]);
                final float green = Utilities.interpolateFloat(factor, 0, 1, idleColor[1], activeColor[1]);
                final float blue = Utilities.interpolateFloat(factor, 0, 1, idleColor[2], activeColor[2]);
                final float alpha = Utilities.interpolateFloat(factor, 0, 1, idleColor[3], activeColor[3]);
                final float size = Utilities.interpolateFloat(factor, 0, 1, idleSize, activeSize);
                ringControl.setColor(red, green, blue);
                ringControl.setAlpha(alpha);
                ringControl.setSize(size, size);
            }
        }
    }

    public void setPressed(boolean pressed) {
        // Sends a click-button event (type 1) from the cursor's world position to the hovered
        // control, which may be null; a release also cancels any running dwell.
        final float[] position = getWorldPosition();
        touchListener.onTouchEvent(
            1,
            pressed ? 1 : 3,
            position[0],
            position[1],
            position[2],
            hoveredControl
        );
        if (!pressed) {
            stopAutoClick();
        }
    }

    public void resetCursor() {
        // With states cleared, the next poll reports only buttons still pushed, as fresh presses.
        Arrays.fill(buttonStates, false);
        hoveredControl = null;
        stopAutoClick();
    }

    private void triggerAutoClick() {
        // The timer is stopped first so later updates do not fire again, and hoveredControl is
        // cleared so the ring fades and a later setHoveredControl with the same control counts as
        // a change and can re-arm. Press and release both go to the saved control.
        stopAutoClick();
        final float[] position = getWorldPosition();
        final Control control = hoveredControl;
        hoveredControl = null;
        touchListener.onTouchEvent(
            1,
            1,
            position[0],
            position[1],
            position[2],
            control
        );
        touchListener.onTouchEvent(
            1,
            3,
            position[0],
            position[1],
            position[2],
            control
        );
    }

    private float[] getWorldPosition() {
        // Transforms the cursor position (x, y, z, 1) by this control's matrix into a new array on
        // each call.
        final float[] position = new float[]{
            getX(),
            getY(),
            getZ(),
            1
        };
        Matrix.multiplyMV(position, 0, getMatrix(), 0, position, 0);
        return position;
    }

    private boolean isControllerActive() {
        // A manager that is set but disconnected counts as inactive, so the head-locked path is
        // used.
        return controllerEvents != null && controllerEvents.isConnected();
    }

    public void setControllerEvents(final ControllerEventsManager controllerEvents) {
        this.controllerEvents = controllerEvents;
    }

    private final TouchListener touchListener;
    @Nullable
    private Control hoveredControl = null;
    @Nullable
    private ControllerEventsManager controllerEvents = null;
    private long lastUpdateTime = 0;
    private long pollElapsed = 0;
    private boolean orientationValid = false;
    private float[] orientationMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private final float[] tempMatrix = new float[16];
    private final float[] scratchMatrix = new float[16];
    private final float[] scratchVector = new float[4];
    private final float[] rightOffsetMatrix = new float[16];
    private final float[] leftOffsetMatrix = new float[16];
    private float eyeOffset = 0;

    /**
     * RGBA for the idle and active ring looks; setProgress blends between them, as it does between
     * the two sizes.
     */
    private float[] idleColor = new float[]{.5f, .5f, .5f, .7f};
    private float[] activeColor = new float[]{.97f, .55f, .13f, 1f};

    private float idleSize = 0.1f;
    private float activeSize = 0.4f;

    private float progress = -1;
    private final DecelerateInterpolator interpolator;

    private final boolean[] buttonStates;
    /**
     * Minimum gap in ms between controller button polls.
     */
    private final static long UPDATE_INTERVAL = 100;
    /**
     * Dwell fill time in ms, counted after the initial 500 ms delay.
     */
    private final static long AUTO_CLICK_TIME = 1500;
    private boolean autoClickPending = false;

    /**
     * Rebuilds both eye translations: the right eye (eye 1 in onDraw) shifts by +eyeOffset on x,
     * the other by -eyeOffset.
     */
    public void setEyeOffset(final float eyeOffset) {
        this.eyeOffset = eyeOffset;
        Matrix.setIdentityM(rightOffsetMatrix, 0);
        Matrix.translateM(rightOffsetMatrix, 0, this.eyeOffset, 0, 0);
        Matrix.setIdentityM(leftOffsetMatrix, 0);
        Matrix.translateM(leftOffsetMatrix, 0, -this.eyeOffset, 0, 0);
    }
}
