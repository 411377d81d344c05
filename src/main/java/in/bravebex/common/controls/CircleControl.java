/*
 * Draws a filled disc as a triangle fan over the control's width and height, tinted with one
 * colour whose alpha follows the control's alpha, and tests whether the gaze cursor falls inside
 * it. init builds the shader and looks up its locations, and updateSize rebuilds the fan vertices.
 * onDraw does nothing when the control is hidden, nearly transparent, has no shader or fails the
 * visibility test.
 */
package in.bravebex.common.controls;

import android.opengl.GLES20;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.components.Ray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CircleControl extends Control {

    private int positionLocation = -1;
    private int tintLocation = -1;
    private int mvpLocation = -1;
    private float[] tintColor = new float[] {0.0f, 0.3398f, 0.9023f, 1.0f};

    /**
     * Tests against a circle of radius 0.5 centred at (0.5, 0.5), so the circle fills the unit
     * square; for example (0.9, 0.5) gives 0.16 + 0 = 0.16, which is at most 0.25, so it is
     * inside.
     */
    private static boolean isPointInCircle(double x, double y) {
        final double radius = 0.5;
        final double y_max = 0.5;

        x = radius - x;
        x = x * x;

        y -= y_max;
        y = y * y;

        return ((x + y) <= radius * radius);
    }
    @Override
    public void init() {
        super.init();

        initShader(
            "uniform mat4 u_MVP;\n"
            + "uniform vec4 u_Tint;\n"
            + "attribute vec4 a_Position;\n"
            + "varying vec4 v_Color;\n"
            + "void main() {\n"
            + "    v_Color = u_Tint;\n"
            + "    gl_Position = u_MVP * a_Position;\n"
            + "}",

            "precision mediump float;\n"
            + "varying vec4 v_Color;\n"
            + "void main() {\n"
            + "   gl_FragColor = v_Color;\n"
            + "}"
        );

        mvpLocation = GLES20.glGetUniformLocation(shaderId, "u_MVP");
        positionLocation = GLES20.glGetAttribLocation(shaderId, "a_Position");

        tintLocation = GLES20.glGetUniformLocation(shaderId, "u_Tint");

        textureChanged = false;
    }

    @Override
    public void updateSize() {
        super.updateSize();

        final int verticesNumber = 100;
        // One centre vertex plus 100 rim vertices at three floats each: 303 floats.
        final float[] circleVertices = new float[3 * (verticesNumber + 1)];

        final float x = getWidth() / 2f;
        final float y = getHeight() / 2f;

        int idx = 0;
        circleVertices[idx++] = x;
        circleVertices[idx++] = y;
        circleVertices[idx++] = 0;

        for(int i = 0; i < verticesNumber; i++){
            // Dividing by 99 rather than 100 puts i = 99 at exactly 2π, so the last rim vertex
            // repeats the first and closes the fan.
            final double angle = i / (verticesNumber - 1d) * 2d * Math.PI;
            // Half-width and half-height act as radii around the centre, so a non-square control
            // gets an ellipse spanning 0 to width by 0 to height.
            circleVertices[idx++] = x + (float)(x * Math.cos(angle));
            circleVertices[idx++] = y + (float)(y * Math.sin(angle));
            circleVertices[idx++] = 0;
        }

        if (verticesBuffer == null) {
            // Four bytes per float; the buffer is sized once and then reused, which holds because
            // the vertex count never changes.
            verticesBuffer = ByteBuffer.allocateDirect(circleVertices.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        } else {
            verticesBuffer.clear();
        }
        verticesBuffer.put(circleVertices);
        verticesBuffer.position(0);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setTintColor(float r, float g, float b) {
        tintColor[0] = r;
        tintColor[1] = g;
        tintColor[2] = b;
    }

    @Override
    public void onDraw(float[] viewCache, float[] projectionCache, float[] parentMatrix, int eyeType) {
        super.onDraw(viewCache, projectionCache, parentMatrix, eyeType);

        if(!isVisible() || getAlpha() < 0.01f || shaderId == -1) {
            return;
        }

        calcModelViewProjection(viewCache, parentMatrix, eyeType);

        final int visibilityTestResult = getVisibilityTestResult(eyeType);

        if(visibilityTestResult == 0)
        {
            return;
        }

        GLES20.glUseProgram(shaderId);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);

        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, modelViewProjection, 0);

        // Alpha goes into the tint just before upload, so fades take effect each frame without
        // calling setTintColor.
        tintColor[3] = getAlpha();
        GLES20.glUniform4fv(tintLocation, 1, tintColor, 0);

        // 303 / 3 = 101 vertices: the centre plus the rim.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, verticesBuffer.capacity() / 3);
    }

    @Override
    public boolean isLookingAtObject(float[] viewMatrix, Ray ray) {
        if (!isFocusable() || !isVisible() || viewMatrix == null) {
            return false;
        }

        Vector3d cursorPosition = getCursorPosition(viewMatrix, ray);
        // Only a cursor with non-negative z counts, and then only inside the circle.
        return cursorPosition.z >= 0 && isPointInCircle(cursorPosition.x, cursorPosition.y);
    }
}
