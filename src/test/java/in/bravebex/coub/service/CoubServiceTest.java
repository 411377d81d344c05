/*
 * Exercises the video service over the default EventBus. A request event carries a kind and a
 * bundle of request id, page and optional keywords, and the service answers with list events. Each
 * request yields a loading event and then a final one with the same id, which this test's onEvent
 * collects into a queue. The server is started once for all tests; the service is created before
 * each test and destroyed after it.
 */
package in.bravebex.coub.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import in.bravebex.coub.events.CoubRequestEvent;
import in.bravebex.coub.events.CoubVideoListEvent;
import in.bravebex.coub.service.data.CoubItemDescription;
import in.bravebex.coub.service.data.CoubItemDescription.AudioVersion;
import in.bravebex.coub.service.data.CoubItemDescription.ImageVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

import stubs.server.StandInServer;

/** CoubService as CoubScene uses it: requests on the bus, answered from coub.com (the stand-in). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CoubServiceTest {
    /**
     * Filled by onEvent and drained by answer with timeouts, so a test waits for the service's
     * events instead of racing them.
     */
    private final BlockingQueue<CoubVideoListEvent> events = new LinkedBlockingQueue<>();
    private ServiceController<CoubService> service;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, before any service exists.
        StandInServer.start();
    }

    @Before
    public void startService() {
        service = Robolectric.buildService(CoubService.class).create();
        // Registers this test so its public onEvent receives list events.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopService() {
        // Unregistered first so no late event lands in the next test's queue. service is null when
        // a test has destroyed it itself.
        EventBus.getDefault().unregister(this);
        if (service != null) {
            service.destroy();
        }
    }

    public void onEvent(CoubVideoListEvent event) {
        events.add(event);
    }

    private void post(int kind, int requestId, int page, String keywords) {
        Bundle bundle = new Bundle();
        bundle.putInt("requestId", requestId);
        bundle.putInt(CoubService.PAGE_NUMBER_ENTRY, page);
        // Keywords are left out rather than stored as null, which is how the failure test sends a
        // search without them.
        if (keywords != null) {
            bundle.putString("keywords", keywords);
        }
        EventBus.getDefault().post(new CoubRequestEvent(kind, bundle));
    }

    /** The answer after the "started" event. */
    private CoubVideoListEvent answer(int kind, int requestId, int page, String keywords) throws InterruptedException {
        post(kind, requestId, page, keywords);
        // The first event for any request is the loading one. If nothing arrives within 10 s,
        // started is null and the next line fails.
        CoubVideoListEvent started = events.poll(10, TimeUnit.SECONDS);
        assertEquals(CoubVideoListEvent.STATUS_LOADING, started.getStatus());
        CoubVideoListEvent done = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(done);
        // Matching ids show the final event belongs to this request.
        assertEquals(requestId, done.getRequestId());
        return done;
    }

    private static List<Integer> ids(List<CoubItemDescription> coubs) {
        List<Integer> ids = new ArrayList<>();
        for (CoubItemDescription coub : coubs) {
            ids.add(coub.getId());
        }
        return ids;
    }

    @Test
    public void hottestComeMostViewedFirstWithTheirMedia() throws Exception {
        CoubVideoListEvent event = answer(CoubRequestEvent.HOTTEST_VIDEO, 7, 0, null);

        assertEquals(CoubVideoListEvent.STATUS_LOADED, event.getStatus());
        // The ids in the order the service lists them. The first entry's title, big image, mobile
        // video and mid audio all come from that one entry.
        assertEquals(Arrays.asList(103, 101, 102), ids(event.getList()));
        CoubItemDescription first = event.getList().get(0);
        assertEquals("Cat and laser dot", first.getTitle());
        assertEquals("https://coub.com/img/103/big.jpg", first.getIcon(ImageVersion.BIG));
        assertEquals("https://coub.com/media/103/mobile.mp4", first.getMobileVideo());
        assertEquals("https://coub.com/media/103/mid.mp3", first.getAudioForVersion(AudioVersion.MID));
    }

    @Test
    public void searchMatchesTitlesAndPagesRunOut() throws Exception {
        CoubVideoListEvent cats = answer(CoubRequestEvent.SEARCH_VIDEO, 8, 1, "cat dot");
        // Only one entry matches both words on page 1.
        assertEquals(Arrays.asList(103), ids(cats.getList()));

        CoubVideoListEvent beyond = answer(CoubRequestEvent.SEARCH_VIDEO, 9, 2, "cat");
        // A page past the end still loads, with an empty list rather than a failure.
        assertEquals(CoubVideoListEvent.STATUS_LOADED, beyond.getStatus());
        assertTrue(beyond.getList().isEmpty());
    }

    @Test
    public void failuresEndTheLoadAndAStoppedServiceAnswersNothing() throws Exception {
        CoubVideoListEvent noKeywords = answer(CoubRequestEvent.SEARCH_VIDEO, 10, 1, null);
        // A search without keywords ends, after the loading event, in the failed status with no
        // list.
        assertEquals(CoubVideoListEvent.STATUS_FAILED, noKeywords.getStatus());
        assertNull(noKeywords.getList());

        service.destroy();
        // Nulled so stopService does not destroy it again. With the service gone, nothing answers
        // within 1 s.
        service = null;
        post(CoubRequestEvent.HOTTEST_VIDEO, 11, 1, null);
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }
}
