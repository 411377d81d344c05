/*
 * Draws a flat rectangle filled with one tint colour. init compiles a position-only shader and
 * looks up its handles, and setColor changes the RGB part of the tint. onDraw runs the base draw,
 * binds the inherited verticesBuffer and draws its first four vertices as a triangle strip. init
 * must run first, because onDraw skips drawing while shaderId is -1.
 */
package in.bravebex.common.controls;

import android.opengl.GLES20;

public class RectangleControl extends Control {
    private int positionHandle = -1;
    private int tintHandle = -1;
    private int mvpHandle = -1;

    /**
     * RGBA tint sent to u_Tint. Every draw overwrites the alpha slot with the control's current
     * alpha, so only RGB is set from outside.
     */
    private float[] color = new float[]{0, 0.3398f, 0.9023f, 1.0f};

    @Override
    public void init() {
        super.init();
        initShader(
            "uniform mat4 u_MVP;\n"
            + "attribute vec4 a_Position;\n"
            + "void main() {\n"
            + "    gl_Position = u_MVP * a_Position;\n"
            + "}",
            "precision mediump float;\n"
                + "uniform vec4 u_Tint;\n"
                + "void main() {\n"
                + "   gl_FragColor = u_Tint;\n"
                + "}"
        );
        mvpHandle = GLES20.glGetUniformLocation(shaderId, "u_MVP");
        positionHandle = GLES20.glGetAttribLocation(shaderId, "a_Position");
        tintHandle = GLES20.glGetUniformLocation(shaderId, "u_Tint");
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setColor(float r, float g, float b) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
    }

    @Override
    public void onDraw(float[] camera, float[] headView, float[] perspective, int eye) {
        super.onDraw(camera, headView, perspective, eye);
        // Skips drawing when the control is hidden, when its alpha is below 0.01, or before a
        // shader exists.
        if (isVisible() && !(getAlpha() < 0.01f) && shaderId != -1) {
            calcModelViewProjection(camera, perspective, eye);
            if (getVisibilityTestResult(eye) != GLES20.GL_FALSE) {
                GLES20.glUseProgram(shaderId);
                GLES20.glEnableVertexAttribArray(positionHandle);
                GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);
                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, modelViewProjection, 0);
                color[3] = getAlpha();
                GLES20.glUniform4fv(tintHandle, 1, color, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        }
    }
}
