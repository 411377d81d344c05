/*
 * Draws a ring as one triangle strip of outer/inner vertex pairs: a progress arc in the main
 * colour, plus an optional translucent trail over the rest. updateSize rebuilds the vertices from
 * the control size, the segment count and the two offsets. setProgress picks how many pairs the
 * arc covers, and onDraw draws the trail first and the arc over it. Focus hits use a disc test on
 * the cursor position.
 */
package in.bravebex.common.controls;

import android.opengl.GLES20;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.components.Ray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RingControl extends Control {

    private int segments = 100;
    private int positionHandle = -1;
    private int tintHandle = -1;
    private int mvpHandle = -1;
    private float offsetX = 0.2f;
    private float offsetY = 0.2f;
    private int visibleSegments = segments;

    private float[] color = new float[]{0.97f, 0.55f, 0.13f, 1.0f};
    private float[] trailColor = new float[]{0.5f, 0.5f, 0.5f, 0.4f};
    private float trailAlpha = 0.0f;

    private static boolean isInsideCircle(double jX, double jY) {
        // Compares the squared distance from (0.5, 0.5) with 0.25, so the whole inscribed disc
        // counts, the ring's hole included. (0.9, 0.5) gives 0.16 and hits; (0.9, 0.9) gives 0.32
        // and misses.
        if ((Math.pow(0.5 - jX, 2) + Math.pow(0.5 - jY, 2)) <= Math.pow(0.5, 2)) {
            return true;
        }
        return false;
    }

    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }


    public void setSegments(int count) {
        if (segments != count) {
            segments = count;
            // Clamps the arc so it is never longer than the new strip. invalidateSize follows
            // because the vertex buffer depends on segments.
            visibleSegments = Math.min(visibleSegments, segments);
            invalidateSize();
        }
    }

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
    public void updateSize() {
        super.updateSize();
        // Fewer than two pairs can't form a strip, and the angle step below divides by segments -
        // 1.
        if (segments < 2) {
            if (verticesBuffer != null) {
                verticesBuffer.clear();
            }
            return;
        }

        float[] vertices = new float[segments * 3 * 2];
        float halfWidth = getWidth() / 2;
        float halfHeight = getHeight() / 2;
        // The inner radius shrinks by offsetX and the outer grows by offsetY, so the band is
        // offsetX + offsetY thick. Width 2 with the 0.2 defaults gives radii 0.8 and 1.2 around
        // centre 1.
        double innerRadius = halfWidth - offsetX - 0;
        double outerRadius = halfWidth + offsetY + 0;
        double innerRadiusY = halfHeight - offsetX + 0;
        double outerRadiusY = halfHeight + offsetY + 0;

        int index = 0;
        for (int i = 0; i < segments; i++) {
            // Angles run from -π/2 to 3π/2 in segments - 1 steps, so the last pair lands on the
            // first and closes the ring.
            double rad = ((double)i) / (segments - 1) * Math.PI * 2 + (-Math.PI / 2);
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);

            // Each pair stores the outer point first and the inner point second, the zigzag order
            // a strip needs to fill the band.
            vertices[index++] = halfWidth + (float) (outerRadius * cos);
            vertices[index++] = halfHeight + (float) (outerRadiusY * sin);
            vertices[index++] = 0;

            vertices[index++] = halfWidth + (float) (innerRadius * cos);
            vertices[index++] = halfHeight + (float) (innerRadiusY * sin);
            vertices[index++] = 0;
        }

        verticesBuffer = ByteBuffer.allocateDirect(vertices.length * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        verticesBuffer.put(vertices);
        verticesBuffer.position(0);
    }

    public void setProgress(float progress) {
        // Truncates toward zero and caps at segments: 100 segments at progress 0.37 gives 37
        // pairs, and at 1.5 gives 100.
        visibleSegments = Math.min(segments, (int) (segments * progress));
    }

    public void setColor(float r, float g, float b) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
    }

    @Override
    public void onDraw(float[] camera, float[] headView, float[] perspective, int eye) {
        super.onDraw(camera, headView, perspective, eye);
        // Draws when there is an arc of at least two pairs or a trail could be shown.
        if (isVisible() && !(getAlpha() < 0.01f) && shaderId != -1 && (visibleSegments >= 2 || trailAlpha != 0)) {
            calcModelViewProjection(camera, perspective, eye);
            if (getVisibilityTestResult(eye) != GLES20.GL_FALSE) {
                GLES20.glUseProgram(shaderId);
                GLES20.glEnableVertexAttribArray(positionHandle);
                GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);
                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, modelViewProjection, 0);
                if (visibleSegments < segments && trailAlpha > 0) {
                    trailColor[3] = trailAlpha * getAlpha();
                    GLES20.glUniform4fv(tintHandle, 1, trailColor, 0);
                    // The trail starts at the arc's last pair so the two meet without a gap. For
                    // example, 100 segments with 37 visible gives offset 72 and 128 vertices,
                    // covering pairs 36 to 99.
                    int offset = 2 * Math.max(0, visibleSegments - 1);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, offset, 2*segments - offset);
                }
                if (visibleSegments > 1) {
                    color[3] = getAlpha();
                    GLES20.glUniform4fv(tintHandle, 1, color, 0);
                    // The arc is drawn after the trail so it covers the pair they share.
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, visibleSegments * 2);
                }
            }
        }
    }

    @Override
    public boolean isLookingAtObject(float[] viewMatrix, Ray ray) {
        if (isFocusable() && isVisible() && viewMatrix != null) {
            Vector3d pos = getCursorPosition(viewMatrix, ray);
            if (pos.z >= 0 && isInsideCircle(pos.x, pos.y)) {
                return true;
            }
        }
        return false;
    }
}
