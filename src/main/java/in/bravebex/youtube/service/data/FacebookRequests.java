package in.bravebex.youtube.service.data;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook videos through the Graph API.
 */
public class FacebookRequests {
    private static final String GRAPH_URL = "https://graph.facebook.com/v2.8";

    /**
     * The Graph API offers no search of videos.
     */
    public static List<RemoteVideoItemDescription> searchVideos(String keywords) {
        throw new UnsupportedOperationException("no video search in the Graph API");
    }

    /**
     * The video's one playable source, read with the viewer's Facebook token; null when the Graph
     * API refuses it (no token, not visible to the viewer). The video id alone names the video, so
     * owner (the uploader's Facebook id) is not needed for the request.
     */
    public static List<VideoItem> fetchVideoItems(String uid, String owner, String facebookToken) throws JSONException {
        Uri.Builder url = Uri.parse(GRAPH_URL).buildUpon().appendPath(uid).appendQueryParameter("fields", "source");
        if (facebookToken != null) {
            url.appendQueryParameter("access_token", facebookToken);
        }
        String json = YoutubeUrlHandler.download(url.build().toString());
        if (json == null) {
            return null;
        }
        VideoItem item = new VideoItem(uid);
        item.setUrl(new JSONObject(json).getString("source"));
        List<VideoItem> items = new ArrayList<>(1);
        items.add(item);
        return items;
    }
}
