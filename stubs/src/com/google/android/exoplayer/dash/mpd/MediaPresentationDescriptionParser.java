// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser.
// Reads a DASH manifest (MPD): the root element and its mediaPresentationDuration (an xs:duration
// such as "PT1H2M3.5S").
package com.google.android.exoplayer.dash.mpd;

import android.util.Xml;

import com.google.android.exoplayer.upstream.UriLoadable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPresentationDescriptionParser implements UriLoadable.Parser<MediaPresentationDescription> {

    private static final Pattern DURATION =
            Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");

    @Override
    public MediaPresentationDescription parse(String connectionUrl, InputStream inputStream) throws IOException {
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(inputStream, null);
            if (xml.nextTag() != XmlPullParser.START_TAG || !"MPD".equals(xml.getName())) {
                throw new IOException("Not a DASH manifest: " + connectionUrl);
            }
            // Only the MPD root element and its mediaPresentationDuration are read, unlike
            // ExoPlayer's parser, which also reads the manifest's periods, adaptation sets and
            // representations.
            String duration = xml.getAttributeValue(null, "mediaPresentationDuration");
            return new MediaPresentationDescription(duration == null ? -1 : parseDurationMs(duration));
        } catch (XmlPullParserException | RuntimeException e) {
            throw new IOException("Malformed DASH manifest: " + connectionUrl, e);
        }
    }

    private static long parseDurationMs(String value) throws IOException {
        Matcher m = DURATION.matcher(value.trim());
        if (!m.matches()) {
            throw new IOException("Bad duration: " + value);
        }
        double seconds = (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 86400)
                + (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 3600)
                + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * 60)
                + (m.group(4) == null ? 0 : Double.parseDouble(m.group(4)));
        return (long) (seconds * 1000);
    }
}
