package in.bravebex.common.controls;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.Interpolator;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.components.Ray;
import in.bravebex.common.framework.GeometryHelpers;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.TouchInfo;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base of every drawable item: a flat quad spanning (0,0)..(width,height) in local units, placed
 * under its parent's transform and alpha. It holds the GL program and buffers that subclasses draw
 * with, and the focus, click and touch state the scene drives.
 */
public class Control extends Entity {
    /**
     * Milliseconds per unit of change for setTargetAlpha and setTargetScale.
     */
    private static final long ALPHA_ANIMATION_TIME = 400;
    private static final long SCALE_ANIMATION_TIME = 1000;

    protected int shaderId = -1;
    /**
     * Positions, 3 floats per vertex, and texture coordinates, 2 floats per vertex. The default
     * quad is (0,0), (w,0), (0,h), (w,h) with texture coordinates (0,0), (1,0), (0,1), (1,1),
     * drawn as a 4-vertex triangle strip.
     */
    protected FloatBuffer verticesBuffer = null;
    protected FloatBuffer textureBuffer = null;
    protected float[] modelViewProjection = new float[16];
    protected float[] modelView = new float[16];
    protected float[] objS1Vec = new float[4];
    protected float[] objS2Vec = new float[4];
    protected float[] objS3Vec = new float[4];
    protected Vector3d S1 = new Vector3d();
    protected Vector3d S2 = new Vector3d();
    protected Vector3d S3 = new Vector3d();
    /**
     * Last hit: x and y are fractions of width and height, z is 0 on a hit and -1 on a miss.
     */
    protected Vector3d cursor = new Vector3d(0, 0, -1);
    /**
     * Raised so the next onDraw rebuilds the texture coordinates through updateTexture.
     */
    protected boolean textureChanged = true;
    protected boolean clickable = false;
    protected boolean focusable = true;
    protected OnControlClick clickListener = null;
    protected ParentProvider parent = null;
    protected int sortIndex = 0;
    /**
     * The last value given to setTargetAlpha.
     */
    protected float target_alpha = 1f;

    private float[] vertices = null;
    private char[] indices = {0, 1, 2, 2, 1, 3};
    private int indicesCount = 6;
    private final float[] worldMatrix = new float[16];
    private final float[] localPoint = {0, 0, 0, 1};
    private final float[] clipPoint = new float[4];
    private boolean inViewBounds = true;
    private boolean visible = true;
    private boolean focused = false;
    private boolean forcedFocus = false;
    private int focusEventsMode = 0;
    private boolean disableWhenTransparent = false;
    private boolean autoClick = true;
    private long uid = 0;
    private OnControlFocus focusListener = null;
    private OnControlTouch touchListener = null;

    /**
     * Called once the control is attached; marks geometry and texture coordinates to be built on
     * the next draw. Subclasses then compile their shader with initShader.
     */
    public void init() {
        textureChanged = true;
        setSizeChanged(true);
    }

    /**
     * Releases the GL program; runs on the GL thread like the rest of the drawing.
     */
    public void dismiss() {
        if (shaderId != -1) {
            GLES20.glDeleteProgram(shaderId);
            shaderId = -1;
        }
    }

    /**
     * Per-frame hook for subclasses. The base control keeps no time-driven state: its fades and
     * scaling run in the parent's animator.
     */
    public void onUpdate(long elapsedMillis) {
    }

    /**
     * Builds pending geometry and texture coordinates. Subclasses call it first and then draw.
     */
    public void onDraw(float[] view, float[] headView, float[] perspective, int eyeType) {
        if (isSizeChanged()) {
            setSizeChanged(false);
            updateSize();
        }
        // A subclass that builds its own geometry has filled the buffer in updateSize.
        if (verticesBuffer == null && vertices != null) {
            verticesBuffer = toBuffer(vertices);
        }
        if (textureChanged) {
            textureChanged = false;
            updateTexture();
        }
    }

