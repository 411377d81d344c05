/*
 * A YouTube-backed bridge. On top of the server paging and search inherited from ServerApiBridge,
 * it lists a channel's playlists, lists a playlist's videos or searches by keywords, resolves
 * video items and stream URLs. Each request runs on the executor and posts a loading event, then a
 * loaded or failed event, carrying the request Bundle. queryVideos supplies the top-up results for
 * searchResources and puts each YouTube result's thumbnail and title into extras under the "icon"
 * and "title" keys that server items carry.
 */
package in.bravebex.youtube.service.bridges;

import android.os.Bundle;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.HLog;
import in.bravebex.youtube.events.RemoteVideoListStateChangedEvent;
import in.bravebex.youtube.events.RemoteVideoStatusChangedEvent;
import in.bravebex.youtube.events.RemoteVideoStreamStatusChangedEvent;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;
import in.bravebex.youtube.service.data.VideoItem;
import in.bravebex.youtube.service.data.YoutubeInteraction;
import in.bravebex.youtube.service.data.YoutubeUrlHandler;
import in.bravebex.youtube.service.data.YoutubeVideoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class YoutubeApiBridge extends ServerApiBridge {
    private static final String logTag = YoutubeApiBridge.class.getSimpleName();

    public YoutubeApiBridge(EventBus eventBus, ExecutorService executor) {
        super(eventBus, executor);
    }

    @Override
    public void loadUserVideos(final Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                String uid = args.getString("uid");
                // Asks for 50 results when "count" is absent.
                int maxResults = args.getInt("count", 50);

                if (TextUtils.isEmpty(uid)) {
                    // A missing uid fails at once without a loading event.
                    eventBus.post(new RemoteVideoListStateChangedEvent(2, args));
                } else {
                    eventBus.post(new RemoteVideoListStateChangedEvent(0, args));
                    List<RemoteVideoItemDescription> items = null;
                    try {
                        items = YoutubeInteraction.listChannelPlaylists(uid, maxResults);
                    } catch (Exception e) {
                        e.printStackTrace();
                        HLog.error(logTag, e.toString());
                    }
                    // No overall total is known, so -1 is sent; an empty list still counts as
                    // loaded.
                    eventBus.post(new RemoteVideoListStateChangedEvent(items != null ? 1 : 2, args, items, -1));
                }
            }
        });
    }

    @Override
    public void searchVideos(Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                String uid = args.getString("uid");
                String keywords = args.getString("keywords");
                int maxResults = args.getInt("count", 50);

                // Either key is enough, and uid takes precedence over keywords when both are set.
                if (TextUtils.isEmpty(uid) && TextUtils.isEmpty(keywords)) {
                    eventBus.post(new RemoteVideoListStateChangedEvent(2, args));
                } else {
                    eventBus.post(new RemoteVideoListStateChangedEvent(0, args));
                    List<RemoteVideoItemDescription> items = null;
                    try {
                        if (!TextUtils.isEmpty(uid)) {
                            items = YoutubeInteraction.listPlaylistVideos(uid, (long) maxResults);
                        } else {
                            // "type" defaults to 0 here, whereas searchResources defaults it to -1
                            // before passing it to queryVideos.
                            items = YoutubeInteraction.searchVideos(keywords, maxResults, args.getInt("type", 0));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        HLog.error(logTag, e.toString());
                    }
                    eventBus.post(new RemoteVideoListStateChangedEvent(items != null ? 1 : 2, args, items, -1));
                }
            }
        });
    }

    @Override
    public void loadVideoItems(final Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                String uid = args.getString("uid");

                if (TextUtils.isEmpty(uid)) {
                    eventBus.post(new RemoteVideoStatusChangedEvent(2, args));
                } else {
                    eventBus.post(new RemoteVideoStatusChangedEvent(0, args));
                    ArrayList<VideoItem> items = null;
                    try {
                        items = YoutubeUrlHandler.fetchVideoItems(uid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        HLog.error(logTag, e.toString());
                    }
                    // Only a thrown exception or a null result gives failure; an empty list
                    // reports loaded.
                    eventBus.post(new RemoteVideoStatusChangedEvent(items != null ? 1 : 2, args, items));
                }
            }
        });
    }

    @Override
    public void loadStreamUrls(final Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                // A parcelable of another class throws ClassCastException here, before any event
                // is posted.
                YoutubeVideoItem item = (YoutubeVideoItem) args.getParcelable("item");

                if (item == null) {
                    eventBus.post(new RemoteVideoStreamStatusChangedEvent(2, args));
                } else {
                    eventBus.post(new RemoteVideoStreamStatusChangedEvent(0, args));
                    YoutubeUrlHandler.StreamsUrls url = null;
                    try {
                        url = YoutubeUrlHandler.buildStreamUrls(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                        HLog.error(logTag, e.toString());
                    }
                    // Success needs a non-empty video URL; the audio URL is passed on even when it
                    // is null or empty.
                    if (url == null || TextUtils.isEmpty(url.videoUrl)) {
                        eventBus.post(new RemoteVideoStreamStatusChangedEvent(2, args));
                    } else {
                        eventBus.post(new RemoteVideoStreamStatusChangedEvent(1, args, url.videoUrl, url.audioUrl));
                    }
                }
            }
        });
    }

    /**
     * Items found here get fresh extras keyed "icon" and "title", plus a one-element "metaTags"
     * array when a tag is given. Any error gives null, which mergeLists treats as nothing to add.
     */
    @Override
    protected List<RemoteVideoItemDescription> queryVideos(String query, int count, int filterType, String tag) {
        List<RemoteVideoItemDescription> items = null;
        try {
            // Receives the full count requested by searchResources, not only the number of results
            // still missing.
            items = YoutubeInteraction.searchVideos(query, count, filterType);
            if (items != null) {
                for (RemoteVideoItemDescription item : items) {
                    Bundle extras = new Bundle();
                    extras.putString("icon", item.getThumbnailUrl());
                    extras.putString("title", item.getTitle());
                    if (tag != null) {
                        extras.putStringArray("metaTags", new String[]{tag});
                    }
                    // Replaces any extras the search call set, so only these keys remain.
                    item.setExtras(extras);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(logTag, e.toString());
            items = null;
        }
        return items;
    }
}
