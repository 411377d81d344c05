// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.drm.MediaDrmCallback.
// Carries a DRM session's provisioning and key requests to the servers. The session manager of
// this stand-in opens no session (no media is decoded), so it asks nothing of it.
package com.google.android.exoplayer.drm;

import android.media.MediaDrm;

import java.util.UUID;

public interface MediaDrmCallback {

    byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws Exception;

    byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws Exception;
}
