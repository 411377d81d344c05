// Stand-in for Crashlytics (not served by Maven Central): com.crashlytics.android.core.CrashlyticsCore.
// The crash-report core settings: whether reporting is switched off.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }

    private final boolean disabled;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
