// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.upstream.DefaultUriDataSource.
// Only its constructors are called; it opens nothing.
package com.google.android.exoplayer.upstream;

import android.content.Context;

public final class DefaultUriDataSource implements DataSource {

    public DefaultUriDataSource(Context context, String userAgent) {
    }

    public DefaultUriDataSource(Context context, BandwidthMeter bandwidthMeter, String userAgent,
            boolean allowCrossProtocolRedirects) {
    }
}
