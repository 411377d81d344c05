package in.bravebex.common.framework;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.components.Ray;

/** Geometry helpers for ray intersection tests. */
public final class GeometryHelpers {

    /** Disallow construction. */
    private GeometryHelpers() { }

    /**
     * Shared static scratch vectors, so calls must not overlap across threads.
     */
    static Vector3d edge1 = new Vector3d();
    static Vector3d edge2 = new Vector3d();
    static Vector3d normal = new Vector3d();
    static Vector3d originToVertex = new Vector3d();
    static Vector3d hitOffset = new Vector3d();
    static Vector3d hitPoint = new Vector3d();
    static Vector3d rayDirection = new Vector3d();

    /**
     * Computes an intersection between the ray and plane defined by the three points <code>a
     * </code>, <code>b</code>, and <code>c</code>.
     *
     * <p>On a hit, <code>result</code> holds the projections of the intersection point onto the
     * edges <code>b - a</code> and <code>c - a</code>, each divided by the squared edge length,
     * and a z of 0. Otherwise <code>result</code> is (0, 0, -1).
     */
    public static void intersectRayTriangle(
            Vector3d result,
            Ray ray,
            Vector3d a,
            Vector3d b,
            Vector3d c) {
        result.set(0, 0, -1); // Default return value for no intersection.

        // Compared with the unnormalized normal dotted with a unit direction, so the cutoff scales
        // with triangle area.
        final float EPSILON = 1e-25f;
        // Compute triangle edges
        Vector3d.sub(b, a, GeometryHelpers.edge1);
        Vector3d.sub(c, a, GeometryHelpers.edge2);
        Vector3d.cross(GeometryHelpers.edge1, GeometryHelpers.edge2, GeometryHelpers.normal);

        // If ray is parallel to the triangle plane, there is no collision.
        // This also means that we are not culling, the ray may hit both the
        // back and the front of the triangle.
        Vector3d start = ray.getSecondPoint();
        // The ray's second point minus its origin, normalized, so t is a distance in scene units.
        Vector3d.sub(ray.getSecondPoint(), ray.getOrigin(), GeometryHelpers.rayDirection);
        GeometryHelpers.rayDirection.normalize();
        double denom = Vector3d.dot(
            GeometryHelpers.normal,
            GeometryHelpers.rayDirection
        );
        if (Math.abs(denom) < EPSILON) {
            return;
        }

        // Calculate the distance from start to intersection point.
        Vector3d.sub(start, a, GeometryHelpers.originToVertex);
        final double t = -Vector3d.dot(GeometryHelpers.normal, GeometryHelpers.originToVertex) / denom;
        GeometryHelpers.rayDirection.scale(t);

        // Calculate the 3D intersection point.
        GeometryHelpers.hitPoint.set(start.x + GeometryHelpers.rayDirection.x, start.y + GeometryHelpers.rayDirection.y,
            start.z + GeometryHelpers.rayDirection.z);

        // Project the 3D intersection point onto the triangle edges.
        Vector3d.sub(GeometryHelpers.hitPoint, a, GeometryHelpers.hitOffset);
        final double u = Vector3d.dot(GeometryHelpers.hitOffset, GeometryHelpers.edge1);
        final double v = Vector3d.dot(GeometryHelpers.hitOffset, GeometryHelpers.edge2);
        final double UU = Vector3d.dot(GeometryHelpers.edge1, GeometryHelpers.edge1);
        final double VV = Vector3d.dot(GeometryHelpers.edge2, GeometryHelpers.edge2);

        // Store the normalized coordinates when the hit lies within the edge ranges.
        if (t < 0.0f && UU > 0.0f && VV > 0.0f && u >= 0.0f && u <= UU && v >= 0.0f && v <= VV) {
            result.set(u / UU, v / VV, 0f);
        }
    }
}
