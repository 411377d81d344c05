package in.bravebex.common.components;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

/**
 * A data class which represents 3D ray with origin and direction vector.
 */
public class Ray {

    /**
     * Both vectors are created once and changed in place. The getters return these same objects,
     * so a caller who edits them edits the ray. Direction is stored as given, not normalized.
     */
    private final Vector3d origin = new Vector3d();
    private final Vector3d direction = new Vector3d();

    public Ray() {
    }

    public Ray(double originX, double originY, double originZ, double directionX, double directionY, double directionZ) {
        origin.set(originX, originY, originZ);
        direction.set(directionX, directionY, directionZ);
    }

    public void setOriginAndDirection(double originX, double originY, double originZ, double directionX, double directionY, double directionZ) {
        origin.set(originX, originY, originZ);
        direction.set(directionX, directionY, directionZ);
    }

    public Vector3d getOrigin() {
        return origin;
    }

    public Vector3d getDirection() {
        return direction;
    }
}
