/*
 * Draws a flat textured quad split between two textures at a progress fraction along its u axis,
 * using a two-sampler shader. Textures come either from a SharedTexture pair, which onDraw
 * requests every frame and which takes precedence, or from an owned pair built by loadTextures.
 * onDraw draws only when both resolved ids differ from -1. Geometry and texture coordinates come
 * from inherited buffers and are drawn as a four-vertex strip.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.opengl.GLUtils;

public class DoubleImageControl extends Control {
	private int positionHandle = -1;
	private int alphaHandle = -1;
	private int texCoordHandle = -1;
	private int textureHandle = -1;
	private int texture2Handle = -1;
	private int progressHandle = -1;
	private int mvpHandle = -1;
	private int[] textureIds = null;
	/**
	 * When set, these are used instead of textureIds; dismiss only drops the references and does
	 * not delete them.
	 */
	private SharedTexture[] sharedTextures = null;
    private float progress = 0f;
    /**
     * Set by loadTextures, or on each draw from whether the first shared texture loaded.
     */
    private boolean texturesLoaded = false;

	@Override
	public void init() {
		super.init();

		String vertexShaderCode =
			"uniform mat4 u_MVP;\n" +
			"attribute vec4 a_Position;\n" +
			"attribute vec2 a_Texture;\n" +
			"varying vec2 texCoord;\n" +
			"void main() {\n" +
			"    texCoord = a_Texture;\n" +
			"    gl_Position = u_MVP * a_Position;\n" +
			"}";
		String fragmentShaderCode =
			"precision mediump float;\n" +
			"uniform float u_Alpha;\n" +
			"uniform sampler2D u_Texture, u_Texture2;\n" +
			"uniform float u_Progress;\n" +
			"varying vec2 texCoord;\n" +
			"void main() {\n" +
			"   vec4 color;\n" +
			"   if(texCoord.x >= u_Progress)\n" +
			"       color = texture2D(u_Texture, texCoord);\n" +
			"   else\n" +
			"       color = texture2D(u_Texture2, texCoord);\n" +
			"   gl_FragColor = vec4(color.rgb, u_Alpha*color.a);\n" +
			"}";

		initShader(vertexShaderCode, fragmentShaderCode);
		positionHandle = GLES20.glGetAttribLocation(shaderId, "a_Position");
		texCoordHandle = GLES20.glGetAttribLocation(shaderId, "a_Texture");
		textureHandle = GLES20.glGetUniformLocation(shaderId, "u_Texture");
		texture2Handle = GLES20.glGetUniformLocation(shaderId, "u_Texture2");
		progressHandle = GLES20.glGetUniformLocation(shaderId, "u_Progress");
		mvpHandle = GLES20.glGetUniformLocation(shaderId, "u_MVP");
		alphaHandle = GLES20.glGetUniformLocation(shaderId, "u_Alpha");
	}
	
	@Override
	public void dismiss() {
		// Shared textures are only dropped, not deleted; only the owned pair is freed here.
		sharedTextures = null;
		if (textureIds != null)
			GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
		textureIds = null;
		super.dismiss();
	}
	
	@Override
	public void onDraw(float[] view, float[] projection, float[] controlMatrix, int eye) {
		super.onDraw(view, projection, controlMatrix, eye);

        int t1, t2;
        // Texture ids are resolved before the visibility checks, so shared textures are requested
        // even on frames that draw nothing.
        if(sharedTextures != null)
        {
            t1 = sharedTextures[0].loadTexture();
			t2 = sharedTextures[1].loadTexture();
            // Only the first shared id decides texturesLoaded; the draw check below still needs
            // both ids.
            texturesLoaded = t1 != -1;
        }else
        if(texturesLoaded)
        {
            t1 = textureIds[0];
			t2 = textureIds[1];
        }else
        {
            // -1 stands for no texture and ends the draw below.
            t1 = t2 = -1;
        }

		if(!isVisible())
			return;
		if(getAlpha() < 0.01f)
			return;
        if(shaderId == -1)
            return;
		// An owned slot that loadTextures left at 0 passes this check; only -1 stops drawing.
		if(t2 == -1 || t1 == -1)
			return;

		calcModelViewProjection(view, controlMatrix, eye);
		// The visibility test relies on the matrices computed just above; a result of 0 skips
		// drawing for this eye.
		if(getVisibilityTestResult(eye) == 0)
			return;
		// Add program to OpenGL environment
		GLES20.glUseProgram(shaderId);

		// Prepare the trianglecoordinate data
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		// Prepare the vertex data
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);
		// Apply the projection and view transformation
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, modelViewProjection, 0);
		GLES20.glUniform1f(alphaHandle, getAlpha());
		GLES20.glUniform1f(progressHandle, progress);
		// Unit 0 holds the texture shown where u is at or past progress, and unit 1 holds the one
		// shown before it.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t1);
		GLES20.glUniform1i(textureHandle, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t2);
		GLES20.glUniform1i(texture2Handle, 1);

		// Draw the rect
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// Disable vertex array
		GLES20.glDisableVertexAttribArray(texCoordHandle);
	}

	public void setSharedTextures(SharedTexture st1, SharedTexture st2) {
		// Replaces any earlier pair and takes over from textureIds on the next draw, even if owned
		// textures were loaded.
		sharedTextures = new SharedTexture[2];
		sharedTextures[0] = st1;
		sharedTextures[1] = st2;
	}

	public void loadTextures(Bitmap bitmap, Bitmap bitmap2) {
		// Deletes the previous owned pair, so reloading does not leak GL textures.
		if (textureIds != null) {
			GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
			textureIds = null;
		}
		textureIds = new int[2];
		// A null or recycled bitmap leaves its slot at 0, while texturesLoaded still becomes true.
		if(bitmap != null && !bitmap.isRecycled())
			textureIds[0] = GLUtils.loadTexture(bitmap);
		if(bitmap2 != null && !bitmap2.isRecycled())
			textureIds[1] = GLUtils.loadTexture(bitmap2);

        texturesLoaded = true;
    }

    public void setProgress(float progress)
    {
        this.progress = progress;
    }
}
