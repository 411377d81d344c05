// Stand-in for the Digits SDK (not served by Maven Central): com.digits.sdk.android.Digits.
// The phone sign-in kit. DigitsAuthButton signs in; the kit keeps no session here.
package com.digits.sdk.android;

import io.fabric.sdk.android.Kit;

public class Digits extends Kit {

    public static class Builder {
        private int themeResId;

        public Builder withTheme(int themeResId) {
            this.themeResId = themeResId;
            return this;
        }

        public Digits build() {
            return new Digits(themeResId);
        }
    }

    private static DigitsSession activeSession;

    /** Style of the sign-in screens. */
    private final int themeResId;

    private Digits(int themeResId) {
        this.themeResId = themeResId;
    }

    /** Forgets the signed-in session (none is kept here). */
    public static synchronized void clearActiveSession() {
        activeSession = null;
    }
}
