/*
 * Draws a rectangular glow outline with its own shader: the interior is transparent, and a border
 * band is brightest along its inner edge and fades toward the outer edge, with radial fades at the
 * corners. init compiles the shader and looks up its attribute and uniform locations. onDraw fills
 * those locations with the current size, color, border and padding, then draws a four-vertex
 * triangle strip. init must run before drawing, because the handles stay -1 until it does. setSize
 * widens the control by the border width.
 */
package in.bravebex.common.controls;

import android.opengl.GLES20;

public class GlowingControl extends Control {
    /**
     * Shader locations, -1 until init looks them up.
     */
    private int positionHandle = -1;
    private int mvpHandle = -1;
    private int sizeHandle = -1;
    private int colorHandle = -1;
    private int borderHandle = -1;
    private int screenPaddingHandle = -1;
    /**
     * The glow band width the shader uses is border minus screenPadding, which is 2.25 - 1 = 1.25
     * with these defaults.
     */
    private float border = 2.25f;
    private float screenPadding = 1.f;
    /**
     * RGB only; the shader fixes alpha at 0.7.
     */
    private float color[] = new float[]{1.f, 1.f, 1.f};
    /**
     * Reused on each draw to pass width and height without allocating.
     */
    private float size[] = new float[2];

    @Override
    public void init() {
        super.init();

        // Passes the untransformed vertex xy on to the fragment stage, so glow distances are
        // measured in the same units as width and height, not in screen pixels.
        String vertexShader =
                "uniform mat4 u_MVP;\n" +
                        "attribute vec4 a_Position;\n" +
                        "varying vec2 v_CurrentPosition;\n" +
                        "void main() {\n" +
                        "    v_CurrentPosition = a_Position.xy;" +
                        "    gl_Position = u_MVP * a_Position;\n" +
                        "}";


        // Inside the inner rectangle, bloomBorder in from every side, pixels are transparent.
        // Along the sides the color fades linearly from full at the inner edge to transparent at
        // the outer edge. In the four corners it fades with distance from the inner corner. A
        // color with any channel at or below 0.05 is replaced by white, so pure red (1, 0, 0)
        // glows white.
        initShader(vertexShader, "precision highp float;\n" +
                "uniform vec2 u_Size;\n" +
                "varying vec2 v_CurrentPosition;\n" +
                "uniform vec3 u_Color;\n" +
                "uniform float u_Border;\n" +
                "uniform float u_ScreenPadding;\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 black = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                "    vec4 color;\n" +
                "    if (u_Color.r > 0.05 && u_Color.g > 0.05 && u_Color.b > 0.05) {\n" +
                "        color = vec4(u_Color, 0.7);\n" +
                "    } else {\n" +
                "        color = vec4(1.0, 1.0, 1.0, 0.7);\n" +
                "    }\n" +
                "    float bloomBorder = u_Border - u_ScreenPadding;\n" +
                "    if (v_CurrentPosition.x > bloomBorder && v_CurrentPosition.x < (u_Size.x - bloomBorder) && v_CurrentPosition.y > bloomBorder && v_CurrentPosition.y < (u_Size.y - bloomBorder)) {\n" +
                "        gl_FragColor = black;\n" +
                "        return;\n" +
                "    }\n" +
                "    if (v_CurrentPosition.x > (u_Size.x - bloomBorder)) {\n" +
                "     if (v_CurrentPosition.y > (u_Size.y - bloomBorder)) {\n" +
                "         float currRadius = length(v_CurrentPosition - (u_Size - bloomBorder));\n" +
                "         gl_FragColor = mix(color, black, currRadius / bloomBorder);\n" +
                "     } else if (v_CurrentPosition.y < bloomBorder){\n" +
                "         float currRadius = length(vec2( v_CurrentPosition.x - (u_Size.x - bloomBorder), bloomBorder - v_CurrentPosition.y));\n" +
                "         gl_FragColor = mix(color, black, currRadius / bloomBorder);\n" +
                "     } else {\n" +
                "        gl_FragColor = mix(black, color, (u_Size.x - v_CurrentPosition.x) / bloomBorder);\n" +
                "     }\n" +
                "    } else if(v_CurrentPosition.x < bloomBorder) {" +
                "      if (v_CurrentPosition.y > (u_Size.y - bloomBorder)) {" +
                "           float currRadius = length(vec2(bloomBorder - v_CurrentPosition.x, v_CurrentPosition.y - (u_Size.y - bloomBorder)));\n" +
                "           gl_FragColor = mix(color, black, currRadius / bloomBorder);\n" +
                "      } else if (v_CurrentPosition.y < bloomBorder) {\n" +
                "         float currRadius = length(bloomBorder - v_CurrentPosition);\n" +
                "         gl_FragColor = mix(color, black, currRadius / bloomBorder);\n" +
                "      } else {\n" +
                "        gl_FragColor = mix(black, color, v_CurrentPosition.x / bloomBorder);\n" +
                "      }\n" +
                "    } else if (v_CurrentPosition.y < bloomBorder) {\n" +
                "        gl_FragColor = mix(black, color, v_CurrentPosition.y / bloomBorder);\n" +
                "    } else {\n" +
                "        gl_FragColor = mix(black, color, (u_Size.y - abs(v_CurrentPosition.y)) / bloomBorder);\n" +
                "    }" +
                "}");

        mvpHandle = GLES20.glGetUniformLocation(shaderId, "u_MVP");
        positionHandle = GLES20.glGetAttribLocation(shaderId, "a_Position");
        sizeHandle = GLES20.glGetUniformLocation(shaderId, "u_Size");
        colorHandle = GLES20.glGetUniformLocation(shaderId, "u_Color");
        borderHandle = GLES20.glGetUniformLocation(shaderId, "u_Border");
        screenPaddingHandle = GLES20.glGetUniformLocation(shaderId, "u_ScreenPadding");
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix, float[] parentMatrix, int parentVisibilityTestResult) {
        super.onDraw(viewMatrix, projectionMatrix, parentMatrix, parentVisibilityTestResult);
        // Skips drawing while hidden, nearly transparent (alpha below 0.01) or before a shader
        // exists.
        if (!(!isVisible() || getAlpha() < 0.01f || shaderId == -1)) {
            calcModelViewProjection(viewMatrix, parentMatrix, parentVisibilityTestResult);
            GLES20.glUseProgram(shaderId);
            GLES20.glEnableVertexAttribArray(positionHandle);

            // Size is sent on every draw because width and height can change between frames.
            size[0] = getWidth();
            size[1] = getHeight();
            GLES20.glUniform2fv(sizeHandle, 1, size, 0);
            GLES20.glUniform3fv(colorHandle, 1, color, 0);
            GLES20.glUniform1f(borderHandle, border);
            GLES20.glUniform1f(screenPaddingHandle, screenPadding);
            // Reads three floats per vertex from the inherited vertex buffer; the strip below uses
            // its first four vertices.
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);

            // apply the projection and view transformation
            GLES20.glUniformMatrix4fv(mvpHandle, 1, false, modelViewProjection, 0);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // draw
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        }
    }

    @Override
    public void setSize(float width, float height) {
        // Adds the border to each dimension: setSize(100, 50) with the default border gives 102.25
        // by 52.25.
        super.setSize(border + width, border + height);
    }

    public void setBorderAndPadding(float border, float screenPadding) {
        this.border = border;
        this.screenPadding = screenPadding;
        // Calls the parent setSize directly, so the border is added only once, on top of the
        // current size: a width of 102.25 with a new border of 3 becomes 105.25.
        super.setSize(getWidth() + this.border, getHeight() + this.border);
    }
}
