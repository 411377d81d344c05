/*
 * Holds the placement of a drawable item (position, pivot, uniform scale, size, two sets of
 * rotations in degrees, alpha and a set of string tags) and turns it into a 4x4 model matrix with
 * android.opengl.Matrix. Each transform setter stores a value only when it differs and then raises
 * the changed flag. getMatrix rebuilds the matrix only while that flag is set and then clears it,
 * so repeated calls between edits reuse the cached array. Width and height also raise a separate
 * sizeChanged flag that only a caller clears. The named-value methods route string keys onto the
 * same setters and getters, so generic code can drive any property by name.
 */
package in.bravebex.common.controls;

import android.opengl.Matrix;
import android.support.annotation.NonNull;

import java.util.HashSet;

public class Entity {
    /**
     * Dirty flag for the cached matrix; it starts true so the first getMatrix call builds the
     * matrix from the initial values.
     */
    private boolean changed = true;
    /**
     * Raised by width or height changes and never cleared in this class; whoever reacts to a new
     * size resets it through setSizeChanged.
     */
    protected boolean sizeChanged = true;
    /**
     * Column-major layout as android.opengl.Matrix expects; getMatrix hands out this same array,
     * so a later rebuild overwrites what earlier callers hold.
     */
    private float[] matrix = new float[16];
    private float x = 0;
    private float y = 0;
    private float z = 0;
    private float alpha = 1.0f;
    /**
     * Pivot is a fraction of the size, not a distance: 0 puts the position on the left or top
     * edge, 0.5 at the center, 1 on the right or bottom edge.
     */
    private float pivotX = 0;
    private float pivotY = 0;
    private float scale = 1.0f;
    private float width = 0;
    private float height = 0;
    /**
     * Post rotations are applied after the translation in the matrix and turn the item about its
     * own position; pre rotations come before it and swing the item around the origin.
     */
    private float postRotateX = 0;
    private float postRotateY = 0;
    private float postRotateZ = 0;
    private float preRotateX = 0;
    private float preRotateY = 0;
    private float preRotateZ = 0;

    /**
     * Created on the first addTag, so untagged entities carry no set.
     */
    private HashSet<String> tags = null;

    public Entity() {
        Matrix.setIdentityM(matrix, 0);
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        // Equal values return early so that reassigning the same coordinate does not force a
        // matrix rebuild.
        if (this.x != x) {
            this.x = x;
            changed = true;
        }
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        if (this.y != y) {
            this.y = y;
            changed = true;
        }
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        if (this.z != z) {
            this.z = z;
            changed = true;
        }
    }

    public void setPosition(float x, float y, float z) {
        setX(x);
        setY(y);
        setZ(z);
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float pivotX) {
        if (this.pivotX != pivotX) {
            this.pivotX = pivotX;
            changed = true;
        }
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        if (this.pivotY != pivotY) {
            this.pivotY = pivotY;
            changed = true;
        }
    }

    public void setPivot(float pivotX, float pivotY) {
        setPivotX(pivotX);
        setPivotY(pivotY);
    }

    /**
     * Edges include scale and pivot: with y 10, height 4, scale 2 and pivotY 0.5, top is 10 - 4 =
     * 6 and bottom is 10 + 8 - 4 = 14.
     */
    public float getTop() {
        return y - height * scale * pivotY;
    }

    public float getBottom() {
        return y + height * scale - height * scale * pivotY;
    }

    /**
     * Same rule horizontally: x 0, width 10, scale 1 and pivotX 1 give left -10 and right 0.
     */
    public float getLeft() {
        return x - width * scale * pivotX;
    }

