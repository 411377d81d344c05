// Stand-in for the Google VR SDK's com.google.vr.sdk.base.sensors.internal.Vector3d (not on Maven Central):
// a plain double 3-vector with the members the project calls.
package com.google.vr.sdk.base.sensors.internal;

public class Vector3d {
    public double x;
    public double y;
    public double z;

    public Vector3d() {
    }

    public Vector3d(double x, double y, double z) {
        set(x, y, z);
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void scale(double s) {
        x *= s;
        y *= s;
        z *= s;
    }

    public void normalize() {
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length != 0) {
            scale(1 / length);
        }
    }

    public static double dot(Vector3d a, Vector3d b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    /** result = a - b */
    public static void sub(Vector3d a, Vector3d b, Vector3d result) {
        result.set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static void cross(Vector3d a, Vector3d b, Vector3d result) {
        result.set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
}
