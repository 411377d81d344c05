// Stand-in for Fabric (not served by Maven Central): io.fabric.sdk.android.Kit.
// A service (TwitterCore, Digits, Crashlytics) that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
