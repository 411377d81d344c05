package in.bravebex.common.components;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

/**
 * A data class which represents 3D ray with origin and second point.
 */
public class Ray {

    /**
     * Both vectors are created once and changed in place. The getters return these same objects,
     * so a caller who edits them edits the ray. The second point is stored as given, not normalized.
     */
    private final Vector3d origin = new Vector3d();
    private final Vector3d secondPoint = new Vector3d();

    public Ray() {
    }

    public Ray(double originX, double originY, double originZ, double secondX, double secondY, double secondZ) {
        origin.set(originX, originY, originZ);
        secondPoint.set(secondX, secondY, secondZ);
    }

    public void setPoints(double originX, double originY, double originZ, double secondX, double secondY, double secondZ) {
        origin.set(originX, originY, originZ);
        secondPoint.set(secondX, secondY, secondZ);
    }

    public Vector3d getOrigin() {
        return origin;
    }

    public Vector3d getSecondPoint() {
        return secondPoint;
    }
}
