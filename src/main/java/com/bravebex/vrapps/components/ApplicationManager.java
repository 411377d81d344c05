package com.bravebex.vrapps.components;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.bravebex.vrapps.events.ApplicationsListEvent;

import de.greenrobot.event.EventBus;

import in.bravebex.common.framework.ResourcesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * keeps the VR apps list: the launchable apps of the device and the ones the user has added, which
 * are stored in the apps table. Work runs in order on one background thread; each load ends in a
 * sticky ApplicationsListEvent, so a scene that registers later still gets the list
 */
public class ApplicationManager {
    private final Context context;
    private final AppsDatabaseHelper database;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final EventBus eventBus = EventBus.getDefault();

    public ApplicationManager(ResourcesManager resourcesManager) {
        this.context = resourcesManager.getContext();
        this.database = new AppsDatabaseHelper(context);
    }

    /**
     * posts status 0 at once, then status 1 with the apps sorted by title, one entry per package,
     * the added ones marked selected and listed again as the extra apps
     */
    public void loadApps() {
        eventBus.postSticky(new ApplicationsListEvent(0));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PackageManager packageManager = context.getPackageManager();
                Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                List<String> added = database.getApps();
                ArrayList<AppItem> apps = new ArrayList<>();
                ArrayList<AppItem> extraApps = new ArrayList<>();
                for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
                    AppItem item = new AppItem(info.activityInfo.packageName, info.loadIcon(packageManager),
                            info.loadLabel(packageManager).toString());
                    if (!apps.contains(item)) {
                        item.setSelected(added.contains(item.getPackageName()));
                        apps.add(item);
                        if (item.isSelected()) {
                            extraApps.add(item);
                        }
                    }
                }
                Collections.sort(apps);
                Collections.sort(extraApps);
                eventBus.postSticky(new ApplicationsListEvent(1, apps, extraApps));
            }
        });
    }

    public void addApp(final String packageName) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                database.addApp(packageName);
            }
        });
    }

    /**
     * the database closes after the work already queued; nothing may be asked afterwards
     */
    public void release() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                database.close();
            }
        });
        executor.shutdown();
    }
}
