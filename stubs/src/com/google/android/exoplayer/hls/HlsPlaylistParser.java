// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.hls.HlsPlaylistParser.
// Reads an m3u8 playlist: a master playlist's variant and audio rendition URIs, or a media
// playlist's total segment duration.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + connectionUrl);
        }
        List<String> variants = new ArrayList<>();
        List<String> audios = new ArrayList<>();
        boolean variantNext = false;
        boolean ended = false;
        double seconds = 0;
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variantNext = true;
                } else if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO") && line.contains("URI=\"")) {
                    int start = line.indexOf("URI=\"") + 5;
                    audios.add(line.substring(start, line.indexOf('"', start)));
                } else if (line.startsWith("#EXTINF:")) {
                    String value = line.substring(8);
                    int comma = value.indexOf(',');
                    seconds += Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    ended = true;
                } else if (variantNext && !line.isEmpty() && !line.startsWith("#")) {
                    variants.add(line);
                    variantNext = false;
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Malformed HLS playlist: " + connectionUrl, e);
        }
        // Here a playlist is a master one only when some #EXT-X-STREAM-INF line was followed by a
        // URI line, and it keeps only URIs and the summed #EXTINF time, not the formats and
        // segments that ExoPlayer's parser returns.
        if (!variants.isEmpty()) {
            return new HlsMasterPlaylist(connectionUrl, variants, audios);
        }
        return new HlsPlaylist(connectionUrl, ended ? (long) (seconds * 1000000) : TrackRenderer.UNKNOWN_TIME_US);
    }
}
