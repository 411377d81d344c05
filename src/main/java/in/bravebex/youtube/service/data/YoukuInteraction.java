package in.bravebex.youtube.service.data;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import in.bravebex.social.data.SocialResources;
import in.bravebex.youtube.utils.RC4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Youku: lists from the Open API v2 (a user's playlists, a playlist's videos, a keyword search),
 * each item with the spec "youku:<id>" and the extras "icon" and "title"; and a video's HLS
 * streams from its play information, one per quality.
 */
public class YoukuInteraction {
    private static final String API_URL = "https://openapi.youku.com/v2";
    /**
     * The most items the API gives in one page.
     */
    private static final int PAGE_SIZE = 100;

    public static List<RemoteVideoItemDescription> listUserPlaylists(String userId, int maxResults) throws JSONException {
        return list(Uri.parse(API_URL + "/playlists/by_user.json").buildUpon().appendQueryParameter("user_id", userId), "playlists", maxResults);
    }

    public static List<RemoteVideoItemDescription> listPlaylistVideos(String playlistId, int maxResults) throws JSONException {
        return list(Uri.parse(API_URL + "/playlists/videos.json").buildUpon().appendQueryParameter("playlist_id", playlistId), "videos", maxResults);
    }

    public static List<RemoteVideoItemDescription> searchVideos(String keyword, int maxResults) throws JSONException {
        return list(Uri.parse(API_URL + "/searches/video/by_keyword.json").buildUpon().appendQueryParameter("keyword", keyword), "videos", maxResults);
    }

    /**
     * Follows the pages until maxResults items or the total; null when a page cannot be downloaded.
     */
    private static List<RemoteVideoItemDescription> list(Uri.Builder request, String key, int maxResults) throws JSONException {
        List<RemoteVideoItemDescription> items = new ArrayList<>();
        int total;
        int page = 1;
        do {
            String json = YoutubeUrlHandler.download(request.build().buildUpon()
                    .appendQueryParameter("page", String.valueOf(page++))
                    .appendQueryParameter("count", String.valueOf(Math.min(PAGE_SIZE, maxResults - items.size()))).build().toString());
            if (json == null) {
                return null;
            }
            JSONObject answer = new JSONObject(json);
            JSONArray results = answer.getJSONArray(key);
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                RemoteVideoItemDescription item = new RemoteVideoItemDescription();
                item.parseSpec(SocialResources.buildVideoKey(1, result.getString("id")));
                item.setTitle(result.optString(result.has("name") ? "name" : "title"));
                item.setThumbnailUrl(result.optString("thumbnail", null));
                Bundle extras = new Bundle();
                extras.putString("icon", item.getThumbnailUrl());
                extras.putString("title", item.getTitle());
                item.setExtras(extras);
                items.add(item);
            }
            total = answer.getInt("total");
            if (results.length() == 0) {
                break;
            }
        } while (items.size() < Math.min(total, maxResults));
        return items;
    }

    /**
     * The play information gives the video's id, a cipher of the session id and token, and its
     * streams; each stream's HLS playlist is asked for with those and the ep formed from them.
     */
    public static ArrayList<VideoItem> fetchVideoItems(String videoId) throws Exception {
        String json = YoutubeUrlHandler.download("http://play.youku.com/play/get.json?ct=12&vid=" + Uri.encode(videoId));
        if (json == null) {
            return null;
        }
        JSONObject data = new JSONObject(json).getJSONObject("data");
        JSONObject security = data.getJSONObject("security");
        String vid = data.getString("id");
        byte[] session = Base64.decode(security.getString("encrypt_string"), Base64.DEFAULT);
        new RC4("becaf9be").crypt(session);
        String[] sidToken = new String(session, "UTF-8").split("_");
        byte[] ep = (sidToken[0] + "_" + vid + "_" + sidToken[1]).getBytes("UTF-8");
        new RC4("bf7e5f01").crypt(ep);
        Uri playlist = Uri.parse("http://pl.youku.com/playlist/m3u8").buildUpon()
                .appendQueryParameter("ctype", "12")
                .appendQueryParameter("ep", Base64.encodeToString(ep, Base64.NO_WRAP))
                .appendQueryParameter("ev", "1")
                .appendQueryParameter("keyframe", "1")
                .appendQueryParameter("oip", security.getString("ip"))
                .appendQueryParameter("sid", sidToken[0])
                .appendQueryParameter("token", sidToken[1])
                .appendQueryParameter("vid", vid).build();
        ArrayList<VideoItem> items = new ArrayList<>();
        JSONArray streams = data.getJSONArray("stream");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            VideoItem item = new VideoItem(videoId);
            item.setUrl(playlist.buildUpon().appendQueryParameter("type", stream.getString("stream_type")).build().toString());
            item.setWidth(stream.getInt("width"));
            item.setHeight(stream.getInt("height"));
            item.setQuality(item.getHeight() + "p");
            items.add(item);
        }
        Collections.sort(items);
        return items;
    }
}
