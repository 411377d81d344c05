// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.drm.StreamingDrmSessionManager.
// The DRM session manager the renderers are given. Its factory fails where the platform has no
// Widevine; the renderers of this stand-in open no codec, so it never opens a session.
package com.google.android.exoplayer.drm;

import android.media.MediaDrm;
import android.os.Looper;

import java.util.UUID;

public final class StreamingDrmSessionManager {

    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    private StreamingDrmSessionManager() {
    }

    public static StreamingDrmSessionManager newWidevineInstance(Looper playbackLooper, MediaDrmCallback callback)
            throws UnsupportedDrmException {
        if (!MediaDrm.isCryptoSchemeSupported(WIDEVINE_UUID)) {
            throw new UnsupportedDrmException("Widevine is not supported on this device");
        }
        return new StreamingDrmSessionManager();
    }
}
