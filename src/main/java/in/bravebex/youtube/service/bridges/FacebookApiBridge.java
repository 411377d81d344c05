/*
 * Adapts a Facebook video source to the remote-video bridge interface. Each supported request runs
 * on the shared executor, reads its inputs from the Bundle and posts list or item state events on
 * the event bus, each carrying that same Bundle. Only keyword search and video-item loading are
 * supported; the other request methods throw UnsupportedOperationException. Once dismiss has shut
 * the executor down and cleared it, execute drops new requests without posting any event.
 */
package in.bravebex.youtube.service.bridges;

import android.os.Bundle;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.HLog;
import in.bravebex.youtube.events.RemoteVideoListStateChangedEvent;
import in.bravebex.youtube.events.RemoteVideoStatusChangedEvent;
import in.bravebex.youtube.service.data.FacebookRequests;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;
import in.bravebex.youtube.service.data.VideoItem;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class FacebookApiBridge implements IRemoteVideoSourceApiBridge {
    private static final String logTag = FacebookApiBridge.class.getSimpleName();

    private EventBus eventBus;
    private ExecutorService executor;

    public FacebookApiBridge(EventBus eventBus, ExecutorService executor) {
        this.eventBus = eventBus;
        this.executor = executor;
    }

    @Override
    public void loadUserVideos(final Bundle args) {
        // Throws at once on the calling thread instead of posting a failed event, so callers must
        // not send user-video requests to this bridge.
        throw new UnsupportedOperationException();
    }

    @Override
    public void searchVideos(Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                String keywords = args.getString("keywords");

                // states: 0 = loading, 1 = loaded, 2 = failed
                if (TextUtils.isEmpty(keywords)) {
                    // A missing or empty keyword string fails straight away with no loading event,
                    // so listeners see only one failed state.
                    eventBus.post(new RemoteVideoListStateChangedEvent(2, args));
                } else {
                    eventBus.post(new RemoteVideoListStateChangedEvent(0, args));
                    // Stays null when the request throws, which turns the final event into a
                    // failure; a successful call with an empty list still reports loaded.
                    List<RemoteVideoItemDescription> items = null;
                    try {
                        items = FacebookRequests.searchVideos(keywords);
                    } catch (Exception e) {
                        e.printStackTrace();
                        HLog.error(logTag, e.toString());
                    }
                    // The search gives no overall total, so -1 is passed as the count.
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
                    List<VideoItem> items = null;
                    try {
                        // The owner is read from a nested "payloads" Bundle and the token from
                        // "facebookToken"; either may be null and is passed on as null.
                        Bundle payloads = args.getBundle("payloads");
                        String owner = payloads != null ? payloads.getString("owner") : null;
                        String token = args.getString("facebookToken", null);
                        items = FacebookRequests.fetchVideoItems(uid, owner, token);
                    } catch (Exception e) {
                        e.printStackTrace();
                        HLog.error(logTag, e.toString());
                    }
                    eventBus.post(new RemoteVideoStatusChangedEvent(items != null ? 1 : 2, args, items));
                }
            }
        });
    }

    @Override
    public void loadStreamUrls(final Bundle args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadResourcePage(Bundle args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void searchResources(Bundle args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dismiss() {
        HLog.debug(logTag, "dismiss");
        try {
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With the reference cleared, execute drops later requests; a second dismiss throws
        // NullPointerException on shutdown, which the catch above prints.
        executor = null;
    }

    private void execute(Runnable runnable) {
        // Requests made after shutdown are dropped without any state event, so listeners waiting
        // for one get nothing.
        if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(runnable);
        }
    }
}
