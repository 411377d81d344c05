// Stand-in for the Digits SDK (not served by Maven Central): com.digits.sdk.android.AuthCallback.
// The outcome of a sign-in started by a DigitsAuthButton.
package com.digits.sdk.android;

public interface AuthCallback {

    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
