// Stand-in for the Digits SDK (not served by Maven Central): com.digits.sdk.android.DigitsException.
// A failed sign-in.
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {

    public DigitsException(String message) {
        super(message);
    }
}
