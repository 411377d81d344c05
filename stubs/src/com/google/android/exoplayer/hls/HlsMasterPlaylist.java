// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.hls.HlsMasterPlaylist.
// A master playlist: the URIs of its variant streams and of its separate audio renditions.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.TrackRenderer;

import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {

    public final List<String> variants;
    public final List<String> audios;

    HlsMasterPlaylist(String baseUri, List<String> variants, List<String> audios) {
        super(baseUri, TrackRenderer.UNKNOWN_TIME_US);
        this.variants = variants;
        this.audios = audios;
    }
}
