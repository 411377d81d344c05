// Stand-in for the Google VR SDK's com.google.vr.sdk.base.Viewport (not on Maven Central): the project only
// receives it in StereoRenderer.onFinishFrame and reads nothing from it.
package com.google.vr.sdk.base;

public class Viewport {
}
