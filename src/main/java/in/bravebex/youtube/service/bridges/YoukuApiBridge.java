package in.bravebex.youtube.service.bridges;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import in.bravebex.youtube.events.RemoteVideoListStateChangedEvent;
import in.bravebex.youtube.events.RemoteVideoStatusChangedEvent;
import in.bravebex.youtube.events.RemoteVideoStreamStatusChangedEvent;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Youku bridge: Youku videos are listed and searched on the server only (loadResourcePage,
 * searchResources); the app holds no Youku client, so the calls that need one fail (state 2).
 */
public class YoukuApiBridge extends ServerApiBridge {

    public YoukuApiBridge(EventBus eventBus, ExecutorService executor) {
        super(eventBus, executor);
    }

    // a channel of one type (0 plain, 1 3D, 2 360): the server's Youku videos of that type
    @Override
    public void loadUserVideos(Bundle args) {
        args.putString("filter", "metaTags:$in:" + new String[] {"2d", "3d", "360"}[args.getInt("type")] + ",source:youku");
        loadResourcePage(args);
    }

    // keywords search the server's Youku videos; a playlist (uid) needs a Youku client
    @Override
    public void searchVideos(Bundle args) {
        if (args.containsKey("keywords")) {
            args.putString("query", args.getString("keywords"));
            args.putString("filter", "source:youku");
            searchResources(args);
        } else {
            eventBus.post(new RemoteVideoListStateChangedEvent(2, args));
        }
    }

    @Override
    public void loadVideoItems(Bundle args) {
        eventBus.post(new RemoteVideoStatusChangedEvent(2, args));
    }

    @Override
    public void loadStreamUrls(Bundle args) {
        eventBus.post(new RemoteVideoStreamStatusChangedEvent(2, args));
    }

    /**
     * No Youku search to fill up from: the server's list is the whole result.
     */
    @Override
    protected List<RemoteVideoItemDescription> queryVideos(String query, int count, int filterType, String tag) {
        return null;
    }
}
