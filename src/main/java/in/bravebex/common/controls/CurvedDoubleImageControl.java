/*
 * Draws a strip bent into a horizontal circular arc, splits it between two textures at a progress
 * fraction, and reports where a ray hits the strip as a fraction along the arc. updateSize and
 * updateTexture fill parallel per-column arrays, one bottom and one top vertex per column, which
 * onDraw feeds as a triangle strip. getCursorPosition reuses the same vertexData, so it answers
 * only after the geometry has been built and while the size-changed flag is clear. loadTextures
 * must run before onDraw draws anything. setArcAngle, setRadius and setPivot change values that
 * both updateSize and getArcPoint read.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.components.Ray;
import in.bravebex.common.framework.GeometryHelpers;
import in.bravebex.common.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CurvedDoubleImageControl extends Control {
	private int positionHandle = -1;
	private int alphaHandle = -1;
	private int texCoordHandle = -1;
	private int textureHandle = -1;
	private int texture2Handle = -1;
	private int progressHandle = -1;
	private int mvpHandle = -1;
	private int[] textureIds = null;
	private Vector3d cursorPosition = new Vector3d();
    /**
     * Split point in texture u, from 0 to 1: columns whose u is below it sample the second
     * texture, and the rest sample the first.
     */
    private float progress = 0f;
    /**
     * Set by loadTextures; onDraw draws nothing until then.
     */
    private boolean texturesLoaded = false;

	/**
	 * Total angle in radians spanned by the strip, from its first column to its last.
	 */
	private double arcAngle = Math.PI;
	private float radius = 10;
	/**
	 * Fraction of arcAngle that lies to the left of the local origin; it is kept here rather than
	 * in the base pivot (see setPivot).
	 */
	private double pivotX = 0;
	/**
	 * Six floats per column: bottom x, y, z, then top x, y, z. It stays null until updateSize
	 * runs.
	 */
	private float[] vertexData = null;
	/**
	 * Number of columns along the arc. Quads are one fewer, so 20 columns give 19 quads and 40
	 * strip vertices.
	 */
	private int segmentCount = 20;
	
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
		// Fragments whose u is at or past u_Progress take u_Texture, and those before it take
		// u_Texture2. The output alpha is the texel alpha scaled by the control alpha.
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
	public void updateTexture() {
		float[] texData = new float[segmentCount*4];
		for(int i = 0; i < segmentCount; i++)
		{
			// u runs evenly from 0 at the first column to 1 at the last, in the same column order
			// as updateSize; with 20 columns, column 19 gets 19/19 = 1. v is 0 for the bottom
			// vertex and 1 for the top.
			texData[i*4] = texData[i*4+2] = (float)i / ((float)segmentCount - 1f);
			texData[i*4+1] = 0f;
			texData[i*4+3] = 1f;
		}

		textureBuffer = ByteBuffer.allocateDirect(texData.length * 4)
			.order(ByteOrder.nativeOrder())
			.asFloatBuffer();
		textureBuffer.put(texData);
		textureBuffer.position(0);
	}

	@Override
	public void setPivot(float px, float py) {
		// The base pivot's x is forced to 0, and px instead shifts the arc's start angle in
		// updateSize, so the bend of the curve, not a translation, decides which column sits at
		// the origin.
		super.setPivot(0, py);
		pivotX = px;
	}
	
	@Override
	public void updateSize() {
		vertexData = new float[segmentCount * 6];
		// The start angle puts the column whose angle is PI/2 at the origin. With arcAngle PI and
		// pivotX 0.5, the angle starts at PI (x = -radius) and ends at 0 (x = +radius).
		double angle = arcAngle * pivotX + Math.PI / 2;
		double da = (double)arcAngle / ((double)segmentCount - 1);
		float h = getHeight();

		for(int i = 0; i < segmentCount; i++)
		{
			// Points lie on a circle of this radius centred at (0, 0, -radius), so the column at
			// angle PI/2 sits at z = 0 and both ends bend toward -z; at angle PI, z = 0 - radius.
			vertexData[i*6+3] = vertexData[i*6] = (float)(Math.cos(angle) * radius);
			vertexData[i*6+4] = vertexData[i*6+1] = 0f;
			vertexData[i*6+5] = vertexData[i*6+2] = (float)(Math.sin(angle) * radius) - radius;
			// Overwrites the top vertex's y, which was set to 0 just above, with the control
			// height.
			vertexData[i*6+4] = h;
			angle -= da;
		}
		
		// The direct buffer is allocated only on the first call and cleared afterwards. Its
		// capacity stays valid because segmentCount is never reassigned in this class.
		if (verticesBuffer == null)
			verticesBuffer = ByteBuffer.allocateDirect(vertexData.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		else
			verticesBuffer.clear();
		
		verticesBuffer.put(vertexData);
		verticesBuffer.position(0);
    }
	
	@Override
	public void dismiss() {
		// Frees the GL textures before the base teardown. Nulling textureIds stops a later dismiss
		// or loadTextures from deleting them a second time.
		if (textureIds != null)
			GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
		textureIds = null;
		super.dismiss();
	}
	
	@Override
	public void onDraw(float[] view, float[] projection, float[] controlMatrix, int eye) {
		// The base draw runs before the early returns, so it happens even when this strip is
		// skipped.
		super.onDraw(view, projection, controlMatrix, eye);
        if(!texturesLoaded)
            return;
		if(!isVisible())
			return;
		if(getAlpha() < 0.01f)
			return;
        if(shaderId == -1)
            return;

		calcModelViewProjection(view, controlMatrix, eye);
		
		// Add program to OpenGL environment
		GLES20.glUseProgram(shaderId);

		// Prepare the trianglecoordinate data
		GLES20.glEnableVertexAttribArray(positionHandle);
		// Texture coordinates are two packed floats, an 8-byte stride; the positions set below are
		// three packed floats.
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		// Prepare the vertex data
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);
		// Apply the projection and view transformation
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, modelViewProjection, 0);
		GLES20.glUniform1f(alphaHandle, getAlpha());
		GLES20.glUniform1f(progressHandle, progress);
		// Unit 0 holds the texture shown from the progress point on, and unit 1 holds the one
		// shown before it.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		GLES20.glUniform1i(textureHandle, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1]);
		GLES20.glUniform1i(texture2Handle, 1);

		// Draw the rect
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, segmentCount * 2);

		// Disable vertex array
		GLES20.glDisableVertexAttribArray(texCoordHandle);
	}

    public void loadTextures(Bitmap bitmap, Bitmap bitmap2) {
        // Replaces any earlier pair, so reloading does not leak GL textures.
        if (textureIds != null) {
            GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
            textureIds = null;
        }
        textureIds = new int[2];
        // A null or recycled bitmap leaves its slot at 0, the GL default texture name, yet
        // texturesLoaded still becomes true.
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
	
	/**
	 * Marking the size as changed makes getCursorPosition report no hit until the geometry is
	 * rebuilt.
	 */
	public void setArcAngle(double arcAngle) {
		this.arcAngle = arcAngle;
		setSizeChanged(true);
	}
	
	@Override
	public Vector3d getCursorPosition(float[] view, Ray ray) {
		// z = -1 marks no hit; it is also the result while the geometry is missing or stale.
		cursorPosition.set(0, 0, -1);
		
		if(vertexData == null || isSizeChanged())
			return cursorPosition;
		
		Vector3d s1 = new Vector3d();
		Vector3d s2 = new Vector3d();
		Vector3d s3 = new Vector3d();

		// calculate modelview matrix
		Matrix.multiplyMM(modelView, 0, view, 0, getMatrix(), 0);
		
		// Each segment i is tested as the triangle formed by bottom i, bottom i+1 and top i, after
		// transforming all three into view space with the same view and model matrix.
		for(int i = 0; i < segmentCount -1; i++)
		{
			float[] a = new float[] {vertexData[i*6], vertexData[i*6+1], vertexData[i*6+2], 1};
			float[] b = new float[] {vertexData[(i+1)*6], vertexData[(i+1)*6+1], vertexData[(i+1)*6+2], 1};
			float[] c = new float[] {vertexData[i*6+3], vertexData[i*6+4], vertexData[i*6+5], 1};
			
			Matrix.multiplyMV(objS1Vec, 0, modelView, 0, a, 0);
			Matrix.multiplyMV(objS2Vec, 0, modelView, 0, b, 0);
			Matrix.multiplyMV(objS3Vec, 0, modelView, 0, c, 0);

			s1.set(objS1Vec[0], objS1Vec[1], objS1Vec[2]);
			s2.set(objS2Vec[0], objS2Vec[1], objS2Vec[2]);
			s3.set(objS3Vec[0], objS3Vec[1], objS3Vec[2]);
			GeometryHelpers.intersectRayTriangle(cursorPosition, ray, s1, s2, s3);
			// A z other than -1 after the helper call counts as a hit. The code treats x as a
			// position within segment i and maps it to the whole arc: with 20 columns, i = 4 and x
			// = 0.5 give (4 + 0.5) / 19 ≈ 0.237.
			if(cursorPosition.z != -1)
			{
				cursorPosition.x = i / (double)(segmentCount-1) + cursorPosition.x / (double)(segmentCount-1);
				break;
			}
		}

		return cursorPosition;
	}
	
	public void setRadius(float radius) {
		this.radius = radius;
		setSizeChanged(true);
	}
	
	public Vector3d getArcPoint(double progress, double armLength)
	{
		// Uses the same angle formula as updateSize, so progress 0 is the first column and 1 is
		// the last. Progress equal to pivotX gives PI/2 and returns (0, 0, 0). armLength takes the
		// place of radius, which moves the circle's centre to (0, 0, -armLength).
		double angle = Math.PI / 2 + arcAngle * pivotX - arcAngle * progress;
		return new Vector3d(Math.cos(angle) * armLength, 0, Math.sin(angle) * armLength - armLength);
	}
	
	public double getAngleAt(double progress)
	{
		// Angle at progress, measured from the pivot column: it is 0 at progress = pivotX and
		// turns negative as progress grows past it.
		return arcAngle * pivotX - arcAngle * progress;
	}
	@Override
	public char[] getIndices() {
		return null;
	}

	@Override
	public int getIndicesCount() {
		return 0;
	}
}
