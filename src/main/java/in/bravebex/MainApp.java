/*
 * Sets up app-wide login state when the application starts. onCreate starts SocialService, passes
 * two server addresses to Constants, and subscribes this object to the default EventBus. Logout
 * events clear every stored token and the Digits session. Authentication events store the new
 * session token. The service is stopped again in onTerminate.
 */
package in.bravebex;

import android.content.Intent;
import android.support.multidex.MultiDexApplication;

import com.digits.sdk.android.Digits;
import com.bravebex.social.services.events.LogoutRequestEvent;
import com.bravebex.social.services.events.UserAuthenticatedRequestEvent;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.Constants;
import in.bravebex.launcher.AccessTokenPreference;

public class MainApp extends MultiDexApplication {
    private EventBus eventBus = EventBus.getDefault();

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(getApplicationContext(), SocialService.class));

        Constants.a("http://api.asia.example:9000");
        Constants.b("http://api.staging.asia.example:9000");

        // Sticky registration also delivers the latest sticky event of each handled type at once;
        // the check keeps the object from being registered twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.registerSticky(this);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        stopService(new Intent(getApplicationContext(), SocialService.class));
    }

    public void onEvent(LogoutRequestEvent event) {
        // Logout clears the app access token, the Digits token and secret, and the active Digits
        // session.
        AccessTokenPreference.Companion.setAccessToken(this, null);
        DigitsPreferences.Companion.setToken(this, null);
        DigitsPreferences.Companion.setSecret(this, null);
        Digits.clearActiveSession();
    }

    public void onEvent(UserAuthenticatedRequestEvent event) {
        // Replaces any previous access token with the session token carried in the event's data.
        AccessTokenPreference.Companion.setAccessToken(this, event.getData().getBraveBexSessionToken());
    }
}
