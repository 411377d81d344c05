// Stand-in for the Digits SDK (not served by Maven Central): com.digits.sdk.android.Digits.
// The phone sign-in kit. DigitsAuthButton signs in; the kit keeps no session here.
package com.digits.sdk.android;

import io.fabric.sdk.android.Kit;

public class Digits extends Kit {

    public static class Builder {
        /** The style of the sign-in screens; the stand-in's number dialog takes the app's. */
        public Builder withTheme(int themeResId) {
            return this;
        }

        public Digits build() {
            return new Digits();
        }
    }

    /** Forgets the signed-in session (none is kept here). */
    public static synchronized void clearActiveSession() {
    }
}
