// Stand-in for the Google VR SDK's com.google.vr.sdk.controller.Orientation (not on Maven Central): the
// controller's orientation quaternion.
package com.google.vr.sdk.controller;

public class Orientation {
    public float x;
    public float y;
    public float z;
    public float w = 1;
}
