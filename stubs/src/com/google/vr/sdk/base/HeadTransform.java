// Stand-in for the Google VR SDK's com.google.vr.sdk.base.HeadTransform (not on Maven Central): the head pose
// that the GvrView stand-in was given (yaw, pitch; no roll), as head view matrix and Euler angles.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class HeadTransform {
    float yaw;
    float pitch;
    float yawOrigin;
    private final float[] pitchMatrix = new float[16];
    private final float[] yawMatrix = new float[16];

    /** World to head rotation: the inverse of turning by yaw about Y, then by pitch about X. */
    public void getHeadView(float[] headView, int offset) {
        Matrix.setRotateM(pitchMatrix, 0, (float) -Math.toDegrees(pitch), 1, 0, 0);
        Matrix.setRotateM(yawMatrix, 0, (float) -Math.toDegrees(yaw - yawOrigin), 0, 1, 0);
        Matrix.multiplyMM(headView, offset, pitchMatrix, 0, yawMatrix, 0);
    }

    /** {pitch, yaw, roll} in radians. */
    public void getEulerAngles(float[] eulerAngles, int offset) {
        eulerAngles[offset] = pitch;
        eulerAngles[offset + 1] = yaw - yawOrigin;
        eulerAngles[offset + 2] = 0;
    }
}
