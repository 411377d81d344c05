package in.bravebex.youtube.service.bridges;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import in.bravebex.youtube.service.data.RemoteVideoItemDescription;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Youku bridge: Youku videos are listed and searched on the server only (loadResourcePage,
 * searchResources); the app holds no Youku client, so the calls that need one throw.
 */
public class YoukuApiBridge extends ServerApiBridge {

    public YoukuApiBridge(EventBus eventBus, ExecutorService executor) {
        super(eventBus, executor);
    }

    @Override
    public void loadUserVideos(Bundle args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void searchVideos(Bundle args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadVideoItems(Bundle args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadStreamUrls(Bundle args) {
        throw new UnsupportedOperationException();
    }

    /**
     * No Youku search to fill up from: the server's list is the whole result.
     */
    @Override
    protected List<RemoteVideoItemDescription> queryVideos(String query, int count, int filterType, String tag) {
        return null;
    }
}
