/*
 * Helpers for OpenGL ES 2.0 work: logging pending GL errors, compiling shaders, uploading bitmaps
 * as textures, and signed angle differences that wrap around a full turn. The GL methods need a GL
 * context that is current on the calling thread.
 */
package in.bravebex.common.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import in.bravebex.common.utils.HLog;

import java.util.Locale;

public class GLUtils {
    private static final String TAG = "GLUtils";
    private static final float PIx2 = 6.2831855F;

    /**
     * Loops because glGetError returns one flag per call; draining all of them keeps old errors
     * from showing up in a later check.
     */
    public static void checkGlError(String glOperation) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            final String message = String.format(Locale.ENGLISH, "%s: glError %d", glOperation, error);
            HLog.debug(TAG, message);
        }
    }
	
	/**
	 * Returns a compiled shader id. On a compile failure it logs the info log, deletes the shader
	 * and throws; it also throws if no shader could be created.
	 */
	public static int compileShader(int type, String shaderCode){
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS,
                compiled, 0);
        if (compiled[0] == 0) {
            HLog.warn(TAG, "Error compiling shader: " + shaderCode + ", message: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        if (shader == 0) {
            throw new RuntimeException(
                    "Error creating shader \""+ shaderCode + "\"");
        }
        return shader;
    }

    public static int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        return textures[0];
    }

    /**
     * Leaves the new texture bound to GL_TEXTURE_2D, with nearest filtering and no mipmaps, edges
     * clamped, and the bitmap uploaded as level 0.
     */
    public static int loadTexture(Bitmap bitmap) {
        int textureId = createTexture();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return textureId;
    }
	
	/**
	 * Returns how far angle lies outside a window of width targetDeg centred on target, signed
	 * toward target, or 0 inside the window. Example: angle 0.1, target 6.2, targetDeg 0.2: target
	 * wraps to -0.083, the gap is 0.183, and subtracting the half-width 0.1 leaves 0.083, returned
	 * as -0.083.
	 */
	public static float getAngleMargin(float angle, float target, double targetDeg) {
        // use whichever of target, target - 2PI, target + 2PI lies closest to angle
        float angle1 = target - PIx2;
        float angle2 = target + PIx2;

        float diffCenter = Math.abs(angle - target);
        float diff1 = Math.abs(angle - angle1);
        float diff2 = Math.abs(angle - angle2);

        if (diff2 < diff1) {
            if (diff2 < diffCenter) {
                target = angle2;
            }
        }
        else if (diff1 < diffCenter) {
            target = angle1;
        }

        float diff = target - angle;
        float sign = diff >= 0 ? 1 : -1;
        float absDiff = Math.abs(diff);
        float delta = absDiff - (float)(targetDeg / 2);

        return delta > 0 ? sign * delta : 0;
	}

	/**
	 * Signed turn from angle to target after the same wrap as getAngleMargin, so angle 0.1 and
	 * target 6.2 give about -0.183 rather than 6.1.
	 */
	public static float getAngleDifference(float angle, float target){
        float angle1 = target - PIx2;
        float angle2 = target + PIx2;

        float diffCenter = Math.abs(angle - target);
        float diff1 = Math.abs(angle - angle1);
        float diff2 = Math.abs(angle - angle2);

        if (diff2 < diff1) {
            if (diff2 < diffCenter) {
                target = angle2;
            }
        }
        else if (diff1 < diffCenter) {
            target = angle1;
        }

        return target - angle;
	}
}
