// Stand-in for the Google VR SDK's com.google.vr.sdk.base.Eye (not on Maven Central): one eye of the GvrView
// stand-in, seeing from the head position (no eye separation) through a 90 degree square frustum.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class Eye {
    static final int LEFT = 1;
    static final int RIGHT = 2;
    private static final float FIELD_OF_VIEW = 90f;

    private final int type;
    private final HeadTransform head;
    private final float[] eyeView = new float[16];
    private final float[] perspective = new float[16];

    Eye(int type, HeadTransform head) {
        this.type = type;
        this.head = head;
    }

    public int getType() {
        return type;
    }

    public float[] getEyeView() {
        head.getHeadView(eyeView, 0);
        return eyeView;
    }

    public float[] getPerspective(float zNear, float zFar) {
        Matrix.perspectiveM(perspective, 0, FIELD_OF_VIEW, 1f, zNear, zFar);
        return perspective;
    }
}
