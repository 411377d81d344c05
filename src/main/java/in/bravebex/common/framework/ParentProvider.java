/*
 * Wraps an entity so that it either stands on its own or mirrors another entity. With no target it
 * acts like a plain Entity, except that its matrix and alpha are combined with those of an
 * optional parent provider, so transforms and transparency build up along a chain of providers.
 * Once a target is set, the getters read from the target and the setters are dropped, so the
 * target alone supplies position, size, rotation, alpha and named values. Resource, animation and
 * parent-value lookups go up the parent chain until a provider without a parent answers with 0f or
 * null.
 */
package in.bravebex.common.framework;

import android.opengl.Matrix;
import android.view.animation.Interpolator;

import in.bravebex.common.controls.Entity;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.framework.animation.Animator;

public class ParentProvider extends Entity {
    /**
     * Holds parent matrix times own matrix. The same array is reused on every getMatrix call that
     * has a parent, so a returned array changes on the next call, and a caller that keeps it must
     * copy it.
     */
    protected float[] matrixBuffer = new float[16];
    /**
     * Holds the last parent alpha, the last own alpha and their product, so getAlpha skips the
     * multiply when neither input changed. Starting at zeros is harmless: zero inputs return the
     * cached 0, which is also their product.
     */
    private float[] alphaCache = new float[]{0, 0, 0};
    /**
     * Next provider up the chain. Null marks the root, where matrix and alpha are used as they are
     * and lookups stop.
     */
    private ParentProvider parent = null;
    /**
     * When non-null, this is the entity the provider mirrors. Setting it sends getters to the
     * target and turns most setters into no-ops.
     */
    private Entity target = null;

    @Override
    public float getX() {
        return target != null ? target.getX() : super.getX();
    }

    @Override
    public void setX(float x) {
        // Writes are dropped while a target is set and are not stored anywhere. Clearing the
        // target later shows the values this provider had before it was set.
        if (target == null) {
            super.setX(x);
        }
    }

    @Override
    public float getY() {
        return target != null ? target.getY() : super.getY();
    }

    @Override
    public void setY(float y) {
        if (target == null) {
            super.setY(y);
        }
    }

    @Override
    public float getZ() {
        return target != null ? target.getZ() : super.getZ();
    }

    @Override
    public void setZ(float z) {
        if (target == null) {
            super.setZ(z);
        }
    }

    @Override
    public void setPosition(float x, float y, float z) {
        if (target == null) {
            super.setPosition(x, y, z);
        }
    }

    @Override
    public float getPivotX() {
        return target != null ? target.getPivotX() : super.getPivotX();
    }

    @Override
    public void setPivotX(float pivotX) {
        if (target == null) {
            super.setPivotX(pivotX);
        }
    }

    @Override
    public float getPivotY() {
        return target != null ? target.getPivotY() : super.getPivotY();
    }

    @Override
    public void setPivotY(float pivotY) {
        if (target == null) {
            super.setPivotY(pivotY);
        }
    }

    @Override
    public void setPivot(float x, float y) {
        if (target == null) {
            super.setPivot(x, y);
        }
    }

    @Override
    public float[] getMatrix() {
        float[] result;
        if (target != null) {
            // A target's matrix is returned as it is, without this provider's parent applied.
            result = target.getMatrix();
        } else {
            // multiplyMM computes parent times own in OpenGL column-major order, so a vertex is
            // moved by this provider's own transform first and then by each ancestor's. The
            // recursion climbs the whole chain on every call.
            if (parent != null) {
                Matrix.multiplyMM(matrixBuffer, 0, parent.getMatrix(), 0, super.getMatrix(), 0);
                result = matrixBuffer;
            } else {
                result = super.getMatrix();
            }
        }
        return result;
    }

    @Override
    public float getTop() {
        return target != null ? target.getTop() : super.getTop();
    }

    @Override
    public float getBottom() {
        return target != null ? target.getBottom() : super.getBottom();
    }

    @Override
    public float getLeft() {
        return target != null ? target.getLeft() : super.getLeft();
    }

    @Override
    public float getRight() {
        return target != null ? target.getRight() : super.getRight();
    }