    /**
     * Rebuilds the local quad. The vertex buffer is dropped, so a subclass that calls this first
     * and then fills verticesBuffer with its own geometry allocates one that fits it.
     */
    public void updateSize() {
        final float width = getWidth();
        final float height = getHeight();
        vertices = new float[]{
                0, 0, 0,
                width, 0, 0,
                0, height, 0,
                width, height, 0
        };
        verticesBuffer = null;
    }

    public void updateTexture() {
        textureBuffer = toBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
    }

    public void invalidateSize() {
        setSizeChanged(true);
    }

    public void invalidateTexture() {
        textureChanged = true;
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    public float[] getVertices() {
        return vertices;
    }

    /**
     * Triangles of getVertices used by the visibility test. Null or a count of 0 means the
     * control has no geometry of its own to test, and it always counts as visible; so does a
     * control of zero width or height, such as a frame that only groups its children.
     */
    public char[] getIndices() {
        return indices;
    }

    public void setIndices(char[] indices) {
        this.indices = indices;
    }

    public int getIndicesCount() {
        return indicesCount;
    }

    public void setIndicesCount(int indicesCount) {
        this.indicesCount = indicesCount;
    }

    public void initShader(String vertexShaderCode, String fragmentShaderCode) {
        final int vertexShader = GLUtils.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        final int fragmentShader = GLUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        shaderId = GLES20.glCreateProgram();
        GLES20.glAttachShader(shaderId, vertexShader);
        GLES20.glAttachShader(shaderId, fragmentShader);
        GLES20.glLinkProgram(shaderId);
        // The program keeps the shaders; they are freed together with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
    }

    /**
     * modelView = view × world matrix, modelViewProjection = perspective × modelView.
     */
    public void calcModelViewProjection(float[] view, float[] perspective, int eyeType) {
        Matrix.multiplyMM(modelView, 0, view, 0, getMatrix(), 0);
        Matrix.multiplyMM(modelViewProjection, 0, perspective, 0, modelView, 0);
    }

    /**
     * Call after calcModelViewProjection. Gives GL_FALSE when every tested vertex lies outside the
     * same clip plane, so the geometry cannot reach the screen for this eye; otherwise GL_TRUE.
     */
    public int getVisibilityTestResult(int eyeType) {
        final char[] testIndices = getIndices();
        final float[] testVertices = getVertices();
        final int count = getIndicesCount();
        int outside = 0;
        if (testIndices != null && testVertices != null && count > 0 && getWidth() > 0 && getHeight() > 0) {
            // One bit per clip plane, kept only while every vertex is beyond that plane.
            outside = 0x3f;
            for (int i = 0; i < count && outside != 0; i++) {
                final int offset = testIndices[i] * 3;
                localPoint[0] = testVertices[offset];
                localPoint[1] = testVertices[offset + 1];
                localPoint[2] = testVertices[offset + 2];
                Matrix.multiplyMV(clipPoint, 0, modelViewProjection, 0, localPoint, 0);
                final float w = clipPoint[3];
                int planes = 0;
                if (clipPoint[0] < -w) planes |= 1;
                if (clipPoint[0] > w) planes |= 2;
                if (clipPoint[1] < -w) planes |= 4;
                if (clipPoint[1] > w) planes |= 8;
                if (clipPoint[2] < -w) planes |= 16;
                if (clipPoint[2] > w) planes |= 32;
                outside &= planes;
            }
        }
        inViewBounds = outside == 0;
        return inViewBounds ? GLES20.GL_TRUE : GLES20.GL_FALSE;
    }

    /**
     * The result of the last visibility test.
     */
    public boolean isInViewBounds() {
        return inViewBounds;
    }

    /**
     * The world matrix: the parent's matrix times this entity's own.
     */
    @Override
    public float[] getMatrix() {
        if (parent == null) {
            return super.getMatrix();
        }
        Matrix.multiplyMM(worldMatrix, 0, parent.getMatrix(), 0, super.getMatrix(), 0);
        return worldMatrix;
    }

    /**
     * The alpha drawn with: the parent's alpha times this control's own.
     */
    @Override
    public float getAlpha() {
        return parent != null ? parent.getAlpha() * super.getAlpha() : super.getAlpha();
    }

    /**
     * This control's own alpha, without the parent's.
     */
    public float getControlAlpha() {
        return super.getAlpha();
    }

    /**
     * "alpha" reads the control's own alpha, the value that setFloatValue("alpha") writes.
     */
    @Override
    public float getFloatValue(String name) {
        return "alpha".equals(name) ? getControlAlpha() : super.getFloatValue(name);
    }

    /**
     * Adds "visible": 0 hides the control, anything else shows it.
     */
    @Override
    public boolean setFloatValue(String name, float value) {
        if ("visible".equals(name)) {
            setVisible(value != 0);
            return true;
        }
        return super.setFloatValue(name, value);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getTargetAlpha() {
        return target_alpha;
    }

    /**
     * Fades to alpha through the parent's animator, 400 ms per unit of change. Without a parent
     * the alpha is set at once.
     */
    public void setTargetAlpha(float alpha) {
        final boolean running = alpha == target_alpha && parent != null && parent.findAnimation("alpha" + hashCode()) != null;
        target_alpha = alpha;
        if (!running) {
            animateValue("alpha", alpha, ALPHA_ANIMATION_TIME);
        }
    }

    /**
     * Scales to scale through the parent's animator, 1000 ms per unit of change.
     */
    public void setTargetScale(float scale) {
        animateValue("scale", scale, SCALE_ANIMATION_TIME);
    }

    private void animateValue(final String name, final float finalValue, final long timePerUnit) {
        if (parent == null) {
            setFloatValue(name, finalValue);
            return;
        }
        final ResourcesManager resourcesManager = parent.getResourcesManager();
        final Interpolator interpolator = resourcesManager == null ? null :
                getFloatValue(name) > finalValue ? resourcesManager.getDecelerateInterpolator() : resourcesManager.getAccelerateInterpolator();
        parent.startAnimation(new Animation() {
            private float startValue = 0;
            private long duration = 1;

            @Override
            public void onStart(Entity entity) {
                // Read when the animation begins, so a fade that replaces another one continues
                // from where that one stopped.
                startValue = entity.getFloatValue(name);
                duration = Math.max(1, (long) (Math.abs(startValue - finalValue) * timePerUnit));
            }

            @Override
            public void onUpdate(Entity entity, float position) {
                entity.setFloatValue(name, startValue + (finalValue - startValue) * position);
            }

            @Override
            public void onFinish(Entity entity) {
                entity.setFloatValue(name, finalValue);
            }

            @Override
            public void onCancel(Entity entity) {
            }

            @Override
            public int getRepeatCount() {
                return 1;
            }

            @Override
            public long getDelay() {
                return 0;
            }

            @Override
            public long getDuration() {
                return duration;
            }
        }, this, name + hashCode(), interpolator);
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    /**
     * Groups sort with b.compare(a), so children ascend by sortIndex: lower ones are drawn first,
     * higher ones on top and hit-tested first.
     */
    public int compare(Control other) {
        return Integer.compare(other.sortIndex, sortIndex);
    }

    public boolean isComparable() {
        return false;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setParent(ParentProvider parent) {
        this.parent = parent;
    }

    /**
     * Flat-quad hit test: the local corners (0,0), (w,0) and (0,h) are taken into view space and
     * the ray is tested against the parallelogram they span.
     */
    public Vector3d getCursorPosition(float[] view, Ray ray) {
        Matrix.multiplyMM(modelView, 0, view, 0, getMatrix(), 0);
        localPoint[0] = 0;
        localPoint[1] = 0;
        localPoint[2] = 0;
        Matrix.multiplyMV(objS1Vec, 0, modelView, 0, localPoint, 0);
        localPoint[0] = getWidth();
        Matrix.multiplyMV(objS2Vec, 0, modelView, 0, localPoint, 0);
        localPoint[0] = 0;
        localPoint[1] = getHeight();
        Matrix.multiplyMV(objS3Vec, 0, modelView, 0, localPoint, 0);
        S1.set(objS1Vec[0], objS1Vec[1], objS1Vec[2]);
        S2.set(objS2Vec[0], objS2Vec[1], objS2Vec[2]);
        S3.set(objS3Vec[0], objS3Vec[1], objS3Vec[2]);
        GeometryHelpers.intersectRayTriangle(cursor, ray, S1, S2, S3);
        return cursor;
    }

    public Vector3d getCursor() {
        return cursor;
    }

    public boolean isLookingAtObject(float[] view, @NonNull Ray ray) {
        return isFocusable() && isVisible() && view != null && getCursorPosition(view, ray).z >= 0;
    }

    /**
     * With disableWhenTransparent set, a control under alpha 0.01 takes no focus and no clicks.
     */
    private boolean isEnabledByAlpha() {
        return !disableWhenTransparent || getAlpha() >= 0.01f;
    }

    public boolean isFocusable() {
        return focusable && isEnabledByAlpha();
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public boolean isClickable() {
        return clickable && isEnabledByAlpha();
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean getDisableWhenTransparent() {
        return disableWhenTransparent;
    }

    public void setDisableWhenTransparent(boolean disableWhenTransparent) {
        this.disableWhenTransparent = disableWhenTransparent;
    }

    /**
     * The control the scene reports as focused when the ray hits this one.
     */
    public Control getFocus() {
        return this;
    }

    public boolean isFocused() {
        return focused;
    }

    public void focus() {
        focused = true;
        if (focusListener != null) {
            focusListener.onFocusGained(this);
        }
    }

    public void unfocus() {
        focused = false;
        if (focusListener != null) {
            focusListener.onFocusLost(this);
        }
    }

    /**
     * 0: focus() and unfocus() only when the state changes; 1: on every focus pass.
     */
    public int getFocusEventsMode() {
        return focusEventsMode;
    }

    public void setFocusEventsMode(int focusEventsMode) {
        this.focusEventsMode = focusEventsMode;
    }

    /**
     * While the focused control has it, the focus search runs every frame.
     */
    public boolean isForcedFocus() {
        return forcedFocus;
    }

    public void setForcedFocus(boolean forcedFocus) {
        this.forcedFocus = forcedFocus;
    }

    public void setOnFocusListener(@Nullable OnControlFocus focusListener) {
        this.focusListener = focusListener;
    }

    public OnControlClick getOnClickListener() {
        return clickListener;
    }

    /**
     * A control takes clicks once it has a listener, as an Android View does; a frame's plain parts
     * (icon, label) stay unclickable, so FrameLayout.click reaches the frame's own listener.
     */
    public void setOnClickListener(@Nullable OnControlClick clickListener) {
        this.clickListener = clickListener;
        clickable |= clickListener != null;
    }

    public void click() {
        if (clickListener != null) {
            clickListener.click(this);
        }
    }

    public void setOnTouchListener(@Nullable OnControlTouch touchListener) {
        this.touchListener = touchListener;
    }

    public boolean onTouchEvent(@NonNull TouchInfo touchInfo, @Nullable Control control) {
        return touchListener != null && touchListener.onTouchEvent(touchInfo, control);
    }

    public boolean getAutoClick() {
        return autoClick;
    }

    public void setAutoClick(boolean autoClick) {
        this.autoClick = autoClick;
    }

    /**
     * Whether gaze dwell may click this control.
     */
    public boolean isAutoClickAvailable() {
        return autoClick && isClickable();
    }
}
