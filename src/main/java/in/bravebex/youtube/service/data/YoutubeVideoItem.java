/*
 * Builds one stream entry from URL-encoded string fields, decoding each through
 * RemoteResourceHelpers before storing it on the VideoItem base. The constructor parses fps and
 * itag into ints, then fills width and height either from a "WxH" size string or, when the size is
 * empty, from a fixed itag-to-size table. Signature and cipher strings arrive later through
 * setters. The playable, downloadable and shareable checks read those fields and the stored URLs.
 * writeToParcel appends this class's fields after whatever the base class writes.
 */
package in.bravebex.youtube.service.data;

import android.os.Parcel;
import android.text.TextUtils;

import java.util.Locale;

public class YoutubeVideoItem extends VideoItem {
    /**
     * Frames per second parsed in the constructor; 0 when the decoded text is not a valid integer.
     */
    private int fps;
    /**
     * Parsed like fps, so a non-numeric value becomes 0, which the size table then treats as its
     * own case.
     */
    private int itag;
    private String cipher;
    /**
     * Preferred over sig by getEffectiveSignature whenever it is non-empty.
     */
    private String signature;
    private String sig;

    /**
     * Every argument is URL-decoded before use. Width and height start at -1 and keep that value
     * unless the size string or the itag table supplies real numbers.
     */
    public YoutubeVideoItem(String videoId, String size, String quality, String fps, String itag, String streamUrl) {
        // The decoded video id goes to the base constructor, so the base sees the plain value
        // rather than the encoded one.
        super(RemoteResourceHelpers.decodeUrl(videoId));
        setUrl(RemoteResourceHelpers.decodeUrl(streamUrl));
        setQuality(RemoteResourceHelpers.decodeUrl(quality));

        try {
            // On a NumberFormatException the fps quietly becomes 0 instead of failing
            // construction.
            this.fps = Integer.valueOf(RemoteResourceHelpers.decodeUrl(fps));
        } catch (NumberFormatException ignored) {
            this.fps = 0;
        }

        try {
            this.itag = Integer.valueOf(RemoteResourceHelpers.decodeUrl(itag));
        } catch (NumberFormatException ignored) {
            this.itag = 0;
        }

        // -1 marks "unknown" and reaches setWidth/setHeight whenever no size can be worked out.
        int width = -1;
        int height = -1;

        try {
            if (!TextUtils.isEmpty(size)) {
                // A size such as "640x360" splits into ["640", "360"]. Any other piece count, for
                // example "640" alone or "1x2x3", leaves both values at -1.
                String[] widthHeight = RemoteResourceHelpers.decodeUrl(size).split("x");
                if (widthHeight.length == 2) {
                    // If the width parses but the height does not, as in "640xabc", the outer
                    // catch leaves width at 640 and height at -1, because width was already
                    // assigned.
                    width = Integer.valueOf(widthHeight[0]);
                    height = Integer.valueOf(widthHeight[1]);
                }

            } else {
                // no size given: derive it from the itag
                switch (this.itag) {
                // Reached both for a literal itag of "0" and for any itag that failed to parse, so
                // such entries get 320x180.
                case 0:
                    height = 180;
                    width = 320;
                    break;
                case 5:
                    height = 180;
                    width = 320;
                    break;
                case 6:
                    height = 270;
                    width = 480;
                    break;
                case 13:
                    height = 144;
                    width = 176;
                    break;
                case 17:
                    height = 144;
                    width = 176;
                    break;
                case 18:
                    height = 360;
                    width = 480;
                    break;
                // Example: an empty size with itag "22" yields width 1280 and height 720.
                case 22:
                    height = 720;
                    width = 1280;
                    break;
                case 34:
                    height = 360;
                    width = 640;
                    break;
                case 35:
                    height = 480;
                    width = 854;
                    break;
                case 36:
                    height = 240;
                    width = 320;
                    break;
                case 37:
                    height = 1080;
                    width = 1920;
                    break;
                case 38:
                    height = 2304;
                    width = 4096;
                    break;
                case 43:
                    height = 360;
                    width = 640;
                    break;
                case 44:
                    height = 480;
                    width = 854;
                    break;
                case 45:
                    height = 720;
                    width = 1280;
                    break;
                case 46:
                    height = 1080;
                    width = 1920;
                    break;
                case 59:
                    height = 480;
                    width = 854;
                    break;
                case 78:
                    height = 406;
                    width = 720;
                    break;
                case 82:
                    height = 360;
                    width = 640;
                    break;
                case 83:
                    height = 240;
                    width = 854;
                    break;
                case 84:
                    height = 720;
                    width = 1280;
                    break;
                case 85:
                    height = 520;
                    width = 1920;
                    break;
                case 92:
                    height = 240;
                    width = 320;
                    break;
                case 93:
                    height = 360;
                    width = 640;
                    break;
                case 94:
                    height = 480;
                    width = 854;
                    break;
                case 95:
                    height = 720;
                    width = 1280;
                    break;
                case 96:
                    height = 1080;
                    width = 1920;
                    break;
                case 100:
                    height = 360;
                    width = 640;
                    break;
                case 101:
                    height = 480;
                    width = 854;
                    break;
                case 102:
                    height = 720;
                    width = 1280;
                    break;
                case 120:
                    height = 720;
                    width = 1280;
                    break;
                case 132:
                    height = 240;
                    width = 320;
                    break;
                case 133:
                    height = 240;
                    width = 426;
                    break;
                case 134:
                    height = 360;
                    width = 640;
                    break;
                case 135:
                    height = 480;
                    width = 854;
                    break;
                case 136:
                    height = 720;
                    width = 1280;
                    break;
                case 137:
                    height = 1080;
                    width = 1920;
                    break;
                case 138:
                    height = 2160;
                    width = 3840;
                    break;
                case 151:
                    height = 32;
                    width = 72;
                    break;
                case 160:
                    height = 144;
                    width = 256;
                    break;
                case 167:
                    height = 360;
                    width = 640;
                    break;
                case 168:
                    height = 480;
                    width = 854;
                    break;
                case 169:
                    height = 720;
                    width = 1280;
                    break;
                case 170:
                    height = 1080;
                    width = 1920;
                    break;
                case 218:
                    height = 480;
                    width = 854;
                    break;
                case 219:
                    height = 480;
                    width = 854;
                    break;
                case 242:
                    height = 240;
                    width = 426;
                    break;
                case 243:
                    height = 360;
                    width = 640;
                    break;
                case 244:
                    height = 480;
                    width = 854;
                    break;
                case 245:
                    height = 480;
                    width = 854;
                    break;
                case 246:
                    height = 480;
                    width = 854;
                    break;
                case 247:
                    height = 720;
                    width = 1280;
                    break;
                case 248:
                    height = 1080;
                    width = 1920;
                    break;
                case 264:
                    height = 1440;
                    width = 2560;
                    break;
                case 266:
                    height = 2160;
                    width = 3840;
                    break;
                case 271:
                    height = 1440;
                    width = 2560;
                    break;
                case 272:
                    height = 2160;
                    width = 3840;
                    break;
                case 278:
                    height = 144;
                    width = 256;
                    break;
                case 298:
                    height = 720;
                    width = 1280;
                    break;
                case 299:
                    height = 1080;
                    width = 1920;
                    break;
                case 302:
                    height = 720;
                    width = 1280;
                    break;
                case 303:
                    height = 1080;
                    width = 1920;
                    break;
                case 308:
                    height = 1440;
                    width = 2560;
                    break;
                case 313:
                    height = 2160;
                    width = 3840;
                    break;
                case 315:
                    height = 2160;
                    width = 3840;
                    break;
                // Any itag not in the table leaves both dimensions at -1.
                default:
                    break;
                }
            }
        } catch (Exception ignored) {
        }

        // Reached on every path, including after a swallowed exception, so the base item always
        // receives a value (possibly -1) for both dimensions.
        setWidth(width);
        setHeight(height);
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the %d digits in ASCII regardless of the device locale.
        return String.format(Locale.ENGLISH, "itag: %d width: %d height: %d fps: %d quality: %s", this.itag, getWidth(), getHeight(), this.fps, getQuality());
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    /**
     * Returns signature when it is non-empty, otherwise sig. The result can still be null or empty
     * if neither setter supplied a value.
     */
    public String getEffectiveSignature() {
        return TextUtils.isEmpty(signature) ? sig : signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getCipher() {
        return cipher;
    }

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    @Override
    public boolean isPlayable() {
        // Holds exactly when getEffectiveSignature would return a non-empty string.
        return !TextUtils.isEmpty(sig) || !TextUtils.isEmpty(signature);
    }

    @Override
    public boolean isDownloadable() {
        // Depends only on cipher. The signature fields and URLs play no part here.
        return !TextUtils.isEmpty(cipher);
    }

    @Override
    public boolean isShareable() {
        // The video URL must be non-empty and carry a "signature" query parameter. An audio URL is
        // optional, but if present it must carry one too. For example, a video URL with signature
        // plus an audio URL without one gives false.
        return !TextUtils.isEmpty(getUrl())
            && RemoteResourceHelpers.parseQueryParams(getUrl()).containsKey("signature")
            && (TextUtils.isEmpty(getAudioUrl()) || RemoteResourceHelpers.parseQueryParams(getAudioUrl()).containsKey("signature"));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields come first, then fps, itag, cipher, sig and signature. Any code that
        // rebuilds this object from the parcel must read them back in this same order.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.fps);
        dest.writeInt(this.itag);
        dest.writeString(cipher);
        dest.writeString(sig);
        dest.writeString(signature);
    }
}
