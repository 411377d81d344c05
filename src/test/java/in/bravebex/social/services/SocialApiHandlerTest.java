/*
 * Posts SocialRequestEvent jobs to SocialApiHandler, hosted with DigitsAuthenticationApiHandler
 * for sign-in, and reads back the typed events matched to each request id. send packs alternating
 * key/value params into a Bundle, adds the request id and returns it, so each test passes that id
 * straight to answer or answers. Some tests read data the server already holds, such as users u1,
 * u2 and u3 and their content. Others create reactions and comments under their own fixed
 * "facebook:" ids and then read them back.
 */
package in.bravebex.social.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.bravebex.social.services.DigitsAuthenticationApiHandler;
import com.bravebex.social.services.events.LogoutRequestEvent;

import de.greenrobot.event.EventBus;

import in.bravebex.common.services.IHostedHandler;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.events.SocialBaseEvent;
import in.bravebex.social.events.SocialCommentsEvent;
import in.bravebex.social.events.SocialCommentsTimelineEvent;
import in.bravebex.social.events.SocialEventsEvent;
import in.bravebex.social.events.SocialFriendsEvent;
import in.bravebex.social.events.SocialProfileEvent;
import in.bravebex.social.events.SocialReactionEvent;
import in.bravebex.social.events.SocialReactionsEvent;
import in.bravebex.social.events.SocialRequestEvent;
import in.bravebex.social.events.SocialSendResourceResultEvent;
import in.bravebex.social.events.SocialSummaryReactionsEvent;
import in.bravebex.social.model.EventItem;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.model.ResourceItem;
import in.bravebex.social.model.SummaryReactionItem;
import in.bravebex.social.model.TimelineIntervalItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each SocialApiHandler job as the screens post it, answered by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialApiHandlerTest extends SocialHandlerTestBase {
    @Override
    protected List<IHostedHandler> handlers(ExecutorService executor, EventBus bus) {
        return Arrays.asList(new DigitsAuthenticationApiHandler(executor, bus), new SocialApiHandler(executor, bus));
    }

    /** Posts a request as the screens do: the type, 0, and the request id in the params. */
    private int send(int type, Object... params) {
        Bundle bundle = new Bundle();
        // Params must come as pairs with String keys; the loop reads params[i + 1], so an odd
        // count would run past the end.
        for (int i = 0; i < params.length; i += 2) {
            String key = (String) params[i];
            Object value = params[i + 1];
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Bundle) {
                bundle.putBundle(key, (Bundle) value);
            } else {
                // Any other value is cast to String, so null is stored as a null string and an
                // unexpected type throws ClassCastException.
                bundle.putString(key, (String) value);
            }
        }
        int requestId = nextRequestId();
        // The base class matches answers on this "requestId" entry, so every request must carry
        // it.
        bundle.putInt("requestId", requestId);
        bus.post(new SocialRequestEvent(type, 0, bundle));
        return requestId;
    }

    private static List<Integer> statuses(List<? extends SocialBaseEvent> events) {
        List<Integer> statuses = new ArrayList<>();
        for (SocialBaseEvent event : events) {
            statuses.add(event.getStatus());
        }
        return statuses;
    }

    @Test
    public void profileOfAnotherUser() throws Exception {
        // Type 0 for "u2" is answered with a loading 0 and then a final 1 that holds the profile.
        List<SocialProfileEvent> answers = answers(SocialProfileEvent.class, send(0, "userId", "u2"));
        assertEquals(Arrays.asList(0, 1), statuses(answers));
        ProfileItem bob = answers.get(1).getProfile();
        assertEquals("u2", bob.getUid());
        assertEquals("bob", bob.getUsername());
        assertEquals("Reed", bob.getLastName());
    }

    @Test
    public void eventsFeedIsPagedNewestFirst() throws Exception {
        // per_page 72 must cover the whole feed, since the test expects the events list to be as
        // long as the reported total.
        SocialEventsEvent feed = answer(SocialEventsEvent.class, send(6, "per_page", 72, "filter", "type:$in:reaction:comment"));
        List<EventItem> events = feed.getEvents();
        assertEquals(feed.getTotal(), events.size());
        EventItem glacier = null;
        for (int i = 0; i < events.size(); i++) {
            // Each created time is no later than the one before it, which is the newest-first
            // order.
            assertTrue(i == 0 || events.get(i - 1).getCreated() >= events.get(i).getCreated());
            if ("Look at that glacier".equals(events.get(i).getPayload().getString("message"))) {
                glacier = events.get(i);
            }
        }
        assertEquals("comment", glacier.getType());
        assertEquals("bob", glacier.getCreator());
        assertEquals("u2", glacier.getCreatorUid());
        // A 5000 ms tolerance is allowed around that fixed timestamp.
        assertTrue(Math.abs(glacier.getCreated() - 1701300000000L) < 5000);

        SocialEventsEvent page = answer(SocialEventsEvent.class,
                send(6, "page", 1, "per_page", 2, "filter", "type:$in:reaction:comment"));
        assertEquals(feed.getTotal(), page.getTotal());
        assertEquals(2, page.getEvents().size());
        assertEquals(events.get(2).getPayload().toString(), page.getEvents().get(0).getPayload().toString());
    }

    @Test
    public void reactionIsAddedCountedAndRemoved() throws Exception {
        signIn("token-alice");
        String video = "facebook:social-reaction";
        Bundle payloads = new Bundle();
        payloads.putString("title", "Reaction test");
        payloads.putString("emoji", "lol");
        // Type 4 with a resource id, the "lol" type and payloads is answered by a
        // SocialReactionEvent with status 1.
        assertEquals(1, answer(SocialReactionEvent.class, send(4, "resourceid", video, "type", "lol", "payloads", payloads)).getStatus());
        // The type 3 summary then has one "lol" entry with count 1 and isAdded true for the
        // signed-in user; after type 5 the summaries are empty.
        SummaryReactionItem lol = answer(SocialSummaryReactionsEvent.class, send(3, "resourceid", video)).getSummaries().get(0);
        assertEquals("lol", lol.getType());
        assertEquals(1, lol.getCount());
        assertTrue(lol.isAdded());
        assertEquals(1, answer(SocialReactionEvent.class, send(5, "resourceid", video, "type", "lol")).getStatus());
        assertTrue(answer(SocialSummaryReactionsEvent.class, send(3, "resourceid", video)).getSummaries().isEmpty());
    }

    @Test
    public void reactionsOfAUserAreListedOncePerVideo() throws Exception {
        SocialReactionsEvent reactions = answer(SocialReactionsEvent.class,
                send(8, "per_page", 20, "filter", "user._id:u3,resourceId:$regex:(youtube|youku):*"));
        assertEquals(1, reactions.getUniqueReactions().size());
        ResourceItem wow = reactions.getUniqueReactions().get(0);
        assertEquals("wow", wow.getType());
        assertEquals("chen", wow.getCreator());
        assertEquals("youtube:yt360alps", wow.getPayload().getString("uid"));
        assertEquals("Alpine flight 360", wow.getPayload().getString("title"));
    }

    @Test
    public void commentsAreSentListedAndGroupedOnTheTimeline() throws Exception {
        signIn("token-alice");
        String video = "facebook:social-comments";
        // Two comments are sent at positions 1000 and 12000 ms so they fall into different
        // timeline intervals.
        for (long position : new long[] {1000, 12000}) {
            Bundle payloads = new Bundle();
            payloads.putString("message", "at " + position);
            payloads.putString("emoji", "wow");
            payloads.putLong("position", position);
            assertEquals(1, answer(SocialSendResourceResultEvent.class,
                    send(12, "resourceid", video, "type", "comments", "payloads", payloads)).getStatus());
        }
        // per_page 500 is large enough to return both comments in one answer.
        SocialCommentsEvent comments = answer(SocialCommentsEvent.class, send(11, "resourceid", video, "per_page", 500, "sort", "-created"));
        assertEquals(2, comments.getTotal());
        ResourceItem comment = comments.getComments().get(0);
        assertEquals("alice", comment.getCreator());
        assertEquals("u1", comment.getCreatorUid());
        assertEquals("wow", comment.getPayload().getBundle("payload").getString("emoji"));
        assertTrue(Math.abs(comment.getCreated() - System.currentTimeMillis()) < 5000);

        // With interval 5000, 1000 / 5000 gives index 0 and 12000 / 5000 gives index 2; the empty
        // index 1 is not returned, so there are two intervals.
        List<TimelineIntervalItem> timeline = answer(SocialCommentsTimelineEvent.class,
                send(10, "resourceid", video, "interval", 5000, "filter", "type:comment")).getIntervals();
        assertEquals(2, timeline.size());
        assertEquals(0, timeline.get(0).getIndex());
        assertEquals(2, timeline.get(1).getIndex());
        assertEquals(1, timeline.get(1).getCount());
        assertEquals("at 12000", timeline.get(1).getItems().get(0).getPayload().getBundle("payload").getString("message"));
    }

    @Test
    public void requestsThatNeedASignedInUserOrAResourceAreRefused() throws Exception {
        // The unknown token is answered with 2, so no user is signed in for the requests below.
        assertEquals(2, signIn("token-unknown").getStatus());
        assertEquals(Arrays.asList(2), statuses(answers(SocialFriendsEvent.class, send(2))));
        assertEquals(Arrays.asList(2), statuses(answers(SocialFriendsEvent.class, send(13, "filter", "followers:$in:u1"))));
        assertEquals(Arrays.asList(2), statuses(answers(SocialEventsEvent.class, send(6, "scope", 2))));
        // Without a user, the reaction and comment sends are answered with 3, while the list
        // requests above get 2.
        assertEquals(3, answer(SocialReactionEvent.class, send(4, "resourceid", "youtube:yt360alps", "type", "lol")).getStatus());
        assertEquals(3, answer(SocialSendResourceResultEvent.class,
                send(12, "resourceid", "youtube:yt360alps", "type", "comments", "payloads", new Bundle())).getStatus());
        // Type 11 with no resource id is also answered with a single 2.
        assertEquals(Arrays.asList(2), statuses(answers(SocialCommentsEvent.class, send(11))));
        // viewing time goes out without a user
        assertEquals(1, answer(SocialSendResourceResultEvent.class,
                send(12, "resourceid", "youtube:yt360alps", "type", "stop-watch", "allowUnauthorized", true, "payloads", new Bundle())).getStatus());
    }

    @Test
    public void signingOutDropsTheToken() throws Exception {
        assertEquals(1, signIn("token-alice").getStatus());
        bus.post(new LogoutRequestEvent());
        // The answer after logout carries no request id in its payload, so it is matched through
        // request type -1, the same way signIn reads its answer.
        assertEquals(2, answer(AuthenticatedEvent.class, -1).getStatus());
        assertEquals(Arrays.asList(2), statuses(answers(SocialFriendsEvent.class, send(2))));
    }
}