    @Override
    public void setAlpha(float alpha) {
        if (target == null) {
            super.setAlpha(alpha);
        }
    }

    @Override
    public boolean setIntValue(String name, int value) {
        // Returns false while a target is set, telling the caller the value was not stored. Reads
        // of named values still go to the target.
        return target == null ? super.setIntValue(name, value) : false;
    }

    @Override
    public boolean setFloatValue(String name, float value) {
        return target == null ? super.setFloatValue(name, value) : false;
    }

    @Override
    public boolean setDoubleValue(String name, double value) {
        return target == null ? super.setDoubleValue(name, value) : false;
    }

    @Override
    public int getIntValue(String name) {
        return target != null ? target.getIntValue(name) : super.getIntValue(name);
    }

    @Override
    public float getFloatValue(String name) {
        return target != null ? target.getFloatValue(name) : super.getFloatValue(name);
    }

    @Override
    public double getDoubleValue(String name) {
        return target != null ? target.getDoubleValue(name) : super.getDoubleValue(name);
    }

    @Override
    public float getScale() {
        return target != null ? target.getScale() : super.getScale();
    }

    @Override
    public void setScale(float scale) {
        if (target == null) {
            super.setScale(scale);
        }
    }

    @Override
    public float getWidth() {
        return target != null ? target.getWidth() : super.getWidth();
    }

    @Override
    public void setWidth(float width) {
        if (target == null) {
            super.setWidth(width);
        }
    }

    @Override
    public float getHeight() {
        return target != null ? target.getHeight() : super.getHeight();
    }

    @Override
    public void setHeight(float height) {
        if (target == null) {
            super.setHeight(height);
        }
    }

    @Override
    public void setSize(float width, float height) {
        if (target == null) {
            super.setSize(width, height);
        }
    }

    @Override
    public boolean isSizeChanged() {
        return target != null ? target.isSizeChanged() : super.isSizeChanged();
    }

    @Override
    public void setSizeChanged(boolean isSizeChanged) {
        // Unlike the other setters, the size-changed flag is forwarded to the target. Clearing it
        // here therefore clears the same flag that isSizeChanged reports.
        if (target != null) {
            target.setSizeChanged(isSizeChanged);
        } else {
            super.setSizeChanged(isSizeChanged);
        }
    }

    @Override
    public float getPostRotateX() {
        return target != null ? target.getPostRotateX() : super.getPostRotateX();
    }

    @Override
    public void setPostRotateX(float angle) {
        if (target == null) {
            super.setPostRotateX(angle);
        }
    }

    /**
     * The float and double overloads each override their own Entity method, so each needs its own
     * guard.
     */
    @Override
    public void setPostRotateX(double angle) {
        if (target == null) {
            super.setPostRotateX(angle);
        }
    }

    @Override
    public float getPostRotateY() {
        return target != null ? target.getPostRotateY() : super.getPostRotateY();
    }

    @Override
    public void setPostRotateY(float angle) {
        if (target == null) {
            super.setPostRotateY(angle);
        }
    }

    @Override
    public void setPostRotateY(double angle) {
        if (target == null) {
            super.setPostRotateY(angle);
        }
    }

    @Override
    public float getPostRotateZ() {
        return target != null ? target.getPostRotateZ() : super.getPostRotateZ();
    }

    @Override
    public void setPostRotateZ(float angle) {
        if (target == null) {
            super.setPostRotateZ(angle);
        }
    }

    @Override
    public void setPostRotateZ(double angle) {
        if (target == null) {
            super.setPostRotateZ(angle);
        }
    }

    @Override
    public float getPreRotateX() {
        return target != null ? target.getPreRotateX() : super.getPreRotateX();
    }

    @Override
    public void setPreRotateX(float angle) {
        if (target == null) {
            super.setPreRotateX(angle);
        }
    }

    @Override
    public void setPreRotateX(double angle) {
        if (target == null) {
            super.setPreRotateX(angle);
        }
    }

    @Override
    public float getPreRotateY() {
        return target != null ? target.getPreRotateY() : super.getPreRotateY();
    }

    @Override
    public void setPreRotateY(float angle) {
        if (target == null) {
            super.setPreRotateY(angle);
        }
    }

