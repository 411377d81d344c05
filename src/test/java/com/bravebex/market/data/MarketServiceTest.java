/*
 * Tests MarketService as its callers use it, through the default EventBus and the server that
 * StandInServer starts once per class. Each test builds and creates the service with Robolectric,
 * then registers itself so that both onEvent handlers feed one blocking queue. The answer helper
 * posts a MarketRequestEvent and reads two events from that queue: first a status 0 event, then
 * the real reply. One test adds entries to the server's listing for the duration of the test.
 * Another changes the address given to Constants.a, which stopService sets back.
 */
package com.bravebex.market.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.bravebex.market.events.MarketDetailsEvent;
import com.bravebex.market.events.MarketListEvent;
import com.bravebex.market.events.MarketRequestEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.Constants;

import java.lang.reflect.Field;
import java.util.Arrays;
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

/**
 * MarketService as the market scenes use it: MarketRequestEvent on the bus, answered from the app's
 * API (lists) and the store's pages (details) of the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MarketServiceTest {
    /**
     * Passed to Constants.a in startService and again in stopService, so a change made inside a
     * test does not reach the next one.
     */
    private static final String API = "http://api.asia.example:9000";
    /**
     * Both event handlers add to this queue in arrival order. Tests use poll with a timeout, so a
     * missing event makes the test fail rather than hang.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private ServiceController<MarketService> service;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void startService() {
        Constants.a(API);
        // create() runs only onCreate and sends no start command, so requests reach the service
        // only through the bus.
        service = Robolectric.buildService(MarketService.class).create();
        EventBus.getDefault().register(this);
    }

    @After
    public void stopService() {
        // Unregister before destroying the service, so this instance takes no more events.
        EventBus.getDefault().unregister(this);
        service.destroy();
        // Undoes the Constants.a call in anUnknownAppOrAnUnreachableServerEndsInFailure, which
        // switches to port 9001.
        Constants.a(API);
    }

    /**
     * EventBus finds subscriber methods named onEvent and picks one by its parameter type, so list
     * and details replies land in the same queue.
     */
    public void onEvent(MarketListEvent event) {
        events.add(event);
    }

    public void onEvent(MarketDetailsEvent event) {
        events.add(event);
    }

    /** Posts a request as AppsFragment and DetailsScene do; the answer follows a "loading" event. */
    private <T> T answer(Class<T> type, int requestType, String key, String value) throws InterruptedException {
        Bundle params = new Bundle();
        // With a null key the Bundle goes out empty, locale included. The failure test sends its
        // list request this way.
        if (key != null) {
            params.putString(key, value);
            params.putString("locale", "en");
        }
        EventBus.getDefault().post(new MarketRequestEvent(requestType, params));
        Object loading = events.poll(10, TimeUnit.SECONDS);
        // The first event must have status 0. If the poll times out, null is not a
        // MarketListEvent, so the cast to MarketDetailsEvent yields null and reading status
        // throws, failing the test.
        assertEquals(0, loading instanceof MarketListEvent ? ((MarketListEvent) loading).status : ((MarketDetailsEvent) loading).status);
        // Waits longer than for the first event, since the reply needs the server's answers, and
        // up to 525 list entries may have to be fetched.
        Object answer = events.poll(30, TimeUnit.SECONDS);
        assertNotNull(answer);
        // Throws ClassCastException if the reply is the other kind of event.
        return type.cast(answer);
    }

    @Test
    public void pagesOf500AreReadUntilXTotalCountWithoutAdultApps() throws Exception {
        // The private static state is read by reflection, and its apps array is changed in place.
        Field state = StandInServer.class.getDeclaredField("state");
        state.setAccessible(true);
        JsonArray apps = ((JsonObject) state.get(null)).getAsJsonArray("apps");
        JsonArray fillers = new JsonArray();
        // Adds 525 entries, filler0 to filler524. The five with i >= 520 are marked adult, so 520
        // should come back. That is more than a page of 500, so a second page must be read.
        for (int i = 0; i < 525; i++) {
            JsonObject app = new JsonObject();
            app.addProperty("_id", "com.example.filler" + i);
            app.addProperty("title", "Filler " + i);
            app.addProperty("adult", i >= 520);
            fillers.add(app);
        }
        apps.addAll(fillers);
        try {
            MarketListEvent list = answer(MarketListEvent.class, 0, "query", "filler");
            assertEquals(1, list.status);
            // Position and size of 520, with index 519 holding filler519, show that order is kept
            // and only the adult entries are dropped.
            assertEquals(520, list.position);
            assertEquals(520, list.apps.size());
            assertEquals("com.example.filler519", list.apps.get(519).getId());
        } finally {
            for (int i = 0; i < fillers.size(); i++) {
                apps.remove(fillers.get(i));
            }
        }
    }

    @Test
    public void detailsAreReadFromTheStorePage() throws Exception {
        // Request type 2 with a packageName asks for one app's details.
        MarketDetailsEvent details = answer(MarketDetailsEvent.class, 2, "packageName", "com.example.vrcoaster");
        assertEquals(1, details.status);
        AppInfo info = details.appInfo;
        assertEquals("VR Coaster", info.getTitle());
        assertEquals("https://play.google.com/img/apps/com.example.vrcoaster/icon.png?w=300&h=300", info.getIconUrl());
        assertEquals("Ride a roller coaster in virtual reality.", info.getDescription());
        assertEquals(Arrays.asList("New track", "Faster loading"), info.getWhatsNew());
        assertEquals("2.1", info.getMetaValue("softwareVersion"));
        assertEquals("March 3, 2017", info.getMetaValue("datePublished"));
        assertEquals(2, info.getScreenshots().size());
        // Index 1 is the second of the two screenshots. Thumbnail and full image carry different
        // size parameters.
        ScreenshotItem shot = info.getScreenshots().get(1);
        assertEquals("https://play.google.com/img/apps/com.example.vrcoaster/shot2-thumb.png?w=180&h=320", shot.getThumbnailUrl());
        assertEquals("https://play.google.com/img/apps/com.example.vrcoaster/shot2.png?w=720&h=1280", shot.getImageUrl());
    }

    @Test
    public void anUnknownAppOrAnUnreachableServerEndsInFailure() throws Exception {
        // An unknown package gives status 2 and a null appInfo.
        MarketDetailsEvent unknown = answer(MarketDetailsEvent.class, 2, "packageName", "com.example.nothing");
        assertEquals(2, unknown.status);
        assertNull(unknown.appInfo);

        // Port 9001 instead of 9000. With this address, the list request below is expected to end
        // in status 2.
        Constants.a("http://api.asia.example:9001");
        // Type 1 with no parameters. The failed reply still has searchResults set and null apps.
        MarketListEvent failed = answer(MarketListEvent.class, 1, null, null);
        assertEquals(2, failed.status);
        assertNull(failed.apps);
        assertTrue(failed.searchResults);
    }
}
