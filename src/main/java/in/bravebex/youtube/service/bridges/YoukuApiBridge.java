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
import in.bravebex.youtube.service.data.YoukuInteraction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Youku bridge. Its own calls go to YoukuInteraction, while loadResourcePage and searchResources
 * come from the server base class.
 */
public class YoukuApiBridge extends ServerApiBridge {
    private static final String logTag = YoukuApiBridge.class.getSimpleName();

    public YoukuApiBridge(EventBus eventBus, ExecutorService executor) {
        super(eventBus, executor);
    }

    // the user's playlists, whatever the channel's type
    @Override
    public void loadUserVideos(Bundle args) {
        loadList(args, true);
    }

    // a playlist's videos when a uid is given, else a keyword search
    @Override
    public void searchVideos(Bundle args) {
        loadList(args, false);
    }

    private void loadList(final Bundle args, final boolean userPlaylists) {
        execute(new Runnable() {
            @Override
            public void run() {
                String uid = args.getString("uid");
                String keywords = userPlaylists ? null : args.getString("keywords");
                int maxResults = args.getInt("count", 50);

                if (TextUtils.isEmpty(uid) && TextUtils.isEmpty(keywords)) {
                    eventBus.post(new RemoteVideoListStateChangedEvent(2, args));
                } else {
                    eventBus.post(new RemoteVideoListStateChangedEvent(0, args));
                    List<RemoteVideoItemDescription> items = null;
                    try {
                        items = userPlaylists ? YoukuInteraction.listUserPlaylists(uid, maxResults)
                                : TextUtils.isEmpty(uid) ? YoukuInteraction.searchVideos(keywords, maxResults)
                                : YoukuInteraction.listPlaylistVideos(uid, maxResults);
                    } catch (Exception e) {
                        HLog.error(logTag, e.toString());
                    }
                    eventBus.post(new RemoteVideoListStateChangedEvent(items != null ? 1 : 2, args, items, -1));
                }
            }
        });
    }

    // each stream's URL comes with its item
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
                        items = YoukuInteraction.fetchVideoItems(uid);
                    } catch (Exception e) {
                        HLog.error(logTag, e.toString());
                    }
                    eventBus.post(new RemoteVideoStatusChangedEvent(items != null ? 1 : 2, args, items));
                }
            }
        });
    }

    // nothing asks for a Youku item's streams apart: its items come with their URLs
    @Override
    public void loadStreamUrls(Bundle args) {
        eventBus.post(new RemoteVideoStreamStatusChangedEvent(2, args));
    }

    // Youku's matches for the feed's search, tagged as asked
    @Override
    protected List<RemoteVideoItemDescription> queryVideos(String query, int count, int filterType, String tag) {
        try {
            List<RemoteVideoItemDescription> items = YoukuInteraction.searchVideos(query, count);
            if (items != null && tag != null) {
                for (RemoteVideoItemDescription item : items) {
                    item.getExtras().putStringArray("metaTags", new String[]{tag});
                }
            }
            return items;
        } catch (Exception e) {
            HLog.error(logTag, e.toString());
            return null;
        }
    }
}
