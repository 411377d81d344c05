package in.bravebex.youtube.service.data;

import in.bravebex.common.framework.Utilities;
import in.bravebex.social.data.SocialResources;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteResourceHelpers {
    /**
     * Request ids of the remote video requests; answers carry the id back.
     */
    public static final AtomicInteger sequence = new AtomicInteger();

    /**
     * Null or empty gives "".
     */
    public static String decodeUrl(String url) {
        return SocialResources.decodeUrl(url);
    }

    /**
     * Query of a URL or a form body; the values stay encoded.
     */
    public static Map<String, String> parseQueryParams(String query) {
        return Utilities.parseQueryString(query);
    }
}
