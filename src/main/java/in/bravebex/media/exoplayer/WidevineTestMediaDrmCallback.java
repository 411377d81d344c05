/*
 * Performs the two HTTP exchanges the Widevine DRM session needs, both through the one post
 * helper. Provisioning puts the request data into the URL and sends no body, while key requests
 * send the request data as the body. Each call blocks until the whole response is read and returns
 * it as raw bytes for the DRM framework.
 */
package in.bravebex.media.exoplayer;

import android.media.MediaDrm;
import android.text.TextUtils;

import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Widevine requests for the DASH player: provisioning goes to the device's provisioning server,
 * key requests to licenseUrl (the request's own URL when it is empty), with token as a bearer
 * token when it is set.
 */
public class WidevineTestMediaDrmCallback implements MediaDrmCallback {

    private final String licenseUrl;
    private final String token;

    public WidevineTestMediaDrmCallback(String licenseUrl, String token) {
        this.licenseUrl = licenseUrl;
        this.token = token;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException {
        // The data is decoded as UTF-8 text and appended to the default URL as the signedRequest
        // parameter; no body and no token are sent.
        return post(request.getDefaultUrl() + "&signedRequest=" + new String(request.getData(), StandardCharsets.UTF_8),
                null, null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
        // A null or empty licenseUrl falls back to the URL the key request carries.
        return post(TextUtils.isEmpty(licenseUrl) ? request.getDefaultUrl() : licenseUrl, request.getData(), token);
    }

    private static byte[] post(String url, byte[] body, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Output is enabled only when there is a body, so provisioning posts without writing
            // one.
            connection.setDoOutput(body != null);
            if (body != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // getInputStream throws IOException for an error status, so a failed request reaches
            // the caller as an exception rather than as an error body.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads in 4 KiB chunks until end of stream, and the buffer grows as needed, so
                // the response length need not be known in advance.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    response.write(buffer, 0, n);
                }
                return response.toByteArray();
            }
        } finally {
            // Runs even when a write or read throws, so the connection is released on each path
            // after it opens.
            connection.disconnect();
        }
    }
}
