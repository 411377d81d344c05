/*
 * Tests what MainApp does when Robolectric builds it as the application. It starts SocialService,
 * stores the access token from a sign-in event, and on logout clears that token along with both
 * DigitsPreferences values. Each assertion follows its post directly, so the handlers must have
 * run before post returns.
 */
package in.bravebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.bravebex.social.services.data.UserAuthenticatedData;
import com.bravebex.social.services.events.LogoutRequestEvent;
import com.bravebex.social.services.events.UserAuthenticatedRequestEvent;

import de.greenrobot.event.EventBus;

import in.bravebex.launcher.AccessTokenPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The process start: the API host service, and the stored session that sign-in and logout keep. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class MainAppTest {
    @Test
    public void startsTheSocialServiceKeepsTheSessionAndForgetsEveryCredentialOnLogout() {
        Application app = RuntimeEnvironment.getApplication();
        // The next started service recorded by Robolectric is SocialService.
        assertEquals(SocialService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        EventBus.getDefault().post(new UserAuthenticatedRequestEvent(new UserAuthenticatedData("token-alice")));
        // Read right after the post: sign-in is handled on the posting thread.
        assertEquals("token-alice", AccessTokenPreference.Companion.getAccessToken(app));

        // Both values are set first, so the null checks show that logout removes them.
        DigitsPreferences.Companion.setToken(app, "digits-token");
        DigitsPreferences.Companion.setSecret(app, "digits-secret");
        EventBus.getDefault().post(new LogoutRequestEvent());
        assertNull(AccessTokenPreference.Companion.getAccessToken(app));
        assertNull(DigitsPreferences.Companion.getToken(app));
        assertNull(DigitsPreferences.Companion.getSecret(app));
    }
}