    public float getRight() {
        return x + width * scale - width * scale * pivotX;
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * Alpha is not part of the matrix, so this setter leaves the changed flag alone.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void addTag(String tag) {
        if (tags == null) {
            tags = new HashSet<>();
        }
        // Adding a tag that is already present has no effect.
        tags.add(tag);
    }

    public void removeTag(String tag) {
        if (tags != null) {
            tags.remove(tag);
        }
    }

    public boolean containsTag(String tag) {
        return tags != null && tags.contains(tag);
    }

    /**
     * The int is widened to float, so values beyond 2^24 in magnitude lose precision.
     */
    public boolean setIntValue(String name, int value) {
        return setFloatValue(name, value);
    }

    /**
     * Dispatches on the exact, case-sensitive name through the normal setters, so change flags
     * still apply; an unknown name returns false and changes nothing. Rotation names reach the
     * float overloads and therefore take degrees. A null name throws NullPointerException from the
     * String switch.
     */
    public boolean setFloatValue(String name, float value) {
        switch (name) {

            case "x":
                setX(value);
                break;
            case "y":
                setY(value);
                break;
            case "z":
                setZ(value);
                break;
            case "alpha":
                setAlpha(value);
                break;
            case "pivotX":
                setPivotX(value);
                break;
            case "pivotY":
                setPivotY(value);
                break;
            case "scale":
                setScale(value);
                break;
            case "width":
                setWidth(value);
                break;
            case "height":
                setHeight(value);
                break;
            case "postRotateX":
                setPostRotateX(value);
                break;
            case "postRotateY":
                setPostRotateY(value);
                break;
            case "postRotateZ":
                setPostRotateZ(value);
                break;
            case "preRotateX":
                setPreRotateX(value);
                break;
            case "preRotateY":
                setPreRotateY(value);
                break;
            case "preRotateZ":
                setPreRotateZ(value);
                break;
            default:
                return false;
        }
        return true;
    }

    public boolean setDoubleValue(String name, double value) {
        // The value is cast to float before dispatch, so rotations passed here are still taken as
        // degrees, not radians.
        return setFloatValue(name, (float) value);
    }

    public boolean setStringValue(String name, @NonNull String value) {
        try {
            // Returns false both when the text is not a number, whose parse exception is
            // swallowed, and when the name is unknown.
            return setFloatValue(name, Float.valueOf(value));
        } catch (Exception ignored) {
        }
        return false;
    }

    public String getStringValue(String name) {
        // Unknown names read as 0, so this yields "0.0" instead of failing.
        return String.valueOf(getFloatValue(name));
    }

    public int getIntValue(String name) {
        // Truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
        return (int) getFloatValue(name);
    }

    /**
     * An unknown name falls to the default branch and returns 0, which callers cannot tell apart
     * from a real zero.
     */
    public float getFloatValue(String name) {
        float value;
        switch (name) {

            case "x":
                value = getX();
                break;
            case "y":
                value = getY();
                break;
            case "z":
                value = getZ();
                break;
            case "alpha":
                value = getAlpha();
                break;
            case "scale":
                value = getScale();
                break;
            case "pivotX":
                value = getPivotX();
                break;
            case "pivotY":
                value = getPivotY();
                break;
            case "width":
                value = getWidth();
                break;
            case "height":
                value = getHeight();
                break;
            case "postRotateX":
                value = getPostRotateX();
                break;
            case "postRotateY":
                value = getPostRotateY();
                break;
            case "postRotateZ":
                value = getPostRotateZ();
                break;
            case "preRotateX":
                value = getPreRotateX();
                break;
            case "preRotateY":
                value = getPreRotateY();
                break;
            case "preRotateZ":
                value = getPreRotateZ();
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }

    public double getDoubleValue(String name) {
        return getFloatValue(name);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        if (this.scale != scale) {
            this.scale = scale;
            changed = true;
        }
    }

    public float getWidth() {
        return width;
    }

    /**
     * A size change raises both flags: the matrix needs the new pivot offset, and size-dependent
     * code watches sizeChanged.
     */
    public void setWidth(float width) {
        if (this.width != width) {
            this.width = width;
            sizeChanged = true;
            changed = true;
        }
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        if (this.height != height) {
            this.height = height;
            sizeChanged = true;
            changed = true;
        }
        this.height = height;
    }

    public void setSize(float width, float height) {
        setWidth(width);
        setHeight(height);
    }

    public boolean isSizeChanged() {
        return sizeChanged;
    }

    public void setSizeChanged(boolean sizeChanged) {
        this.sizeChanged = sizeChanged;
    }

    public float getPostRotateX() {
        return postRotateX;
    }

    public void setPostRotateX(float postRotateX) {
        if (this.postRotateX != postRotateX) {
            this.postRotateX = postRotateX;
            changed = true;
        }
    }

    /**
     * The double overloads take radians and convert them; the float ones take degrees. A double
     * Math.PI / 2 sets 90 degrees, while the float 1.5708f means about 1.6 degrees.
     */
    public void setPostRotateX(double radians) {
        setPostRotateX(toDegree(radians));
    }

    public float getPostRotateY() {
        return postRotateY;
    }

    public void setPostRotateY(float postRotateY) {
        if (this.postRotateY != postRotateY) {
            this.postRotateY = postRotateY;
            changed = true;
        }
    }

    public void setPostRotateY(double radians) {
        setPostRotateY(toDegree(radians));
    }

    public float getPostRotateZ() {
        return postRotateZ;
    }

    public void setPostRotateZ(float postRotateZ) {
        if (this.postRotateZ != postRotateZ) {
            this.postRotateZ = postRotateZ;
            changed = true;
        }
    }

    public void setPostRotateZ(double radians) {
        setPostRotateZ(toDegree(radians));
    }

    public float getPreRotateX() {
        return preRotateX;
    }

    public void setPreRotateX(float preRotateX) {
        if (this.preRotateX != preRotateX) {
            this.preRotateX = preRotateX;
            changed = true;
        }
    }

    public void setPreRotateX(double radians) {
        setPreRotateX(toDegree(radians));
    }

    public float getPreRotateY() {
        return preRotateY;
    }

    public void setPreRotateY(float preRotateY) {
        if (this.preRotateY != preRotateY) {
            this.preRotateY = preRotateY;
            changed = true;
        }
    }

    public void setPreRotateY(double radians) {
        setPreRotateY(toDegree(radians));
    }

    public float getPreRotateZ() {
        return preRotateZ;
    }

    public void setPreRotateZ(float preRotateZ) {
        if (this.preRotateZ != preRotateZ) {
            this.preRotateZ = preRotateZ;
            changed = true;
        }
    }

    public void setPreRotateZ(double radians) {
        setPreRotateZ(toDegree(radians));
    }

    /**
     * The overload chosen by the argument type decides the unit: doubles are radians, floats are
     * degrees.
     */
    public void setPostRotation(double x, double y) {
        setPostRotateX(x);
        setPostRotateY(y);
    }

    public void setPostRotation(float x, float y) {
        setPostRotateX(x);
        setPostRotateY(y);
    }

    public void setPreRotation(double x, double y) {
        setPreRotateX(x);
        setPreRotateY(y);
    }

    public void setPreRotation(float x, float y) {
        setPreRotateX(x);
        setPreRotateY(y);
    }

    public void setPostRotation(double x, double y, double z) {
        setPostRotateX(x);
        setPostRotateY(y);
        setPostRotateZ(z);
    }

    public void setPostRotation(float x, float y, float z) {
        setPostRotateX(x);
        setPostRotateY(y);
        setPostRotateZ(z);
    }

    public void setPreRotation(double x, double y, double z) {
        setPreRotateX(x);
        setPreRotateY(y);
        setPreRotateZ(z);
    }

    public void setPreRotation(float x, float y, float z) {
        setPreRotateX(x);
        setPreRotateY(y);
        setPreRotateZ(z);
    }

    /**
     * The flag is cleared first, then the matrix is rebuilt from identity: pre rotations about Y,
     * X and Z, translation, post rotations about Y, X and Z, scale, and a pivot shift. Each Matrix
     * call multiplies on the right, so vertices meet these steps in reverse order: the pivot shift
     * first, the pre rotations last.
     */
    public float[] getMatrix() {
        if (isChanged()) {
            setChanged(false);
            Matrix.setIdentityM(matrix, 0);
            final float preRotateY = getPreRotateY();
            // Zero angles skip rotateM; rotating by 0 would leave the matrix the same anyway.
            if (preRotateY != 0) {
                Matrix.rotateM(matrix, 0, preRotateY, 0, 1, 0);
            }
            final float preRotateX = getPreRotateX();
            if (preRotateX != 0) {
                Matrix.rotateM(matrix, 0, preRotateX, 1, 0, 0);
            }
            final float preRotateZ = getPreRotateZ();
            if (preRotateZ != 0) {
                Matrix.rotateM(matrix, 0, preRotateZ, 0, 0, 1);
            }

            Matrix.translateM(matrix, 0, getX(), getY(), getZ());

            final float postRotateY = getPostRotateY();
            if (postRotateY != 0) {
                Matrix.rotateM(matrix, 0, postRotateY, 0, 1, 0);
            }
            final float postRotateX = getPostRotateX();
            if (postRotateX != 0) {
                Matrix.rotateM(matrix, 0, postRotateX, 1, 0, 0);
            }
            final float postRotateZ = getPostRotateZ();
            if (postRotateZ != 0) {
                Matrix.rotateM(matrix, 0, postRotateZ, 0, 0, 1);
            }
            final float scale = getScale();
            // A scale of exactly 0 skips this step, so the matrix keeps the geometry at its
            // unscaled size.
            if (scale != 0) {
                Matrix.scaleM(matrix, 0, scale, scale, scale);
            }
            // Moves the pivot point to the origin before scaling, which is why the unscaled size
            // is used: width 4, height 2 and pivot 0.5, 0.5 shift vertices by -2, -1, so scale and
            // post rotations act around the center.
            Matrix.translateM(matrix, 0, -(getWidth() * getPivotX()), -(getHeight() * getPivotY()), 0);
        }
        return matrix;
    }

    public static float toDegree(double radians) {
        // Example: Math.PI gives 180.0f.
        return (float) (radians * 180f / Math.PI);
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }
}
