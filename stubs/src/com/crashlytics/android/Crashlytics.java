// Stand-in for Crashlytics (not served by Maven Central): com.crashlytics.android.Crashlytics.
// The crash-report kit. Reports are written to the local log; nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static class Builder {
        private CrashlyticsCore core = new CrashlyticsCore.Builder().build();

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /** Records a non-fatal exception, if the kit was started by Fabric.with and is not disabled. */
    public static void logException(Throwable throwable) {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        if (kit == null) {
            Log.w(TAG, "Crashlytics is not started; exception not recorded", throwable);
        } else if (!kit.core.isDisabled()) {
            Log.e(TAG, "Non-fatal exception", throwable);
        }
    }
}
