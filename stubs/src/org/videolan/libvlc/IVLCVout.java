// Stand-in for LibVLC for Android, 2.x API (not served by Maven Central): org.videolan.libvlc.IVLCVout.
// The video output of a MediaPlayer.
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;

public interface IVLCVout {

    void setVideoSurface(SurfaceTexture surfaceTexture);

    /** Attaches the surface set before; video would be drawn on it from then on. */
    void attachViews();
}
