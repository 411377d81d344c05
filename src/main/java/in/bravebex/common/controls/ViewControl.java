/*
 * Draws an Android View as a textured OpenGL ES 2.0 strip that is either flat or bent into an arc,
 * and hit-tests a ray against that strip. setLayoutId, setView and requestInflate raise
 * inflateRequested. The next onDraw inflates the layout if needed and starts a thread running
 * updateBitmap. That method measures, lays out and captures the view through its drawing cache,
 * sizes the control as bitmap pixels divided by pixelDensity, and passes the bitmap to
 * SharedTexture, which later onDraw calls load and draw. updateSize and updateTexture fill
 * parallel per-column vertex and texture-coordinate buffers, and getCursorPosition walks the same
 * vertex columns.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import de.greenrobot.event.EventBus;

import in.bravebex.common.components.Ray;
import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.events.CrashlyticsEvent;
import in.bravebex.common.framework.GeometryHelpers;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.utils.HLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class ViewControl extends Control {

    private static final String TAG = ViewControl.class.getSimpleName();
    /**
     * Shader handles stay -1 until init looks them up from the compiled program.
     */
    private int positionAttribLocation = -1;
    private int alphaUniformLocation = -1;
    private int textureAttribLocation = -1;
    private int textureSamplerLocation = -1;
    private int mvpUniformLocation = -1;

    /**
     * Carries the captured bitmap from the capture thread to the draw thread; onDraw draws nothing
     * while loadTexture returns -1.
     */
    private SharedTexture sharedTexture = new SharedTexture();

    private final ResourcesManager resourcesManager;
    /**
     * Raised by setView, setLayoutId, requestInflate and by a failed capture in updateBitmap;
     * cleared in onDraw only once a view exists and a capture thread has started.
     */
    private boolean inflateRequested = false;
    private View view = null;
    private @LayoutRes
    int layoutId = -1;
    /**
     * A z of -1 means no hit; after a hit, x holds the horizontal position as a fraction of the
     * whole strip.
     */
    private Vector3d cursorPosition = new Vector3d(-1, -1, -1);
    /**
     * Holds segmentCount columns of six floats each: the bottom vertex x, y, z followed by the top
     * vertex x, y, z.
     */
    private float[] vertices = null;

    private boolean highlighted = false;

    /**
     * Number of vertex columns, at least 2; with 2 the strip is a single flat quad.
     */
    private int segmentCount = 2;

    /**
     * Sizes in world units, converted to pixels by pixelDensity; a value of 0 or less leaves that
     * axis unconstrained. By default the view is captured 320 px wide (10 × 32) with free height.
     */
    private float fixedWidth = 10.f;
    private float fixedHeight = 0.f;
    /**
     * Caps the laid-out height at maxHeightFactor × pixelDensity, 640 px by default.
     */
    private float maxHeightFactor = 20.f;
    private float pixelDensity = 32.0f;

    private float curveRadius = 0.0f;

    private OnViewInflateListener inflateListener = null;
    private OnRenderListener renderListener = null;

    // scratch storage for the ray/triangle hit test
    private Vector3d worldVertex1 = new Vector3d();
    /**
     * These scratch objects are reused on every hit test, so a test allocates nothing.
     */
    private Vector3d worldVertex2 = new Vector3d();
    private Vector3d worldVertex3 = new Vector3d();
    private float[] localVertex1 = {0.0f, 0.0f, 0.0f, 1.0f};
    private float[] localVertex2 = {0.0f, 0.0f, 0.0f, 1.0f};
    private float[] localVertex3 = {0.0f, 0.0f, 0.0f, 1.0f};

    public ViewControl(ResourcesManager resourcesManager) {
        this.resourcesManager = resourcesManager;
    }

    public void setInflateListener(OnViewInflateListener listener) {
        this.inflateListener = listener;
    }

    public void setRenderListener(OnRenderListener listener) {
        this.renderListener = listener;
    }

    public void setSegmentCount(int segmentCount) {
        // Clamped to 2 because updateTexture and updateSize divide by segmentCount - 1, and both
        // the texture coordinates and the geometry are sized by it.
        this.segmentCount = Math.max(2, segmentCount);
        this.textureChanged = true;
        setSizeChanged(true);
    }

    public void setCurveRadius(float curveRadius) {
        // A negative radius bends the strip the same way as its magnitude.
        this.curveRadius = Math.abs(curveRadius);
        setSizeChanged(true);
    }

    @Override
    public void init() {
        super.init();

        String vertexShader = "uniform mat4 u_MVP;\n"
            + "attribute vec4 a_Position;\n"
            + "attribute vec2 a_Texture;\n"
            + "varying vec2 texCoord;\n"
            + "void main() {\n"
            + "    texCoord = a_Texture;\n"
            + "    gl_Position = u_MVP * a_Position;\n"
            + "}";

        String fragmentShader = "precision mediump float;\n"
            + "uniform float u_Alpha;\n"
            + "uniform sampler2D v_Texture;\n"
            + "varying vec2 texCoord;\n"
            + "void main() {\n"
            + "   vec4 color = texture2D(v_Texture, texCoord);\n"
            + "   gl_FragColor = vec4(color.rgb, u_Alpha*color.a);\n"
            + "}";

        // The location lookups below read shaderId, so they must run after initShader.
        initShader(vertexShader, fragmentShader);

        positionAttribLocation = GLES20.glGetAttribLocation(shaderId, "a_Position");
        textureAttribLocation = GLES20.glGetAttribLocation(shaderId, "a_Texture");
        textureSamplerLocation = GLES20.glGetUniformLocation(shaderId, "v_Texture");
        mvpUniformLocation = GLES20.glGetUniformLocation(shaderId, "u_MVP");
        alphaUniformLocation = GLES20.glGetUniformLocation(shaderId, "u_Alpha");
    }

    @Override
    public void updateTexture() {
        // Each column gets a bottom coordinate (s, 0) and a top coordinate (s, 1), with s spread
        // evenly from 0 to 1; for 3 columns s is 0, 0.5 and 1.
        final float[] textureFloats = new float[segmentCount * 4];
        for (int i=0; i<segmentCount; i++) {
            textureFloats[i * 4] = i * 1.0f/(segmentCount-1.0f);
            textureFloats[i * 4 + 1] = 0;
            textureFloats[i * 4 + 2] = i * 1.0f/(segmentCount-1.0f);
            textureFloats[i * 4 + 3] = 1;
        }
        // glVertexAttribPointer needs a direct buffer in native byte order.
        textureBuffer = ByteBuffer.allocateDirect(textureFloats.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(textureFloats);
        ((Buffer) textureBuffer).position(0);
    }

    // Angle at B between the directions towards A and C
    final double angleBetween(double Ax, double Ay, double Bx, double By, double Cx, double Cy) {
        double BAx = Ax - Bx;
        double BCx = Cx - Bx;
        double BAy = Ay - By;
        double BCy = Cy - By;
        // Takes acos of the dot product divided by the product of the lengths, giving a value in
        // [0, π].
        return Math.acos((BAx * BCx + BAy * BCy) / (Math.sqrt(BAx * BAx + BAy * BAy) * Math.sqrt(BCx * BCx + BCy * BCy)));
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public void updateSize() {
        super.updateSize();

        final float width = getWidth();
        final float height = getHeight();
        // Six floats per column, matching the vertices layout.
        vertices = new float[segmentCount * 2 * 3];

        // The flat path handles no curve, a single quad, or zero size: columns step evenly from x
        // = 0 to width at z = 0. With width 10 and 3 columns, x is 0, 5 and 10.
        if (curveRadius <= 0 || segmentCount == 2 || width == 0 || height == 0) {
            final double step = width / (segmentCount - 1.0);
            float x = 0;
            for (int i=0; i<segmentCount; i++) {
                vertices[i * 6 + 1] = 0;
                vertices[i * 6 + 4] = height;

                vertices[i * 6] = x;
                vertices[i * 6 + 3] = x;

                vertices[i * 6 + 2] = 0;
                vertices[i * 6 + 5] = 0;
                x += step;
            }
        } else {
            // On the curved path the columns sit on a circle in the x-z plane with radius r and
            // centre (width/2, -plusY), at x = width/2 + r·sin(angle) and z = -plusY +
            // r·cos(angle).
            final double r;
            double plusY = 0;
            double startAngle = Math.PI;
            double angleStep;
            // The strip closes into a full cylinder of diameter width: with plusY 0 the angles run
            // from π through 3π, so the first and last columns both land at (width/2, -width/2).
            if (curveRadius >= width) {
                angleStep = (2 * Math.PI) / (segmentCount - 1.0);
                r = width / 2.0;
            } else {
                // Here curveRadius acts as the sag: the arc passes through (0, 0) and (width, 0)
                // and bulges by u toward +z. The 0.01 floor keeps r finite. From the angles, r
                // works out to (u² + width²/4) / (2u).
                double u = Math.max(curveRadius, 0.01);
                double triangleAngle = Math.abs(angleBetween(0, 0, 0, u, -width / 2.0, 0));
                plusY = Math.sqrt(u * u + (width / 2.0) * (width / 2.0)) / (2 * Math.cos(triangleAngle)) - u;
                r = u + plusY;
                // bigAngle is half the arc's angle, with cos = plusY/r. For width 10 and radius 2:
                // r = 7.25, plusY = 5.25, bigAngle ≈ 0.759, and 3 columns land at x,z = (0,0),
                // (5,2), (10,0).
                double bigAngle = Math.abs(angleBetween(-width / 2.0, 0, 0, -plusY, 0, r));
                startAngle = -bigAngle;
                angleStep = 2 * bigAngle / (segmentCount - 1.0);
            }
            double angle = startAngle;
            for (int i = 0; i < segmentCount; i++) {
                vertices[i * 6 + 1] = 0;
                vertices[i * 6 + 4] = height;

                vertices[i * 6] = (float)(width /2f + r * Math.sin(angle));
                vertices[i * 6 + 3] = vertices[i * 6];

                vertices[i * 6 + 2] = (float)(-plusY + r * Math.cos(angle));
                vertices[i * 6 + 5] = vertices[i * 6 + 2];

                angle += angleStep;
            }
        }

        // Reuses the buffer when it is large enough; clear resets the position and limit before
        // refilling.
        if(verticesBuffer == null || verticesBuffer.capacity() < vertices.length) {
            verticesBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            ((Buffer) verticesBuffer).clear();
        }
        verticesBuffer.put(vertices);
        ((Buffer) verticesBuffer).position(0);
    }

    @Override
    public Vector3d getCursorPosition(final float[] viewMatrix, final Ray ray) {
        // The result is reset to a miss on every call, so a stale hit never survives.
        cursorPosition.set(0, 0, -1);
        // Until the geometry is rebuilt, the vertices may not match the current size, so no hit is
        // reported.
        if (vertices == null || isSizeChanged()) {
            return cursorPosition;
        }
        // The triangles are moved by view × model so they lie in the same space as the ray.
        Matrix.multiplyMM(modelView, 0, viewMatrix, 0, getMatrix(), 0);

        // Each segment i tests the triangle formed by bottom i, bottom i+1 and top i, and the loop
        // stops at the first hit.
        for (int i = 0; i < segmentCount - 1; i++) {
            // triangle 1
            localVertex1[0] = vertices[i * 6];
            localVertex1[1] = vertices[i * 6 + 1];
            localVertex1[2] = vertices[i * 6 + 2];

            localVertex2[0] = vertices[(i + 1) * 6];
            localVertex2[1] = vertices[(i + 1) * 6 + 1];
            localVertex2[2] = vertices[(i + 1) * 6 + 2];

            localVertex3[0] = vertices[i * 6 + 3];
            localVertex3[1] = vertices[i * 6 + 4];
            localVertex3[2] = vertices[i * 6 + 5];

            Matrix.multiplyMV(objS1Vec, 0, modelView, 0, localVertex1, 0);
            Matrix.multiplyMV(objS2Vec, 0, modelView, 0, localVertex2, 0);
            Matrix.multiplyMV(objS3Vec, 0, modelView, 0, localVertex3, 0);

            worldVertex1.set(objS1Vec[0], objS1Vec[1], objS1Vec[2]);
            worldVertex2.set(objS2Vec[0], objS2Vec[1], objS2Vec[2]);
            worldVertex3.set(objS3Vec[0], objS3Vec[1], objS3Vec[2]);

            // The helper writes into cursorPosition; any z other than -1 counts as a hit.
            GeometryHelpers.intersectRayTriangle(cursorPosition, ray, worldVertex1, worldVertex2, worldVertex3);
            if (cursorPosition.z != -1) {
                // Converts the segment's local x into a strip-wide fraction. With 5 columns and a
                // hit at local x 0.5 in segment 2: 2/4 + 0.5/4 = 0.625.
                cursorPosition.x = (i * 1.0 / (segmentCount - 1)) + (cursorPosition.x / (segmentCount - 1));
                break;
            }
        }
        return cursorPosition;
    }

    @Override
    public void dismiss() {
        if (sharedTexture != null) {
            // The GL texture is released before the base control tears down.
            sharedTexture.deleteTexture();
        }
        super.dismiss();
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projection, float[] modelMatrix, int type) {
        super.onDraw(viewMatrix, projection, modelMatrix, type);

        // Inflation runs on the thread calling onDraw, needs a layoutId above 0, and is skipped
        // when setView already supplied a view. Without a view the flag stays raised and inflation
        // is retried every frame.
        if(inflateRequested) {
            if(resourcesManager != null) {
                if(layoutId > 0) {
                    if(view == null) {
                        view = LayoutInflater.from(resourcesManager.getContext()).inflate(layoutId, null);
                        if(view != null && inflateListener != null) {
                            inflateListener.onViewInflated(view);
                        }
                    }
                }
            }

            if(view != null) {
                // The flag is cleared before the thread starts so later frames do not launch a
                // second capture; updateBitmap raises it again if the capture yields nothing.
                inflateRequested = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateBitmap();
                    }
                }).start();
            }
        }

        int textureId = sharedTexture != null ?
            sharedTexture.loadTexture() :
            -1;

        // Drawing is skipped when the control is hidden, nearly transparent (alpha below 0.01),
        // not yet compiled, or still without a texture.
        if (!isVisible() || getAlpha() < 0.01f || shaderId == -1 || textureId == -1) {
            return;
        }

        calcModelViewProjection(viewMatrix, modelMatrix, type);
        if (getVisibilityTestResult(type) == GLES20.GL_FALSE) {
            return;
        }

        GLES20.glUseProgram(shaderId);

        GLES20.glEnableVertexAttribArray(positionAttribLocation);

        // A stride of 8 bytes is two packed floats per coordinate; the position pointer below uses
        // 0, meaning three packed floats.
        GLES20.glVertexAttribPointer(textureAttribLocation, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureAttribLocation);

        GLES20.glVertexAttribPointer(positionAttribLocation, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);
        GLES20.glUniformMatrix4fv(mvpUniformLocation, 1, false, modelViewProjection, 0);
        GLES20.glUniform1f(alphaUniformLocation, getAlpha());

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureSamplerLocation, 0);
        // The vertices go bottom0, top0, bottom1, top1 and so on, giving 2 × (segmentCount - 1)
        // triangles; with 2 columns that is 4 vertices, one quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, segmentCount * 2);

        GLES20.glDisableVertexAttribArray(textureAttribLocation);
    }

    public View getView() {
        return view;
    }

    public void setView(View inflatedView) {
        // Assigning a view directly skips inflation; only a capture is scheduled.
        view = inflatedView;
        inflateRequested = true;
    }

    /**
     * Can also be called directly to refresh the texture after the view's content changes.
     */
    public void updateBitmap() {
        if (view != null) {
            final Bitmap bitmap = renderViewToBitmap(view);
            if (bitmap != null) {
                if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    // The world size comes from pixels: a 320×160 bitmap at 32 px per unit gives a
                    // 10×5 control.
                    setSize(bitmap.getWidth() / pixelDensity, bitmap.getHeight() / pixelDensity);
                    textureChanged = true;
                }

                if(HLog.isEnabled()) HLog.debug(TAG, String.format(Locale.ENGLISH,"bitmap width: %d, height: %d width: %s height: %s",
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            getWidth(),
                            getHeight()));

                sharedTexture.replaceBitmap(bitmap);

                if(renderListener != null) {
                    renderListener.onRender(this);
                }
            } else {
                // A failed capture is retried on a later onDraw.
                inflateRequested = true;
            }
        }
    }

    private Bitmap renderViewToBitmap(View view1) {
        Bitmap bitmap = null;
        // Both specs start as UNSPECIFIED. Fixed sizes switch one or both axes to EXACTLY and set
        // matching layout params, leaving the other axis MATCH_PARENT.
        int specWidth = -1, specHeight = -1;
        try {
            specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            if (fixedHeight > 0 && fixedWidth > 0) {
                specWidth = View.MeasureSpec.makeMeasureSpec((int) (fixedWidth * pixelDensity), View.MeasureSpec.EXACTLY);
                specHeight = View.MeasureSpec.makeMeasureSpec((int) (fixedHeight * pixelDensity), View.MeasureSpec.EXACTLY);
                view1.setLayoutParams(new ViewGroup.LayoutParams( (int) (fixedWidth * pixelDensity),(int) (fixedHeight * pixelDensity)));
            }else if (fixedHeight > 0) {
                specHeight = View.MeasureSpec.makeMeasureSpec((int) (fixedHeight * pixelDensity), View.MeasureSpec.EXACTLY);
                view1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (fixedHeight * pixelDensity)));
            } else if (fixedWidth > 0) {
                specWidth = View.MeasureSpec.makeMeasureSpec((int) (fixedWidth * pixelDensity), View.MeasureSpec.EXACTLY);
                view1.setMinimumWidth((int) (fixedWidth * pixelDensity));
                view1.setLayoutParams(new ViewGroup.LayoutParams((int) (fixedWidth * pixelDensity), ViewGroup.LayoutParams.MATCH_PARENT));
            }

            view1.measure(specWidth, specHeight);
            // The view is laid out at its measured width, with its height capped by
            // maxHeightFactor.
            view1.layout(0, 0, view1.getMeasuredWidth(), Math.min((int) (maxHeightFactor * pixelDensity), view1.getMeasuredHeight()));
            view1.clearFocus();
            view1.setClickable(highlighted);
            // The pressed state follows highlighted, so pressed-state drawables appear in the
            // capture.
            view1.setPressed(highlighted);
            // The cache flag and background color are restored after a capture.
            final boolean isWillNotCacheDrawing = view1.willNotCacheDrawing();
            view1.setWillNotCacheDrawing(false);

            final int color = view1.getDrawingCacheBackgroundColor();
            // A zero background keeps the cache transparent. A cache built under a non-zero color
            // is destroyed so that it is rebuilt.
            view1.setDrawingCacheBackgroundColor(0);
            if (color != 0) {
                view1.destroyDrawingCache();
            }
            // failures while capturing the drawing cache are logged
            try {
                view1.buildDrawingCache();
                final Bitmap cacheBitmap = view1.getDrawingCache();
                if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
                    // Takes an immutable bitmap from the cache before destroyDrawingCache runs
                    // below.
                    bitmap = Bitmap.createBitmap(cacheBitmap);
                } else {
                    HLog.debug(TAG, "mwidth: " + view1.getMeasuredWidth() + "  mheight: " + view1.getMeasuredHeight() +
                        " mFixedWidth: " + fixedWidth + "  mFixedHeight: " + fixedHeight + " specWidth: " + specWidth + "  specHeight: " + specHeight + " px: " + pixelDensity + "  cacheBitmap: " + cacheBitmap);
                    HLog.error(TAG, "failed getViewBitmap(" + view1 + ")");
                    // Returns null.
                    return bitmap;
                }
            } catch (Exception e) {
                HLog.error(TAG, "failed getViewBitmap(" + view1 + "): " + e);
                view1.setWillNotCacheDrawing(isWillNotCacheDrawing);
                view1.setDrawingCacheBackgroundColor(color);
                return bitmap;
            }

            view1.destroyDrawingCache();
            view1.setWillNotCacheDrawing(isWillNotCacheDrawing);
            view1.setDrawingCacheBackgroundColor(color);
        } catch(Exception e){
            // Any other failure is logged, posted as a CrashlyticsEvent on the default EventBus
            // with its stack trace, and yields null.
            final StringBuilder logMessage = new StringBuilder();
            logMessage.append(e.toString()).append("\n\n");
            logMessage.append("mLayoutId: " + layoutId + " mFixedWidth: " + fixedWidth + "  mFixedHeight: " + fixedHeight + " specWidth: " + specWidth + "  specHeight: " + specHeight + " px: " + pixelDensity);

            e.printStackTrace();
            final String stackTrace = Log.getStackTraceString(e);
            EventBus.getDefault().post(new CrashlyticsEvent(logMessage.toString(), stackTrace));
            HLog.error(TAG, logMessage.toString());
        }

        return bitmap;
    }

    /**
     * Takes effect at the next capture; it does not itself schedule one.
     */
    public void setFixedSize(float fixedWidth, float fixedHeight) {
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
    }

    @LayoutRes
    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(@LayoutRes int layoutId) {
        // A new id drops the current view so onDraw re-inflates it; setting the same id again does
        // nothing.
        if (this.layoutId != layoutId) {
            this.layoutId = layoutId;
            view = null;
            inflateRequested = true;
        }
    }

    public void requestInflate() {
        inflateRequested = true;
    }

    public View findViewById(@IdRes int id) {
        // Returns null when no view is present.
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public boolean isLookingAtObject(final float[] viewMatrix, final Ray ray) {
        boolean visible = false;
        if (isVisible() &&
            viewMatrix != null) {
            // Keeps the hit point in cursorPosition; z of 0 or more counts as looking at the
            // control.
            cursorPosition = getCursorPosition(viewMatrix, ray);
            visible = cursorPosition.z >= 0;
        } else {
            cursorPosition.set(0, 0, -1);
        }

        return visible;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        // Affects only the clickable and pressed state applied at the next capture; it schedules
        // no capture.
        this.highlighted = highlighted;
    }

    public interface OnViewInflateListener {
        /**
         * Called on the thread running onDraw, right after inflation and before the first capture.
         */
        void onViewInflated(@NonNull View view);
    }

    public interface OnRenderListener {
        /**
         * Called on the capture thread after the new bitmap has been handed to SharedTexture.
         */
        void onRender(@NonNull ViewControl control);
    }
}
