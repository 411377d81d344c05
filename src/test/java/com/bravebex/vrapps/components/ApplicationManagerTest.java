/*
 * Tests the launchable apps list that ApplicationManager builds and the extra apps it keeps.
 * install adds launcher activities to Robolectric's package manager. load calls loadApps and
 * expects two ApplicationsListEvents on the bus, with status 0 and then status 1. Apps added with
 * addApp are marked selected and listed as extra. A second manager built on the same
 * ResourcesManager sees them after the first is released. stopListening also clears the sticky
 * event, so it does not outlive the test.
 */
package com.bravebex.vrapps.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import com.bravebex.vrapps.events.ApplicationsListEvent;

import de.greenrobot.event.EventBus;

import in.bravebex.common.framework.ResourcesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The VR apps list as VrappsScene and InstalledAppsScene get it from ApplicationManager. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {
    /**
     * Filled by onEvent in arrival order.
     */
    private final BlockingQueue<ApplicationsListEvent> events = new LinkedBlockingQueue<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
        // Removes the sticky ApplicationsListEvent that the manager leaves on the bus.
        EventBus.getDefault().removeStickyEvent(ApplicationsListEvent.class);
    }

    public void onEvent(ApplicationsListEvent event) {
        events.add(event);
    }

    private void install(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        // Each call adds one more ResolveInfo for the launcher intent, so installing one package
        // twice gives two entries.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    private ApplicationsListEvent load(ApplicationManager manager) throws InterruptedException {
        manager.loadApps();
        // If the first poll times out, null.getStatus() throws and the test fails.
        assertEquals(0, events.poll(10, TimeUnit.SECONDS).getStatus());
        ApplicationsListEvent loaded = events.poll(10, TimeUnit.SECONDS);
        assertEquals(1, loaded.getStatus());
        return loaded;
    }

    private static List<String> packages(List<AppItem> items) {
        List<String> names = new ArrayList<>();
        for (AppItem item : items) {
            names.add(item.getPackageName());
        }
        return names;
    }

    @Test
    public void addedAppsAreStoredAndMarkedInTheListByTitle() throws Exception {
        // Beta is installed twice under different labels but is expected once in the list. Labels
        // mix upper and lower case.
        install("com.example.zeta", "zeta");
        install("com.example.beta", "Beta");
        install("com.example.beta", "Beta settings");
        install("com.example.alpha", "alpha");
        // Both managers use this one ResourcesManager, and the second is expected to see what the
        // first added.
        ResourcesManager resourcesManager = new ResourcesManager(context);
        ApplicationManager manager = new ApplicationManager(resourcesManager);
        manager.addApp("com.example.zeta");

        ApplicationsListEvent first = load(manager);
        // this launcher lists itself too, by its title
        assertEquals(Arrays.asList("com.example.alpha", "in.bravebex.asia", "com.example.beta", "com.example.zeta"), packages(first.getApps()));
        assertFalse(first.getApps().get(0).isSelected());
        // Index 3 is zeta, the app added before loading, so it is marked selected while alpha at
        // index 0 is not.
        assertTrue(first.getApps().get(3).isSelected());
        assertEquals(Arrays.asList("com.example.zeta"), packages(first.getExtraApps()));
        manager.addApp("com.example.alpha");
        // The first manager is released before a second one is built.
        manager.release();

        ApplicationManager reopened = new ApplicationManager(resourcesManager);
        ApplicationsListEvent again = load(reopened);
        reopened.release();
        // alpha and zeta, though zeta was added first, so the extra apps come back in name order.
        assertEquals(Arrays.asList("com.example.alpha", "com.example.zeta"), packages(again.getExtraApps()));
        // The last list stays on the bus as the sticky ApplicationsListEvent.
        assertEquals(again, EventBus.getDefault().getStickyEvent(ApplicationsListEvent.class));
    }
}
