/*
 * Exercises BookmarksApiHandler next to DigitsAuthenticationApiHandler, which supplies the user
 * that signIn establishes. Requests are BookmarksRequestEvent with a numeric type, a request id
 * and a resource id. status() waits for the matching BookmarkStatusReceivedEvent, and list() sends
 * type 130 and waits for the BookmarksReceivedEvent. The base class matches each answer to its
 * request id. listed() finds a bookmark by comparing the resource id with each title, so the
 * lookups rely on the title carrying that id.
 */
package in.bravebex.social.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravebex.social.services.DigitsAuthenticationApiHandler;

import de.greenrobot.event.EventBus;

import in.bravebex.common.services.IHostedHandler;
import in.bravebex.social.events.BookmarkStatusReceivedEvent;
import in.bravebex.social.events.BookmarksReceivedEvent;
import in.bravebex.social.events.BookmarksRequestEvent;
import in.bravebex.social.model.RemoteVideoPayloadData;
import in.bravebex.social.services.data.BookmarkData;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bookmarks as the video player and the profile's bookmarks tab ask for them. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksApiHandlerTest extends SocialHandlerTestBase {
    @Override
    protected List<IHostedHandler> handlers(ExecutorService executor, EventBus bus) {
        return Arrays.asList(new DigitsAuthenticationApiHandler(executor, bus), new BookmarksApiHandler(executor, bus));
    }

    private BookmarkStatusReceivedEvent status(int type, String resourceId, RemoteVideoPayloadData payload) throws InterruptedException {
        int requestId = nextRequestId();
        // The fourth argument is null in every request here; a payload is passed only with the 110
        // request.
        bus.post(new BookmarksRequestEvent(type, requestId, resourceId, null, payload));
        return answer(BookmarkStatusReceivedEvent.class, requestId);
    }

    private BookmarksReceivedEvent list() throws InterruptedException {
        int requestId = nextRequestId();
        // Listing uses the constructor without a payload and an empty resource id.
        bus.post(new BookmarksRequestEvent(130, requestId, "", null));
        return answer(BookmarksReceivedEvent.class, requestId);
    }

    /** The listed bookmark of a resource: its id comes back as the title (see BookmarksApiHandler). */
    private BookmarkData listed(String resourceId) throws InterruptedException {
        for (BookmarkData bookmark : list().getBookmarks()) {
            if (resourceId.equals(bookmark.getTitle())) {
                return bookmark;
            }
        }
        // Null means no listed bookmark has this id; the add-and-remove test uses it to check that
        // the bookmark is gone.
        return null;
    }

    @Test
    public void seededBookmarkIsListed() throws Exception {
        signIn("token-alice");
        // The test adds nothing here, so this bookmark must already be held for the user of
        // "token-alice".
        BookmarkData reef = listed("youtube:yt3dreef");
        assertEquals("Reef dive 3D", reef.getDescription());
        assertEquals("https://i.ytimg.com/vi/yt3dreef/hqdefault.jpg", reef.getUrl());
        assertArrayEquals(new String[] {"3d", "horizontal3d"}, reef.getTags());
    }

    @Test
    public void bookmarkIsAddedFoundListedAndRemoved() throws Exception {
        signIn("token-alice");
        String video = "facebook:social-bookmark";
        // Before the 110 request, a 100 request for the id reports no success, so the test starts
        // with no bookmark for it.
        assertFalse(status(100, video, null).getSuccess());
        // The second, third and last arguments are the values later read back as the listed
        // bookmark's description, URL and tags.
        RemoteVideoPayloadData payload = new RemoteVideoPayloadData(video, "Bookmark test", "https://i.ytimg.com/vi/sb/hq.jpg",
                5000, 60000, 1f, true, "hd720", 1280, 720, new String[] {"2d", "flat"});
        // With the payload, the 110 request is answered with status 1 and success, and a 100
        // request for the id succeeds from then on.
        BookmarkStatusReceivedEvent added = status(110, video, payload);
        assertEquals(1, added.getStatus());
        assertTrue(added.getSuccess());
        assertTrue(status(100, video, null).getSuccess());
        BookmarkData bookmark = listed(video);
        assertEquals("Bookmark test", bookmark.getDescription());
        assertEquals("https://i.ytimg.com/vi/sb/hq.jpg", bookmark.getUrl());
        assertArrayEquals(new String[] {"2d", "flat"}, bookmark.getTags());
        // After the 120 request, which is expected to report no success, the 100 request fails
        // again and listed() returns null.
        assertFalse(status(120, video, null).getSuccess());
        assertFalse(status(100, video, null).getSuccess());
        assertNull(listed(video));
    }

    @Test
    public void requestsWithoutUserOrResourceAreRefused() throws Exception {
        BookmarksReceivedEvent notSignedIn = list();
        // Without a signed-in user, the list is answered with status 3 and no bookmarks, and a 110
        // request also gets 3.
        assertEquals(3, notSignedIn.getStatus());
        assertNull(notSignedIn.getBookmarks());
        assertEquals(3, status(110, "youtube:yt2dcity", null).getStatus());
        signIn("token-alice");
        // a video without a description has no resource id
        assertEquals(2, status(100, null, null).getStatus());
    }
}
