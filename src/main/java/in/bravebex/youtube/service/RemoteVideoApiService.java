/*
 * Runs as an Android Service that routes video API requests from the event bus to one bridge per
 * video source. It registers as a sticky subscriber in onCreate, so the most recent
 * AuthenticatedEvent is delivered even if it was posted before the service started. The profile id
 * and any Facebook token from that event are added to each ApiRequestEvent's extras. The event's
 * flags pick the bridge and its requestType picks the bridge call. All bridges share one
 * ten-thread executor, and onDestroy unregisters the service and dismisses every bridge.
 */
package in.bravebex.youtube.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.bravebex.social.services.FacebookSecurityContext;

import de.greenrobot.event.EventBus;

import in.bravebex.common.framework.security.ISecurityContext;
import in.bravebex.common.utils.HLog;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.youtube.events.ApiRequestEvent;
import in.bravebex.youtube.service.bridges.FacebookApiBridge;
import in.bravebex.youtube.service.bridges.IRemoteVideoSourceApiBridge;
import in.bravebex.youtube.service.bridges.YoukuApiBridge;
import in.bravebex.youtube.service.bridges.YoutubeApiBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteVideoApiService extends Service {
    private static final String tag = RemoteVideoApiService.class.getSimpleName();

    /**
     * Set only by an AuthenticatedEvent; until one arrives, requests are forwarded without a
     * userId.
     */
    private ProfileItem profile;
    private ISecurityContext securityContext;
    private final HashMap<Integer, IRemoteVideoSourceApiBridge> bridges =
            new HashMap<>();
    /**
     * One pool shared by all three bridges, so at most ten of their tasks run at once.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(10);
    private EventBus eventBus;

    /**
     * Lets a bus other than the default be injected; Android itself uses the public no-argument
     * constructor below.
     */
    public RemoteVideoApiService(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public RemoteVideoApiService() {
        this(EventBus.getDefault());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HLog.debug(tag, "onStartCommand");
        // START_STICKY asks Android to restart the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HLog.debug(tag, "onCreate");

        try {
            // Registration failures are only printed, so the service keeps running without
            // receiving any events.
            eventBus.registerSticky(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // keys are the source types: 0 - YouTube, 1 - Youku, 2 - Facebook
        bridges.put(0, new YoutubeApiBridge(eventBus, executor));
        bridges.put(1, new YoukuApiBridge(eventBus, executor));
        bridges.put(2, new FacebookApiBridge(eventBus, executor));
    }

    @Override
    public void onDestroy() {
        HLog.debug(tag, "onDestroy");

        try {
            eventBus.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each bridge is dismissed and its map value set to null, so a late event still reaching
        // onEvent finds no bridge and does nothing.
        for (Map.Entry<Integer, IRemoteVideoSourceApiBridge> e : bridges.entrySet()) {
            e.getValue().dismiss();
            e.setValue(null);
        }

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through the event bus.
        return null;
    }

    public void onEvent(AuthenticatedEvent event) {
        // Each new AuthenticatedEvent replaces the previous context and profile.
        securityContext = event.getSecurityContext();
        profile = event.getProfile();
    }

    public void onEvent(ApiRequestEvent event) {
        // extras is changed in place, so the object the publisher posted carries userId
        // afterwards.
        if (profile != null) {
            event.extras.putString("userId", profile.getUid());
        }
        // Only a FacebookSecurityContext adds facebookToken; other contexts leave extras
        // unchanged.
        if (securityContext != null && securityContext instanceof FacebookSecurityContext) {
            event.extras.putString("facebookToken", ((FacebookSecurityContext)securityContext).getFacebookToken());
        }
        // A flags value other than 0, 1 or 2 finds no bridge and the request is ignored.
        final IRemoteVideoSourceApiBridge bridge = bridges.get(event.flags);
        if (bridge != null) {
            // A requestType of 2, or any value outside 0, 1 and 3–6, matches no case and calls
            // nothing.
            switch (event.requestType) {
                case 0:
                    bridge.loadUserVideos(event.extras);
                    break;
                case 1:
                    bridge.searchVideos(event.extras);
                    break;
                case 3:
                    bridge.loadVideoItems(event.extras);
                    break;
                case 4:
                    bridge.loadStreamUrls(event.extras);
                    break;
                case 5:
                    bridge.loadResourcePage(event.extras);
                    break;
                case 6:
                    bridge.searchResources(event.extras);
                    break;
            }
        }
    }
}
