/*
 * Runs RemoteVideoApiService under Robolectric and talks to it only through the default EventBus.
 * request posts an ApiRequestEvent with a fresh requestId and waits for the next final answer that
 * Answers queued. Action-0 events are only counted, so each request must yield exactly one final
 * answer, in order. Data comes from the server that StandInServer.start() launches once for the
 * class. tearDown destroys the service, unregisters Answers and clears sticky events, so the
 * Facebook test's authentication never reaches another test.
 */
package in.bravebex.youtube.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.bravebex.social.services.FacebookSecurityContext;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.Constants;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.youtube.events.ApiRequestEvent;
import in.bravebex.youtube.events.RecommendationsReceivedEvent;
import in.bravebex.youtube.events.RecommendationsRequestEvent;
import in.bravebex.youtube.events.RemoteVideoListStateChangedEvent;
import in.bravebex.youtube.events.RemoteVideoStatusChangedEvent;
import in.bravebex.youtube.events.RemoteVideoStreamStatusChangedEvent;
import in.bravebex.youtube.service.data.RecommendationItem;
import in.bravebex.youtube.service.data.RemoteResourceHelpers;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;
import in.bravebex.youtube.service.data.VideoItem;
import in.bravebex.youtube.service.data.YoutubeUrlHandler;
import in.bravebex.youtube.service.data.YoutubeVideoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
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
 * The remote video requests as the scenes post them, answered by RemoteVideoApiService's bridges
 * (0 YouTube, 1 Youku, 2 Facebook), and the recommendations, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteVideoApiTest {
    private static final String API = "http://api.asia.example:9000";

    /**
     * The process-wide default bus, shared by the service, the recommendation handler and Answers.
     */
    private final EventBus bus = EventBus.getDefault();
    private final Answers answers = new Answers();
    private ServiceController<RemoteVideoApiService> service;

    /** Final answers (loaded or failed); loading states are only counted. */
    public static class Answers {
        /**
         * Filled on whichever thread posts the event. request and the recommendations test block
         * on poll until an entry arrives.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        int loading;

        private void take(Object event, int action) {
            // Action 0 is counted rather than queued, so poll never returns a loading state.
            if (action == 0) {
                loading++;
            } else {
                received.add(event);
            }
        }

        public void onEvent(RemoteVideoListStateChangedEvent e) {
            take(e, e.getAction());
        }

        public void onEvent(RemoteVideoStatusChangedEvent e) {
            take(e, e.getAction());
        }

        public void onEvent(RemoteVideoStreamStatusChangedEvent e) {
            take(e, e.getAction());
        }

        public void onEvent(RecommendationsReceivedEvent e) {
            // Recommendations carry a status rather than an action, so every one of them is queued
            // as final, including failures.
            take(e, 1);
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void setUp() {
        Constants.a(API);
        bus.register(answers);
        // Only created, never started; requests reach it through the bus.
        service = Robolectric.buildService(RemoteVideoApiService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        bus.unregister(answers);
        // Drops the sticky AuthenticatedEvent, without which the "not signed in" Facebook case
        // would find a viewer.
        bus.removeAllStickyEvents();
    }

    /**
     * Returns the next queued answer as type answer, and fails the test if none arrives within 20
     * seconds.
     */
    private <T> T request(int requestType, int flags, Bundle args, Class<T> answer) throws InterruptedException {
        // Each call takes a new id from the shared sequence and writes it into args, so the caller
        // can compare it with the answer's id.
        args.putInt("requestId", RemoteResourceHelpers.sequence.incrementAndGet());
        bus.post(new ApiRequestEvent(requestType, args, flags));
        // Takes whichever final answer comes next, so requests must run one at a time and each
        // must yield a single answer.
        Object event = answers.received.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer", event);
        // An answer of another event type throws ClassCastException here.
        return answer.cast(event);
    }

    private static Bundle args(String... pairs) {
        Bundle args = new Bundle();
        // Reads the strings as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            args.putString(pairs[i], pairs[i + 1]);
        }
        return args;
    }

    private static List<String> specs(List<RemoteVideoItemDescription> items) {
        List<String> specs = new ArrayList<>();
        for (RemoteVideoItemDescription item : items) {
            // Keeps the items' order, so tests compare order as well as content.
            specs.add(item.getSpec());
        }
        return specs;
    }

    @Test
    public void resourcePageIsTheServersPageWithItsTotal() throws Exception {
        Bundle args = args("filter", "source:youtube", "fields", "icon,title,metaTags");
        args.putInt("per_page", 2);
        args.putInt("page", 1);
        // Type 5 with two per page; the single loading event is counted before the page arrives.
        RemoteVideoListStateChangedEvent page = request(5, 0, args, RemoteVideoListStateChangedEvent.class);

        assertEquals(1, page.getAction());
        assertEquals(1, answers.loading);
        // The id that request wrote into args comes back on the event.
        assertEquals(args.getInt("requestId"), page.getRequestId());
        // by -score, adult items left out (X-No-Adult): the second page of two holds the third item
        assertEquals(3, args.getInt("count"));
        RemoteVideoItemDescription item = page.getVideos().get(0);
        assertEquals("youtube:yt2dcity", item.getSpec());
        assertEquals("yt2dcity", item.getValue());
        assertEquals("City walk at night", item.getTitle());
        assertEquals("https://i.ytimg.com/vi/yt2dcity/hqdefault.jpg", item.getThumbnailUrl());
        assertArrayEquals(new String[]{"2d", "flat"}, item.getExtras().getStringArray("metaTags"));
    }

    @Test
    public void searchFillsTheServersListFromYoutube() throws Exception {
        Bundle args = args("query", "i", "filter", "source:youtube,metaTags:360", "tag", "360");
        args.putInt("per_page", 5);
        args.putInt("type", 2);
        // Type 6 search with per_page 5 and list type 2; tag 360 is what the items are expected to
        // carry.
        RemoteVideoListStateChangedEvent found = request(6, 0, args, RemoteVideoListStateChangedEvent.class);

        // the server's one item first, then the YouTube search's others, tagged as asked
        assertEquals(List.of("youtube:yt360alps", "youtube:yt3dreef", "youtube:yt2dcity"), specs(found.getVideos()));
        // The total is 3, counting the server's item and the YouTube results together.
        assertEquals(3, args.getInt("count"));
        assertArrayEquals(new String[]{"360"}, found.getVideos().get(0).getExtras().getStringArray("metaTags"));
        assertArrayEquals(new String[]{"360"}, found.getVideos().get(2).getExtras().getStringArray("metaTags"));
        assertEquals("Reef dive 3D", found.getVideos().get(1).getTitle());
    }

    @Test
    public void youkuKeywordSearchListsYoukusMatchesOrNone() throws Exception {
        // as SearchResultScene asks for it
        RemoteVideoListStateChangedEvent found = request(1, 1, args("keywords", "wall"), RemoteVideoListStateChangedEvent.class);
        // Flags 1 with keywords "wall" yields a single Youku item.
        assertEquals(List.of("youku:XMTkwall"), specs(found.getVideos()));
        // no match is an empty list, not a failure
        RemoteVideoListStateChangedEvent none = request(1, 1, args("keywords", "zebra"), RemoteVideoListStateChangedEvent.class);
        // Action 1 with an empty list, whereas the failures below carry action 2.
        assertEquals(1, none.getAction());
        assertEquals(List.of(), specs(none.getVideos()));
    }

    @Test
    public void playlistListsItsVideosAndKeywordsSearch3dOnly() throws Exception {
        // SearchResultScene with a channel playlist's uid, then with keywords (3D only)
        RemoteVideoListStateChangedEvent videos = request(1, 0, args("uid", "PLstand3d"), RemoteVideoListStateChangedEvent.class);
        // The playlist's two videos, in the order the server lists them.
        assertEquals(List.of("youtube:yt3dreef", "youtube:yt2dcity"), specs(videos.getVideos()));
        Bundle search = args("keywords", "e");
        search.putInt("type", 1);
        RemoteVideoListStateChangedEvent found = request(1, 0, search, RemoteVideoListStateChangedEvent.class);
        // keywords "e" with type 1 leaves only yt3dreef.
        assertEquals(List.of("youtube:yt3dreef"), specs(found.getVideos()));
    }

    @Test
    public void youtubeStreamsAreListedWidestFirstAndDeciphered() throws Exception {
        RemoteVideoStatusChangedEvent status = request(3, 0, args("uid", "yt360alps"), RemoteVideoStatusChangedEvent.class);
        List<VideoItem> items = status.getVideos();
        // Three formats by width: 1920 first, then the 720p one, then 854.
        assertEquals(3, items.size());
        assertEquals(1920, items.get(0).getWidth());
        assertEquals("720p", items.get(1).getQuality());
        assertEquals(854, items.get(2).getWidth());
        // ciphered: the player asks for the stream URLs
        assertFalse(items.get(0).isShareable());

        Bundle args = new Bundle();
        args.putParcelable("item", items.get(0));
        args.putInt("index", 0);
        // Type 4 takes the chosen VideoItem as a parcelable plus its index, and the answer echoes
        // the index back.
        RemoteVideoStreamStatusChangedEvent streams = request(4, 0, args, RemoteVideoStreamStatusChangedEvent.class);
        assertEquals(1, streams.getAction());
        assertEquals(0, streams.getIndex());
        // the stand-in serves a stream only for the right signature
        assertTrue(YoutubeUrlHandler.download(streams.getVideoUrl()).contains("mvhd"));
        assertTrue(YoutubeUrlHandler.download(streams.getAudioUrl()).contains("mvhd"));
    }

    @Test
    public void facebookVideoIsReadWithTheViewersToken() throws Exception {
        // Posted sticky before the request, so the sign-in is already on the bus when the request
        // is handled.
        bus.postSticky(new AuthenticatedEvent(1, null, null,
                new FacebookSecurityContext("token-alice", "fbtoken-alice", new String[0], "fb1001")));
        RemoteVideoStatusChangedEvent status = request(3, 2, args("uid", "5550001"), RemoteVideoStatusChangedEvent.class);

        assertEquals(1, status.getAction());
        VideoItem item = status.getVideos().get(0);
        assertEquals("https://graph.facebook.com/media/videos/5550001.mp4", item.getUrl());
        // A plain mp4 URL that is shareable, unlike the ciphered YouTube item.
        assertTrue(item.isShareable());
    }

    @Test
    public void failuresAreAnswered() throws Exception {
        // Facebook while not signed in
        assertEquals(2, request(3, 2, args("uid", "5550001"), RemoteVideoStatusChangedEvent.class).getAction());
        // a search without a query
        assertEquals(2, request(6, 0, args("filter", "source:youtube"), RemoteVideoListStateChangedEvent.class).getAction());
        // a playlist YouTube does not know
        assertEquals(2, request(1, 0, args("uid", "PLnone"), RemoteVideoListStateChangedEvent.class).getAction());
        // a ciphered stream whose player script cannot be found: no URL without a signature
        YoutubeVideoItem lost = new YoutubeVideoItem("nosuch", "640x360", "360p", "30", "134",
                "https%3A%2F%2Fwww.youtube.com%2Fvideoplayback%3Fid%3Dnosuch%26itag%3D134");
        lost.setCipher("0123456789");
        Bundle args = new Bundle();
        // No index is put into args, unlike the earlier stream request; the answer must still be a
        // failure.
        args.putParcelable("item", lost);
        RemoteVideoStreamStatusChangedEvent streams = request(4, 0, args, RemoteVideoStreamStatusChangedEvent.class);
        assertEquals(2, streams.getAction());
        assertNull(streams.getVideoUrl());
    }

    @Test
    public void recommendationsShareTheVideosTags() throws Exception {
        // Runs on its own single-thread executor; its answer is posted to the bus, where Answers
        // queues it as final.
        RecommendationApiHandler handler = new RecommendationApiHandler(Executors.newSingleThreadExecutor(), bus);
        // registerSticky delivers any sticky event already on the bus to the handler straight
        // away.
        bus.registerSticky(handler);
        try {
            bus.post(new RecommendationsRequestEvent("youtube:yt360alps", 2));
            // Read straight from the queue rather than through request, because this goes through
            // a RecommendationsRequestEvent, not an ApiRequestEvent.
            RecommendationsReceivedEvent received = (RecommendationsReceivedEvent) answers.received.poll(20, TimeUnit.SECONDS);
            assertEquals(1, received.getStatus());
            // the other 360 videos, by score
            RecommendationItem first = received.getItems().get(0);
            // Two items: the Youku Great Wall video first, then facebook:5550001, with the first
            // carrying only the 360 tag.
            assertEquals(2, received.getItems().size());
            assertEquals("youku:XMTkwall", first.getItemId());
            assertEquals("Great Wall 360", first.getTitle());
            assertEquals("https://r1.ykimg.com/XMTkwall.jpg", first.getIcon());
            assertArrayEquals(new String[]{"360"}, first.getExtras().getStringArray("metaTags"));
            assertEquals("facebook:5550001", received.getItems().get(1).getItemId());

            // the server out of reach
            Constants.a("http://api.asia.example:9");
            bus.post(new RecommendationsRequestEvent("youtube:yt360alps", 2));
            received = (RecommendationsReceivedEvent) answers.received.poll(20, TimeUnit.SECONDS);
            // Status 2 with null items when the call fails.
            assertEquals(2, received.getStatus());
            assertNull(received.getItems());
        } finally {
            // Unregistered in finally, so a failed assertion cannot leave the handler on the
            // shared default bus for later tests.
            bus.unregister(handler);
        }
    }
}
