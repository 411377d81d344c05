package in.bravebex.social.services;

import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.bravebex.social.services.events.UserAuthenticatedRequestEvent;
import com.bravebex.social.services.data.UserAuthenticatedData;

import de.greenrobot.event.EventBus;

import in.bravebex.common.services.IHostedHandler;
import in.bravebex.common.utils.Constants;
import in.bravebex.social.data.SocialConstants;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.events.SocialBaseEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import stubs.server.StandInServer;

/**
 * Hosts the handlers as SocialService does (one pool, sticky ones registered sticky) on a bus of
 * their own, with the app's API root set as MainApp sets it, against the server stand-in.
 */
public abstract class SocialHandlerTestBase {
    protected EventBus bus;
    private ExecutorService executor;
    private final LinkedBlockingQueue<Object> posted = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void host() {
        Constants.a("http://api.asia.example:9000");
        bus = new EventBus();
        executor = Executors.newCachedThreadPool();
        bus.register(this);
        for (IHostedHandler handler : handlers(executor, bus)) {
            if (handler.isSticky()) {
                bus.registerSticky(handler);
            } else {
                bus.register(handler);
            }
        }
    }

    @After
    public void shutDown() {
        executor.shutdownNow();
    }

    protected abstract List<IHostedHandler> handlers(ExecutorService executor, EventBus bus);

    /** Records everything posted on the bus, from any thread. */
    public void onEvent(Object event) {
        posted.add(event);
    }

    protected static int nextRequestId() {
        return SocialConstants.requestCounter.incrementAndGet();
    }

    protected AuthenticatedEvent signIn(String sessionToken) throws InterruptedException {
        bus.post(new UserAuthenticatedRequestEvent(new UserAuthenticatedData(sessionToken)));
        return answer(AuthenticatedEvent.class, -1);
    }

    /**
     * The events of the type answering requestId (the "requestId" of the payload, else the event's
     * request type), in order, up to the first with a final status (not 0).
     */
    protected <T extends SocialBaseEvent> List<T> answers(Class<T> type, int requestId) throws InterruptedException {
        List<T> found = new ArrayList<>();
        while (found.isEmpty() || found.get(found.size() - 1).getStatus() == SocialBaseEvent.STATUS_LOADING) {
            Object event = posted.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer to request " + requestId, event);
            if (type.isInstance(event)) {
                Bundle payload = ((SocialBaseEvent) event).getPayload();
                int id = payload != null && payload.containsKey("requestId")
                        ? payload.getInt("requestId") : ((SocialBaseEvent) event).getRequestType();
                if (id == requestId) {
                    found.add(type.cast(event));
                }
            }
        }
        return found;
    }

    protected <T extends SocialBaseEvent> T answer(Class<T> type, int requestId) throws InterruptedException {
        List<T> found = answers(type, requestId);
        return found.get(found.size() - 1);
    }
}
