// Stand-in for TwitterCore (not served by Maven Central): com.twitter.sdk.android.core.TwitterAuthToken.
// A user's OAuth token and token secret.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
