/*
 * Checks DigitsRegisterApiHandler over the bus that SocialHandlerTestBase hosts.
 * FacebookAuthenticationApiHandler is hosted beside it so a returned token can be used to sign in.
 * Each request is a DigitsRequestEvent of the sign-in or enter-name kind, carrying an OAuth-style
 * header and an optional name. The answers are the DigitsAccessTokenEvent statuses up to the first
 * non-zero one, so [0, 1] means loading followed by a final 1.
 */
package in.bravebex.services;

import static org.junit.Assert.assertEquals;

import com.bravebex.social.services.DigitsSecurityContext;
import com.bravebex.social.services.FacebookAuthenticationApiHandler;

import de.greenrobot.event.EventBus;

import in.bravebex.common.services.IHostedHandler;
import in.bravebex.events.DigitsAccessTokenEvent;
import in.bravebex.events.DigitsRequestEvent;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.services.SocialHandlerTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Digits phone sign-in and registration against the app's API, hosted as SocialService hosts them. */
@RunWith(RobolectricTestRunner.class)
public class DigitsRegisterApiHandlerTest extends SocialHandlerTestBase {
    /**
     * Both kinds are read from the event's companion, so the test uses whatever values the event
     * class defines rather than literal numbers.
     */
    private static final int signIn = DigitsRequestEvent.Companion.getSignInKind();
    private static final int enterName = DigitsRequestEvent.Companion.getEnterNameKind();

    @Override
    protected List<IHostedHandler> handlers(ExecutorService executor, EventBus bus) {
        return Arrays.asList(new DigitsRegisterApiHandler(executor, bus), new FacebookAuthenticationApiHandler(executor, bus));
    }

    private List<DigitsAccessTokenEvent> send(int kind, String credentials, String name) throws InterruptedException {
        // The same id is the one answers later matches on and the nonce put into the header.
        int requestId = nextRequestId();
        DigitsRequestEvent request = new DigitsRequestEvent(kind, requestId);
        // the echo header as Digits signs it, with a fresh nonce each time
        request.setToken("OAuth oauth_nonce=\"" + requestId + "\", oauth_token=\"" + credentials + "\"");
        request.setName(name);
        bus.post(request);
        // Collects the events carrying this request id, stopping at the first status that is not
        // 0.
        return answers(DigitsAccessTokenEvent.class, requestId);
    }

    private static List<Integer> statuses(List<DigitsAccessTokenEvent> events) {
        List<Integer> statuses = new ArrayList<>();
        for (DigitsAccessTokenEvent event : events) {
            statuses.add(event.getStatus());
        }
        return statuses;
    }

    @Test
    public void registerMakesTheAccountThatSignInThenFinds() throws Exception {
        // A fresh counter value makes the credentials new for this run; the username is built from
        // them as well.
        String credentials = "digits-" + nextRequestId();
        assertEquals(Arrays.asList(0, 1), statuses(send(enterName, credentials, "dora" + credentials)));
        List<DigitsAccessTokenEvent> again = send(signIn, credentials, null);
        assertEquals(Arrays.asList(0, 1), statuses(again));
        // The second event of the sign-in answer carries the token, and signing in with it yields
        // the profile named at registration.
        AuthenticatedEvent signedIn = signIn(again.get(1).getToken());
        assertEquals("dora" + credentials, signedIn.getProfile().getUsername());
        // the session token authorizes the requests, as Digits' own
        assertEquals(again.get(1).getToken(), ((DigitsSecurityContext) signedIn.getSecurityContext()).getSecurityToken().getToken());
    }

    @Test
    public void unknownCredentialsAskForANameAndTakenNamesFail() throws Exception {
        // 3: no account yet, the launcher goes on to the name step
        assertEquals(Arrays.asList(0, 3), statuses(send(signIn, "digits-nobody", null)));
        // Entering the name "bob" for these credentials is answered with 2, as is entering no name
        // at all.
        assertEquals(Arrays.asList(0, 2), statuses(send(enterName, "digits-nobody", "bob")));
        assertEquals(Arrays.asList(0, 2), statuses(send(enterName, "digits-nobody", null)));
    }
}
