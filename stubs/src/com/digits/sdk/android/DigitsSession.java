// Stand-in for the Digits SDK (not served by Maven Central): com.digits.sdk.android.DigitsSession.
// A signed-in phone user's session: the OAuth token of the account.
package com.digits.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthToken;

public class DigitsSession {

    private final TwitterAuthToken authToken;

    public DigitsSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
