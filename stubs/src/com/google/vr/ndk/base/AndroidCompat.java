// Stand-in for the Google VR SDK's com.google.vr.ndk.base.AndroidCompat (not on Maven Central): the two calls the
// project makes, done through the plain Android API.
package com.google.vr.ndk.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.service.vr.VrListenerService;

import java.util.List;

public class AndroidCompat {
    /**
     * Puts the activity in Android's VR mode through the first installed VR listener service. Returns false
     * below Android 7 or when no such service is installed.
     */
    public static boolean setVrModeEnabled(Activity activity, boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        List<ResolveInfo> services = activity.getPackageManager()
                .queryIntentServices(new Intent(VrListenerService.SERVICE_INTERFACE), 0);
        if (services.isEmpty()) {
            return false;
        }
        try {
            activity.setVrModeEnabled(enabled, new ComponentName(services.get(0).serviceInfo.packageName,
                    services.get(0).serviceInfo.name));
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void setSustainedPerformanceMode(Activity activity, boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            activity.getWindow().setSustainedPerformanceMode(enabled);
        }
    }
}
