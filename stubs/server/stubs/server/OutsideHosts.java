// Stand-in for the outside hosts the app names, for tests and runs only, not the real services:
// YouTube (video info, watch page, player script, signed streams: an MP4 header with the length),
// the YouTube Data API, Youku (Open API v2 lists, play information, HLS playlists for the ep that the
// play information's session gives), Coub, Google Play app pages, the Facebook Graph API (resumable
// video upload, video fields) and plain web pages, all computed from the in-memory state of
// StandInServer.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static stubs.server.StandInServer.Call;
import static stubs.server.StandInServer.Fail;
import static stubs.server.StandInServer.all;
import static stubs.server.StandInServer.collection;
import static stubs.server.StandInServer.escape;
import static stubs.server.StandInServer.find;
import static stubs.server.StandInServer.newId;
import static stubs.server.StandInServer.newToken;
import static stubs.server.StandInServer.search;
import static stubs.server.StandInServer.sortBy;
import static stubs.server.StandInServer.state;
import static stubs.server.StandInServer.str;
import static stubs.server.StandInServer.strings;
import static stubs.server.StandInServer.values;

final class OutsideHosts {
    /** itag, width, height of the video streams every YouTube video offers; 140 is the audio. */
    private static final int[][] FORMATS = {{137, 1920, 1080}, {136, 1280, 720}, {135, 854, 480}};
    private static final String PLAYER = "https://www.youtube.com/yts/jsbin/player-en_US-vflstand/base.js";
    /** stream_type, width, height of the streams every Youku video offers. */
    private static final Object[][] YOUKU_STREAMS = {{"hd2", 1920, 1080}, {"hd", 1280, 720}, {"flvhd", 640, 360}};
    /** Seconds of one HLS segment. */
    private static final int SEGMENT = 4;
    /** Graph upload chunk size. */
    private static final long CHUNK = 256 * 1024;

