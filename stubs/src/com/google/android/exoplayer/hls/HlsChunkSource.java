// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.hls.HlsChunkSource.
// Loads no media chunks. It knows the duration of its playlist; for a master playlist it loads the
// first variant's media playlist to learn it.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HlsChunkSource {

    private final HlsPlaylist playlist;

    public HlsChunkSource(boolean isMaster, DataSource dataSource, HlsPlaylist playlist,
            DefaultHlsTrackSelector trackSelector, BandwidthMeter bandwidthMeter,
            PtsTimestampAdjusterProvider timestampAdjusterProvider, int adaptiveMode) {
        this.playlist = playlist;
    }

    /** Blocks while a variant playlist loads. */
    long getDurationUs() throws IOException {
        if (!(playlist instanceof HlsMasterPlaylist)) {
            return playlist.durationUs;
        }
        URL variantUrl = new URL(new URL(playlist.baseUri), ((HlsMasterPlaylist) playlist).variants.get(0));
        try (InputStream in = variantUrl.openStream()) {
            return new HlsPlaylistParser().parse(variantUrl.toString(), in).durationUs;
        }
    }
}
