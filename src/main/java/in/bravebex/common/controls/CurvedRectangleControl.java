/*
 * Draws a flat-tinted strip bent into a horizontal arc and ray-tests it, reporting a hit as a
 * fraction along the arc in the inherited cursor vector. updateSize builds one bottom and one top
 * vertex per column. onDraw feeds those vertices as a triangle strip and takes the tint's alpha
 * from the control alpha. getCursorPosition walks the same vertexData segment by segment. Hit
 * tests return no hit until updateSize has run and while the size-changed flag is set.
 */
package in.bravebex.common.controls;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.components.Ray;
import in.bravebex.common.framework.GeometryHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CurvedRectangleControl extends Control {
	private int positionHandle = -1;
	private int tintHandle = -1;
	private int mvpHandle = -1;
	private double arcAngle = Math.PI;
	private float radius = 10;
	private double pivotX = 0;
	private float[] vertexData = null;
	/**
	 * Number of columns along the arc: 20 columns give 19 segments to test and 40 strip vertices.
	 */
	private int segmentCount = 20;
	/**
	 * Only the RGB values are fixed; the alpha slot is overwritten with the control alpha on each
	 * draw.
	 */
	private float[] tintColor = new float[] {0f, 0.3398f, 0.9023f, 1};
	
	/**
	 * Scratch homogeneous points reused by every hit test so that no arrays are allocated per
	 * segment. w stays 1 so that the translation in the matrix applies.
	 */
	float[] pointA = {0f, 0f, 0f, 1f};
	float[] pointB = {0f, 0f, 0f, 1f};
	float[] pointC = {0f, 0f, 0f, 1f};
	
	@Override
	public void init() {
		super.init();
		
		String vertexShaderCode =
			"uniform mat4 u_MVP;\n" +
			"attribute vec4 a_Position;\n" +
			"void main() {\n" +
			"    gl_Position = u_MVP * a_Position;\n" +
			"}";
		String fragmentShaderCode =
			"precision mediump float;\n" +
			"uniform vec4 u_Tint;\n" +
			"void main() {\n" +
			"   gl_FragColor = u_Tint;\n" +
			"}";

		initShader(vertexShaderCode, fragmentShaderCode);
		mvpHandle = GLES20.glGetUniformLocation(shaderId, "u_MVP");
		positionHandle = GLES20.glGetAttribLocation (shaderId, "a_Position");
		tintHandle = GLES20.glGetUniformLocation(shaderId, "u_Tint");
	}
	@Override
	public void updateSize() {
		vertexData = new float[segmentCount * 6];
		// The start angle places the pivot column at PI/2, which lands at the origin, and the
		// points sit on a circle centred at (0, 0, -radius). With pivotX 0.5 and arcAngle PI, the
		// columns run from angle PI (x = -radius, z = -radius) to angle 0 (x = radius, z =
		// -radius).
		double angle = arcAngle * pivotX + Math.PI / 2;
		double da = (double)arcAngle / ((double)segmentCount - 1);
		float h = getHeight();
		for(int i = 0; i < segmentCount; i++)
		{
			vertexData[i*6+3] = vertexData[i*6] = (float)(Math.cos(angle) * radius);
			vertexData[i*6+4] = vertexData[i*6+1] = 0f;
			vertexData[i*6+5] = vertexData[i*6+2] = (float)(Math.sin(angle) * radius) - radius;
			// The top vertex gets the control height, replacing the 0 set above.
			vertexData[i*6+4] = h;
			angle -= da;
		}		
		// The direct buffer is created once. segmentCount never changes in this class, so its size
		// stays valid.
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
		super.dismiss();
	}
	@Override
	public void setPivot(float px, float py) {
		// The horizontal pivot goes into the arc's start angle, not into the base transform.
		super.setPivot(0, py);
		pivotX = px;
	}
	public void onDraw(float[] view, float[] projection, float[] controlMatrix, int eye) {
		super.onDraw(view, projection, controlMatrix, eye);
		// Below alpha 0.01 nothing is drawn, so a zero-alpha strip can act purely as a hit area.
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
		
		// Prepare the vertex data
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);
		
		// Apply the projection and view transformation
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, modelViewProjection, 0);

		// The control alpha becomes the tint's alpha.
		tintColor[3] = getAlpha();
		GLES20.glUniform4fv(tintHandle, 1, tintColor, 0);
		
		// Draw the rect
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, segmentCount * 2);
	}
	public void setArcAngle(double arcAngle) {
		// Flags the geometry as stale; getCursorPosition returns no hit until the flag clears.
		this.arcAngle = arcAngle;
		setSizeChanged(true);
	}
	
	@Override
	public Vector3d getCursorPosition(float[] view, Ray ray) {
		// z = -1 signals no hit.
		cursor.set(0, 0, -1);
		
		if(vertexData == null || isSizeChanged())
			return cursor;

		// calculate modelview matrix
		Matrix.multiplyMM(modelView, 0, view, 0, getMatrix(), 0);
		
		// For each segment, tests the triangle formed by bottom i, bottom i+1 and top i in view
		// space, and stops at the first hit.
		for(int i = 0; i < segmentCount -1; i++)
		{
			pointA[0]= vertexData[i*6];
			pointA[1]= vertexData[i*6+1];
			pointA[2]= vertexData[i*6+2];
			pointB[0]= vertexData[(i+1)*6];
			pointB[1]= vertexData[(i+1)*6+1];
			pointB[2]= vertexData[(i+1)*6+2];
			pointC[0]= vertexData[i*6+3];
			pointC[1]= vertexData[i*6+4];
			pointC[2]= vertexData[i*6+5];
			
			Matrix.multiplyMV(objS1Vec, 0, modelView, 0, pointA, 0);
			Matrix.multiplyMV(objS2Vec, 0, modelView, 0, pointB, 0);
			Matrix.multiplyMV(objS3Vec, 0, modelView, 0, pointC, 0);

			S1.set(objS1Vec[0], objS1Vec[1], objS1Vec[2]);
			S2.set(objS2Vec[0], objS2Vec[1], objS2Vec[2]);
			S3.set(objS3Vec[0], objS3Vec[1], objS3Vec[2]);
			GeometryHelpers.intersectRayTriangle(cursor, ray, S1, S2, S3);
			// A z other than -1 after the helper call is a hit. Its x, taken as the position
			// within segment i, becomes a fraction of the whole arc: with 20 columns, i = 9 and x
			// = 0.5 give 9.5 / 19 = 0.5.
			if(cursor.z != -1)
			{
				cursor.x = i / (double)(segmentCount-1) + cursor.x / (double)(segmentCount-1);
				break;
			}
		}
		
		return cursor;
	}
	
	public void setRadius(float radius) {
		this.radius = radius;
		setSizeChanged(true);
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
