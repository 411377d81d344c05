package in.bravebex.youtube.service.data;

public class RemoteVideoConstants {
    /**
     * Display mode from a video's meta tags (case-insensitive): 0 = 2D, 1 = 360, 2 = 3D side by
     * side, 3 = 3D over/under, 4 = 360 over/under. "360" goes before the 3D tags; "3d" without an
     * orientation tag stays 2D.
     */
    public static int detectStereoMode(String[] metaTags) {
        if (hasTag(metaTags, "360")) {
            return hasTag(metaTags, "vertical3d") ? 4 : 1;
        }
        if (hasTag(metaTags, "3d")) {
            if (hasTag(metaTags, "vertical3d")) {
                return 3;
            }
            if (hasTag(metaTags, "horizontal3d")) {
                return 2;
            }
        }
        return 0;
    }

    private static boolean hasTag(String[] tags, String tag) {
        for (String t : tags) {
            if (tag.equalsIgnoreCase(t)) {
                return true;
            }
        }
        return false;
    }
}
