/*
 * Turns a numeric source type and an id into a "prefix:id" key, and maps a key back to its type by
 * the same three prefixes, so getSourceType(buildVideoKey(1, "x")) returns 1. A key built from an
 * unlisted type maps to -1.
 */
package in.bravebex.social.data;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class SocialResources {
    public static String buildVideoKey(int type, String uid) {
        String key;

        // The whole key is URL-decoded after formatting, so "%20" or "+" in uid becomes a space; a
        // null uid yields the text "null".
        switch (type) {
            case 0:
                key = decodeUrl(String.format(Locale.ENGLISH, "youtube:%s", uid));
                break;
            case 1:
                key = decodeUrl(String.format(Locale.ENGLISH, "youku:%s", uid));
                break;
            case 2:
                key = decodeUrl(String.format(Locale.ENGLISH, "facebook:%s", uid));
                break;
            default:
                key = decodeUrl(String.format(Locale.ENGLISH, "unknown:%s", uid));
                break;
        }

        return key;
    }

    /**
     * Null or empty input returns ""; if decoding throws UnsupportedEncodingException, null is
     * returned.
     */
    public static String decodeUrl(final String url) {
        String result = null;

        try {
            result = !TextUtils.isEmpty(url) ? URLDecoder.decode(url, "UTF-8") : "";
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static int getSourceType(final String uid) {
        int sourceType = -1;

        if (!TextUtils.isEmpty(uid)) {
            if (uid.startsWith("youtube")) {
                sourceType = 0;
            } else if (uid.startsWith("youku")) {
                sourceType = 1;
            } else if (uid.startsWith("facebook")) {
                sourceType = 2;
            }
        }

        return sourceType;
    }
}
