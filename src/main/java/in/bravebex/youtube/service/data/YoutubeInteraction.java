package in.bravebex.youtube.service.data;

import android.net.Uri;

import in.bravebex.social.data.SocialResources;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists from the YouTube Data API: a channel's playlists, a playlist's videos, a search. Each item
 * gets the spec "youtube:<id>" of its video or playlist.
 */
public class YoutubeInteraction {
    private static final String API_URL = "https://www.googleapis.com/youtube/v3";
    /**
     * The most items the API gives in one page.
     */
    private static final int PAGE_SIZE = 50;

    public static List<RemoteVideoItemDescription> listChannelPlaylists(String channelId, int maxResults) throws JSONException {
        return list(request("playlists").appendQueryParameter("channelId", channelId), maxResults);
    }

    public static List<RemoteVideoItemDescription> listPlaylistVideos(String playlistId, long maxResults) throws JSONException {
        return list(request("playlistItems").appendQueryParameter("playlistId", playlistId), (int) maxResults);
    }

    /**
     * type 0 asks for 2D videos, 1 for 3D ones; other types (360, none) search every dimension,
     * as the API has no filter for 360 videos.
     */
    public static List<RemoteVideoItemDescription> searchVideos(String query, int maxResults, int type) throws JSONException {
        Uri.Builder request = request("search").appendQueryParameter("type", "video").appendQueryParameter("q", query);
        if (type == 0 || type == 1) {
            request.appendQueryParameter("videoDimension", type == 1 ? "3d" : "2d");
        }
        return list(request, maxResults);
    }

    private static Uri.Builder request(String list) {
        return Uri.parse(API_URL).buildUpon().appendPath(list).appendQueryParameter("part", "snippet");
    }

    /**
     * Follows the pages until maxResults items or the last page; null when a page cannot be
     * downloaded.
     */
    private static List<RemoteVideoItemDescription> list(Uri.Builder request, int maxResults) throws JSONException {
        List<RemoteVideoItemDescription> items = new ArrayList<>();
        String pageToken = null;
        do {
            Uri.Builder page = request.build().buildUpon()
                    .appendQueryParameter("maxResults", String.valueOf(Math.min(PAGE_SIZE, maxResults - items.size())));
            if (pageToken != null) {
                page.appendQueryParameter("pageToken", pageToken);
            }
            String json = YoutubeUrlHandler.download(page.build().toString());
            if (json == null) {
                return null;
            }
            JSONObject answer = new JSONObject(json);
            JSONArray results = answer.getJSONArray("items");
            for (int i = 0; i < results.length(); i++) {
                items.add(parseItem(results.getJSONObject(i)));
            }
            pageToken = answer.optString("nextPageToken", null);
        } while (pageToken != null && items.size() < maxResults);
        return items;
    }

    /**
     * The id is the video's for search results ({"id": {"videoId"}}) and playlist items
     * (snippet.resourceId.videoId), the playlist's for playlists ({"id": "PL..."}).
     */
    private static RemoteVideoItemDescription parseItem(JSONObject item) throws JSONException {
        JSONObject snippet = item.getJSONObject("snippet");
        JSONObject video = snippet.has("resourceId") ? snippet.getJSONObject("resourceId") : item.optJSONObject("id");
        RemoteVideoItemDescription description = new RemoteVideoItemDescription();
        description.parseSpec(SocialResources.buildVideoKey(0, video != null ? video.getString("videoId") : item.getString("id")));
        description.setTitle(snippet.optString("title"));
        JSONObject thumbnails = snippet.optJSONObject("thumbnails");
        JSONObject thumbnail = thumbnails == null ? null : thumbnails.optJSONObject("high");
        description.setThumbnailUrl(thumbnail == null ? null : thumbnail.optString("url"));
        return description;
    }
}