    @Override
    public void setPreRotateY(double angle) {
        if (target == null) {
            super.setPreRotateY(angle);
        }
    }

    @Override
    public float getPreRotateZ() {
        return target != null ? target.getPreRotateZ() : super.getPreRotateZ();
    }

    @Override
    public void setPreRotateZ(float angle) {
        if (target == null) {
            super.setPreRotateZ(angle);
        }
    }

    @Override
    public void setPreRotateZ(double angle) {
        if (target == null) {
            super.setPreRotateZ(angle);
        }
    }

    @Override
    public void setPostRotation(double x, double y) {
        if (target == null) {
            super.setPostRotation(x, y);
        }
    }

    @Override
    public void setPostRotation(float x, float y) {
        if (target == null) {
            super.setPostRotation(x, y);
        }
    }

    @Override
    public void setPreRotation(double x, double y) {
        if (target == null) {
            super.setPreRotation(x, y);
        }
    }

    @Override
    public void setPreRotation(float x, float y) {
        if (target == null) {
            super.setPreRotation(x, y);
        }
    }

    @Override
    public void setPostRotation(double x, double y, double z) {
        if (target == null) {
            super.setPostRotation(x, y, z);
        }
    }

    @Override
    public void setPostRotation(float x, float y, float z) {
        if (target == null) {
            super.setPostRotation(x, y, z);
        }
    }

    @Override
    public void setPreRotation(double x, double y, double z) {
        if (target == null) {
            super.setPreRotation(x, y, z);
        }
    }

    @Override
    public void setPreRotation(float x, float y, float z) {
        if (target == null) {
            super.setPreRotation(x, y, z);
        }
    }

    @Override
    public void setChanged(boolean isChanged) {
        // The changed flag can't be set here while a target is set; isChanged then reports the
        // target's flag.
        if (target == null) {
            super.setChanged(isChanged);
        }
    }

    @Override
    public boolean isChanged() {
        return target != null ? target.isChanged() : super.isChanged();
    }

    @Override
    public float getAlpha() {
        float result;
        if (target != null) {
            result = target.getAlpha();
        } else if (parent == null) {
            result = super.getAlpha();
        } else {
            // Effective alpha is parent alpha times own alpha; for example, 0.5 and 0.8 give 0.4.
            // The cache returns 0.4 again until either input changes. Because parent.getAlpha
            // recurses, every ancestor's alpha is multiplied in.
            float parentAlpha = parent.getAlpha();
            float alpha = super.getAlpha();
            if (parentAlpha != alphaCache[0] || alpha != alphaCache[1]) {
                result = parentAlpha * alpha;
                alphaCache[0] = parentAlpha;
                alphaCache[1] = alpha;
                alphaCache[2] = result;
            } else {
                result = alphaCache[2];
            }
        }
        return result;
    }

    /**
     * Each of these four lookups recurses through parent, so the answer comes from the topmost
     * provider in the chain. A provider with no parent gets 0f or null here.
     */
    public float getParentValue() {
        return parent != null ? parent.getParentValue() : 0f;
    }

    public ResourcesManager getResourcesManager() {
        return parent != null ? parent.getResourcesManager() : null;
    }

    /**
     * The animation and the given target are passed unchanged to the top of the chain; this
     * provider's own target field plays no part. With no parent, null is returned and the
     * animation goes nowhere.
     */
    public Animation startAnimation(Animation animation, Entity target, String name, Interpolator interpolator) {
        return parent != null ? parent.startAnimation(animation, target, name, interpolator) : null;
    }

    public Animator.AnimationItem findAnimation(String name) {
        return parent != null ? parent.findAnimation(name) : null;
    }


    /**
     * The chain must end at a provider with no parent. A loop would make getMatrix, getAlpha and
     * the lookups recurse without end.
     */
    public void setParent(ParentProvider parent) {
        this.parent = parent;
    }

    public Entity getTarget() {
        return target;
    }

    /**
     * Takes effect at once for every getter and setter. Passing null brings back this provider's
     * own values, which the dropped setters left untouched in the meantime.
     */
    public void setTarget(Entity target) {
        this.target = target;
    }
}