    static void handle(Call c) throws IOException {
        switch (c.host) {
            case "www.youtube.com":
                youtube(c);
                return;
            case "www.googleapis.com":
                dataApi(c);
                return;
            case "openapi.youku.com":
                youkuApi(c);
                return;
            case "play.youku.com":
                youkuPlay(c);
                return;
            case "pl.youku.com":
                youkuPlaylist(c);
                return;
            case "coub.com":
                coub(c);
                return;
            case "play.google.com":
                play(c);
                return;
            case "graph.facebook.com":
            case "graph-video.facebook.com":
                graph(c);
                return;
            default:
                page(c);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    // ---- YouTube ----------------------------------------------------------------------------

    /** The stream signature the player script recovers from the cipher. */
    private static String signature(String videoId, int itag) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest((videoId + ":" + itag).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Swaps the first and fourth characters, then reverses: the player script undoes both. */
    private static String cipher(String signature) {
        char[] a = signature.toCharArray();
        char first = a[0];
        a[0] = a[3 % a.length];
        a[3 % a.length] = first;
        return new StringBuilder(new String(a)).reverse().toString();
    }

    private static String stream(String videoId, int itag, String type) {
        return "type=" + enc(type) + "&itag=" + itag
                + "&url=" + enc("https://www.youtube.com/videoplayback?id=" + videoId + "&itag=" + itag)
                + "&s=" + cipher(signature(videoId, itag));
    }

    private static void youtube(Call c) throws IOException {
        String videoId = c.q("video_id") != null ? c.q("video_id") : c.q("v") != null ? c.q("v") : c.q("id");
        JsonObject video = find("resources", "_id", "youtube:" + videoId);
        switch (c.seg(0)) {
            case "get_video_info":
                if (video == null) {
                    c.text(200, "application/x-www-form-urlencoded", "status=fail&errorcode=150&reason=" + enc("This video is unavailable."));
                    return;
                }
                List<String> streams = new ArrayList<>();
                for (int[] f : FORMATS) {
                    streams.add(stream(videoId, f[0], "video/mp4; codecs=\"avc1.640028\"")
                            + "&size=" + f[1] + "x" + f[2] + "&quality_label=" + f[2] + "p&fps=30");
                }
                streams.add(stream(videoId, 140, "audio/mp4; codecs=\"mp4a.40.2\""));
                c.text(200, "application/x-www-form-urlencoded", "status=ok&adaptive_fmts=" + enc(String.join(",", streams)));
                return;
            case "watch":
                if (video == null) {
                    throw new Fail(404, "no such video");
                }
                c.text(200, "text/html", "<html><head><script src=\"" + PLAYER + "\"></script></head></html>");
                return;
            case "yts":
                if (!PLAYER.endsWith(String.join("/", c.path))) {
                    throw new Fail(404, "no such script");
                }
                c.text(200, "text/javascript", "var Xy={rv:function(a){a.reverse()},"
                        + "sw:function(a,b){var c=a[0];a[0]=a[b%a.length];a[b%a.length]=c}};\n"
                        + "ab=function(a){a=a.split(\"\");Xy.rv(a,0);Xy.sw(a,3);return a.join(\"\")};\n"
                        + "var player={signature:function(c){return c.sig||ab(c.s)}};\n");
                return;
            case "videoplayback":
                int itag = c.qi("itag", 0);
                if (video == null || !signature(videoId, itag).equals(c.q("signature"))) {
                    throw new Fail(403, "bad signature");
                }
                // an MP4 header (ftyp, moov with mvhd) that gives the video's length in ms
                c.send(200, itag == 140 ? "audio/mp4" : "video/mp4", ByteBuffer.allocate(132).putInt(16).put("ftypisom".getBytes()).putInt(0)
                        .putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putLong(0).putInt(1000)
                        .putInt(video.get("duration").getAsInt()).array());
                return;
            default:
                throw new Fail(404, "no such page");
        }
    }

    /** The YouTube Data API v3: search, a channel's playlists, a playlist's items. */
    private static void dataApi(Call c) throws IOException {
        List<JsonObject> items;
        switch (String.join("/", c.path)) {
            case "youtube/v3/search":
                String dimension = c.q("videoDimension");
                items = all("resources").filter(r -> "youtube".equals(str(r, "source")) && search(r, c.q("q"), "title", "metaTags")
                                && (dimension == null || values(r, "metaTags").contains("3d") == dimension.equals("3d")))
                        .map(r -> {
                            JsonObject id = new JsonObject();
                            id.addProperty("videoId", str(r, "_id").substring("youtube:".length()));
                            return item(id, r, null);
                        }).collect(Collectors.toList());
                break;
            case "youtube/v3/playlists":
                items = all("playlists").filter(p -> c.q("channelId") == null || c.q("channelId").equals(str(p, "channelId")))
                        .map(p -> item(p.get("id"), find("resources", "_id", "youtube:" + values(p, "videos").stream().findFirst().orElse("")), p))
                        .collect(Collectors.toList());
                break;
            case "youtube/v3/playlistItems":
                JsonObject playlist = find("playlists", "id", c.q("playlistId"));
                if (playlist == null) {
                    throw new Fail(404, "playlistNotFound");
                }
                items = values(playlist, "videos").stream().map(v -> {
                    JsonObject item = item(playlist.get("id"), find("resources", "_id", "youtube:" + v), null);
                    JsonObject resourceId = new JsonObject();
                    resourceId.addProperty("videoId", v);
                    item.getAsJsonObject("snippet").add("resourceId", resourceId);
                    return item;
                }).collect(Collectors.toList());
                break;
            default:
                throw new Fail(404, "no such endpoint");
        }
        // Page tokens here are decimal offsets into the result list, and a maxResults below 1 is
        // raised to 1. The real YouTube Data API hands out opaque page-token strings instead.
        int max = Math.max(1, Math.min(50, c.qi("maxResults", 5)));
        int from = Math.min(items.size(), Math.max(0, c.qi("pageToken", 0)));
        // The reply carries only items and, when more items remain, nextPageToken. The real Data
        // API also sends kind, etag and pageInfo, which this stub leaves out.
        JsonObject reply = new JsonObject();
        if (from + max < items.size()) {
            reply.addProperty("nextPageToken", String.valueOf(from + max));
        }
        JsonArray page = new JsonArray();
        items.subList(from, Math.min(items.size(), from + max)).forEach(page::add);
        reply.add("items", page);
        c.json(200, reply);
    }

    /** An API item with a snippet: the title of the playlist if given, else of the video, and the video's thumbnail. */
    private static JsonObject item(com.google.gson.JsonElement id, JsonObject video, JsonObject playlist) {
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", video == null ? null : str(video, "icon"));
        JsonObject thumbnails = new JsonObject();
        thumbnails.add("high", thumbnail);
        JsonObject snippet = new JsonObject();
        snippet.addProperty("title", playlist != null ? str(playlist, "title") : video == null ? null : str(video, "title"));
        snippet.add("thumbnails", thumbnails);
        JsonObject item = new JsonObject();
        item.add("id", id);
        item.add("snippet", snippet);
        return item;
    }

    // ---- Youku ------------------------------------------------------------------------------

    /** The Open API v2 lists: a user's playlists, a playlist's videos, a keyword search. */
    private static void youkuApi(Call c) throws IOException {
        String key = "videos";
        List<JsonObject> items;
        switch (String.join("/", c.path)) {
            case "v2/playlists/by_user.json":
                key = "playlists";
                items = all("ykplaylists").filter(p -> str(p, "user").equals(c.q("user_id"))).map(p -> {
                    JsonObject item = new JsonObject();
                    item.add("id", p.get("id"));
                    item.add("name", p.get("name"));
                    item.add("thumbnail", find("resources", "_id", "youku:" + values(p, "videos").get(0)).get("icon"));
                    return item;
                }).collect(Collectors.toList());
                if (items.isEmpty()) {
                    youkuError(c, "User not exists");
                    return;
                }
                break;
            case "v2/playlists/videos.json":
                JsonObject playlist = find("ykplaylists", "id", c.q("playlist_id"));
                if (playlist == null) {
                    youkuError(c, "Playlist not exists");
                    return;
                }
                items = values(playlist, "videos").stream().map(v -> youkuVideo(find("resources", "_id", "youku:" + v))).collect(Collectors.toList());
                break;
            case "v2/searches/video/by_keyword.json":
                if (c.q("keyword") == null) {
                    youkuError(c, "Keyword required");
                    return;
                }
                items = all("resources").filter(r -> "youku".equals(str(r, "source")) && search(r, c.q("keyword"), "title", "metaTags"))
                        .map(OutsideHosts::youkuVideo).collect(Collectors.toList());
                break;
            default:
                throw new Fail(404, "no such endpoint");
        }
        int count = Math.max(1, Math.min(100, c.qi("count", 20)));
        int page = Math.max(1, c.qi("page", 1));
        JsonArray list = new JsonArray();
        items.subList(Math.min(items.size(), (page - 1) * count), Math.min(items.size(), page * count)).forEach(list::add);
        JsonObject reply = new JsonObject();
        reply.addProperty("total", items.size());
        reply.add(key, list);
        c.json(200, reply);
    }

    private static JsonObject youkuVideo(JsonObject resource) {
        JsonObject video = new JsonObject();
        video.addProperty("id", str(resource, "_id").substring("youku:".length()));
        video.add("title", resource.get("title"));
        video.add("thumbnail", resource.get("icon"));
        return video;
    }

    private static void youkuError(Call c, String description) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("description", description);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        c.json(400, reply);
    }

    private static byte[] rc4(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "ARCFOUR"));
            return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A video's play information: its numeric id, a new session (sid and token, enciphered) and its streams. */
    private static void youkuPlay(Call c) throws IOException {
        if (!String.join("/", c.path).equals("play/get.json")) {
            throw new Fail(404, "no such page");
        }
        JsonObject video = find("resources", "_id", "youku:" + c.q("vid"));
        JsonObject data = new JsonObject();
        if (video == null) {
            JsonObject error = new JsonObject();
            error.addProperty("note", "The video does not exist.");
            data.add("error", error);
        } else {
            JsonObject session = new JsonObject();
            session.addProperty("sid", newId(String.valueOf(System.currentTimeMillis())));
            session.addProperty("token", newToken().substring(0, 4));
            session.add("vid", video.get("vid"));
            collection("yksessions").add(session);
            JsonObject security = new JsonObject();
            security.addProperty("encrypt_string", Base64.getEncoder().encodeToString(rc4("becaf9be", str(session, "sid") + "_" + str(session, "token"))));
            security.addProperty("ip", c.exchange.getRemoteAddress().getAddress().getHostAddress());
            JsonArray streams = new JsonArray();
            for (Object[] s : YOUKU_STREAMS) {
                JsonObject stream = new JsonObject();
                stream.addProperty("stream_type", (String) s[0]);
                stream.addProperty("width", (Integer) s[1]);
                stream.addProperty("height", (Integer) s[2]);
                streams.add(stream);
            }
            data.add("id", video.get("vid"));
            data.add("security", security);
            data.add("stream", streams);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        c.json(200, reply);
    }

    /** A stream's HLS playlist, for the ep of a session's sid, vid and token alone; its segments last the video's length. */
    private static void youkuPlaylist(Call c) throws IOException {
        JsonObject session = find("yksessions", "sid", c.q("sid"));
        if (!String.join("/", c.path).equals("playlist/m3u8") || session == null || !str(session, "token").equals(c.q("token"))
                || !str(session, "vid").equals(c.q("vid")) || List.of(YOUKU_STREAMS).stream().noneMatch(s -> s[0].equals(c.q("type")))
                || !Base64.getEncoder().encodeToString(rc4("bf7e5f01", c.q("sid") + "_" + c.q("vid") + "_" + c.q("token"))).equals(c.q("ep"))) {
            throw new Fail(403, "invalid ep");
        }
        long length = find("resources", "vid", c.q("vid")).get("duration").getAsLong();
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:" + SEGMENT + "\n");
        for (long at = 0; at < length; at += SEGMENT * 1000) {
            m3u8.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n", Math.min(SEGMENT * 1000, length - at) / 1000.0))
                    .append("/ts/").append(c.q("vid")).append('_').append(c.q("type")).append('_').append(at / 1000).append(".ts\n");
        }
        c.text(200, "application/vnd.apple.mpegurl", m3u8.append("#EXT-X-ENDLIST\n").toString());
    }

    // ---- Coub -------------------------------------------------------------------------------

    private static void coub(Call c) throws IOException {
        String path = String.join("/", c.path);
        List<JsonObject> coubs;
        if (path.equals("api/v2/timeline/explore/hot") || path.startsWith("promo/main_page_coubs/")) {
            coubs = all("coubs").sorted(sortBy("-views")).collect(Collectors.toList());
        } else if (path.equals("api/v2/search")) {
            coubs = all("coubs").filter(x -> search(x, c.q("q"), "title")).collect(Collectors.toList());
        } else {
            throw new Fail(404, "no such endpoint");
        }
        int perPage = Math.max(1, c.qi("per_page", 10));
        int page = Math.max(1, c.qi("page", 1));
        JsonArray items = new JsonArray();
        for (JsonObject x : coubs.subList(Math.min(coubs.size(), (page - 1) * perPage), Math.min(coubs.size(), page * perPage))) {
            String id = str(x, "id");
            String media = "https://coub.com/media/" + id + "/";
            JsonObject item = new JsonObject();
            item.add("id", x.get("id"));
            item.add("title", x.get("title"));
            item.add("audio_versions", versions(List.of("mid", "low"), media + "%{version}.mp3"));
            item.add("image_versions", versions(List.of("micro", "tiny", "small", "med", "big"), "https://coub.com/img/" + id + "/%{version}.jpg"));
            JsonObject mobile = new JsonObject();
            mobile.addProperty("gifv", media + "mobile.mp4");
            mobile.addProperty("looped_audio", media + "looped.mp3");
            JsonObject files = new JsonObject();
            files.add("mobile", mobile);
            item.add("file_versions", files);
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("coubs", items);
        c.json(200, reply);
    }

    private static JsonObject versions(List<String> versions, String template) {
        JsonObject o = new JsonObject();
        o.add("versions", strings(versions));
        o.addProperty("template", template);
        return o;
    }

    // ---- Google Play ------------------------------------------------------------------------

    /** An app's page in the markup the market's details extractor reads. */
    private static void play(Call c) throws IOException {
        JsonObject app = find("apps", "_id", c.q("id"));
        if (!String.join("/", c.path).equals("store/apps/details") || app == null) {
            throw new Fail(404, "not found");
        }
        String id = escape(str(app, "_id"));
        String title = escape(str(app, "title"));
        String developer = escape(str(app, "developer"));
        String category = escape(str(app, "category"));
        StringBuilder h = new StringBuilder("<html><head><link rel=\"alternate\" hreflang=\"").append(escape(c.q("hl") == null ? "en" : c.q("hl")))
                .append("\" href=\"/store/apps/details?id=").append(id).append("\"></head><body>")
                .append("<div class=\"details-info\"><div class=\"cover-container\"><img class=\"cover-image\" src=\"/img/apps/")
                .append(id).append("/icon.png?w=300&h=300\"></div><div class=\"info-container\"><div class=\"id-app-title\">")
                .append(title).append("</div><div itemprop=\"author\"><a class=\"document-subtitle primary\" href=\"/store/apps/developer?id=")
                .append(enc(str(app, "developer"))).append("\">").append(developer).append("</a></div>")
                .append("<a class=\"document-subtitle category\" href=\"/store/apps/category/").append(category).append("\">")
                .append(category).append("</a></div></div><div class=\"details-section screenshots\">");
        for (int i = 1; i <= app.get("screenshots").getAsInt(); i++) {
            String shot = "/img/apps/" + id + "/shot" + i;
            h.append("<img class=\"full-screenshot\" data-expand-target=\"shot").append(i).append("\" src=\"").append(shot)
                    .append(".png?w=720&h=1280\" title=\"").append(title).append(" screenshot ").append(i).append("\">")
                    .append("<img class=\"screenshot\" data-expand-to=\"shot").append(i).append("\" src=\"").append(shot)
                    .append("-thumb.png?w=180&h=320\">");
        }
        h.append("</div><div class=\"details-section description\"><div class=\"text-body\">").append(escape(str(app, "description")))
                .append("</div></div><div class=\"details-section whatsnew\">");
        for (String change : values(app, "whatsnew")) {
            h.append("<div class=\"recent-change\">").append(escape(change)).append("</div>");
        }
        h.append("</div><div class=\"details-section metadata\">");
        String[][] meta = {{"Updated", "datePublished", "published"}, {"Size", "fileSize", "size"}, {"Installs", "numDownloads", "downloads"},
                {"Current Version", "softwareVersion", "version"}, {"Requires Android", "operatingSystems", "os"},
                {"Content Rating", "contentRating", "contentRating"}};
        for (String[] m : meta) {
            h.append("<div class=\"meta-info\"><div class=\"title\">").append(m[0]).append("</div><div class=\"content\" itemprop=\"")
                    .append(m[1]).append("\">").append(escape(str(app, m[2]))).append("</div></div>");
        }
        c.text(200, "text/html", h.append("</div></body></html>").toString());
    }

    // ---- Facebook Graph ---------------------------------------------------------------------

    private static void graphError(Call c, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        c.json(code, reply);
    }

    private static void graph(Call c) throws IOException {
        Map<String, String> form = c.method.equals("POST") ? c.form() : Map.of();
        String token = c.q("access_token") != null ? c.q("access_token") : form.get("access_token");
        JsonObject user = all("users").filter(u -> token != null && token.equals(str(u, "provider.facebookToken.value"))).findFirst().orElse(null);
        if (user == null) {
            // This error object carries only a message. The real Graph API also gives type
            // OAuthException and code 190 for an invalid access token.
            graphError(c, 400, "Invalid OAuth access token.");
            return;
        }
        String owner = str(user, "provider.id");
        if (c.host.startsWith("graph-video") && c.method.equals("POST") && String.join("/", c.path).endsWith("me/videos")) {
            upload(c, form, owner);
            return;
        }
        JsonObject video = find("fbvideos", "id", c.seg(1));
        if (!c.method.equals("GET") || c.path.size() != 2 || video == null || !owner.equals(str(video, "owner"))) {
            graphError(c, 404, "Unsupported request: the object does not exist or cannot be read.");
            return;
        }
        // Only the picture and source fields are answered, and any other requested field is
        // dropped without an error. The real Graph API also returns the object's id and the other
        // fields it can read.
        JsonObject reply = new JsonObject();
        for (String field : String.valueOf(c.q("fields")).split(",")) {
            if (field.equals("picture")) {
                reply.addProperty(field, "https://graph.facebook.com/img/videos/" + str(video, "id") + ".jpg");
            } else if (field.equals("source")) {
                reply.addProperty(field, "https://graph.facebook.com/media/videos/" + str(video, "id") + ".mp4");
            }
        }
        c.json(200, reply);
    }

    /** The resumable upload: start, transfer chunks in order, finish. */
    private static void upload(Call c, Map<String, String> form, String owner) throws IOException {
        String phase = String.valueOf(form.get("upload_phase"));
        JsonObject session = find("fbuploads", "upload_session_id", form.get("upload_session_id"));
        JsonObject reply = new JsonObject();
        if (phase.equals("start")) {
            long size;
            try {
                size = Long.parseLong(form.get("file_size"));
            } catch (NumberFormatException e) {
                graphError(c, 400, "file_size required");
                return;
            }
            session = new JsonObject();
            session.addProperty("upload_session_id", Long.parseLong(newId("")));
            session.addProperty("video_id", Long.parseLong(newId("")));
            session.addProperty("owner", owner);
            session.addProperty("size", size);
            session.addProperty("received", 0);
            collection("fbuploads").add(session);
            reply.add("upload_session_id", session.get("upload_session_id"));
            reply.add("video_id", session.get("video_id"));
        } else if (session == null || !owner.equals(str(session, "owner"))) {
            graphError(c, 400, "unknown upload_session_id");
            return;
        } else if (phase.equals("transfer")) {
            String chunk = form.get("video_file_chunk");
            if (chunk == null || !String.valueOf(form.get("start_offset")).equals(str(session, "received"))) {
                graphError(c, 400, "video_file_chunk must continue at the session's offset");
                return;
            }
            // The offset advances by the character length of the chunk's form value. The real
            // resumable upload counts the bytes of a binary file part.
            session.addProperty("received", session.get("received").getAsLong() + chunk.length());
        } else if (phase.equals("finish")) {
            boolean complete = session.get("received").getAsLong() == session.get("size").getAsLong();
            if (complete) {
                JsonObject video = new JsonObject();
                video.addProperty("id", str(session, "video_id"));
                video.addProperty("owner", owner);
                collection("fbvideos").add(video);
                collection("fbuploads").remove(session);
            }
            reply.addProperty("success", complete);
            c.json(200, reply);
            return;
        } else {
            graphError(c, 400, "upload_phase must be start, transfer or finish");
            return;
        }
        long received = session.get("received").getAsLong();
        reply.addProperty("start_offset", received);
        reply.addProperty("end_offset", Math.min(received + CHUNK, session.get("size").getAsLong()));
        c.json(200, reply);
    }

    // ---- plain pages ------------------------------------------------------------------------

    /** Pages from the data file by host and path; the search engines list matching videos. */
    private static void page(Call c) throws IOException {
        String query = c.host.equals("www.google.com") && c.seg(0).equals("search") ? c.q("q")
                : c.host.equals("www.baidu.com") && c.seg(0).equals("s") ? c.q("wd") : null;
        if (query != null) {
            StringBuilder html = new StringBuilder("<html><head><title>").append(escape(query)).append("</title></head><body><ol>");
            all("resources").filter(r -> "youtube".equals(str(r, "source")) && search(r, query, "title", "metaTags"))
                    .forEach(r -> html.append("<li><a href=\"https://www.youtube.com/watch?v=").append(str(r, "_id").substring(8))
                            .append("\">").append(escape(str(r, "title"))).append("</a></li>"));
            c.text(200, "text/html", html.append("</ol></body></html>").toString());
            return;
        }
        JsonObject pages = state.getAsJsonObject("pages");
        String key = c.host + c.exchange.getRequestURI().getRawPath();
        if (!pages.has(key)) {
            throw new Fail(404, "no such page");
        }
        c.text(200, "text/html", pages.get(key).getAsString());
    }
}
