/*
 * Shows at most one notification per package name and reacts when the user taps or dismisses it.
 * showNotification records a NotificationItem in a static map keyed by package and posts a
 * notification whose tap and delete actions are broadcasts carrying the package name.
 * NotificationReceiver passes those broadcasts to handleIntent, which opens the store page for a
 * tap, drops the map entry and cancels the notification. The map and the id counter are static and
 * shared by all callers of the singleton.
 */
package com.bravebex.market.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.events.OrientationListenerEvent;
import in.bravebex.market.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MarketNotificationManager {
    private static volatile MarketNotificationManager instance = null;

    /**
     * Ids start after 100. Each shown notification takes two values, one for its notification id
     * and one for the delete PendingIntent's request code: 101 and 102, then 103 and 104.
     */
    private final static AtomicInteger idCounter = new AtomicInteger(100);
    private final static HashMap<String, NotificationItem> pendingNotifications = new HashMap<>();

    public static MarketNotificationManager getInstance() {
        synchronized (MarketNotificationManager.class) {
            if (instance == null) {
                instance = new MarketNotificationManager();
            }
        }
        return instance;
    }

    public synchronized void showNotification(Context context, String packageName, String appName) {
        NotificationItem item = pendingNotifications.get(packageName);
        // A package already in the map is ignored, so repeat calls don't stack notifications until
        // handleIntent removes the entry.
        if (item == null) {
            item = new NotificationItem(idCounter.incrementAndGet(), packageName, appName);
            pendingNotifications.put(packageName, item);

            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle(item.getTitle());
            builder.setTicker(item.getTitle());
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_big_icon));
            builder.setContentText(context.getString(R.string.notification_text));
            builder.setSmallIcon(R.drawable.notification_small_icon);

            Intent notificationIntent = new Intent("in.bravebex.market.MarketNotificationManagerAction");
            notificationIntent.putExtra("packageName", packageName);
            notificationIntent.putExtra("notificationId", item.getId());
            // Using the notification id as the request code gives each notification its own
            // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the extras of another
            // package's intent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, item.getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            // The delete broadcast carries no notificationId, so it can cancel only through the
            // map entry.
            Intent deleteIntent = new Intent("in.bravebex.market.MarketNotificationManagerActionDeleted");
            deleteIntent.putExtra("packageName", packageName);
            PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, idCounter.incrementAndGet(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(pendingDeleteIntent);

            Notification notification = builder.build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(item.getId(), notification);
        }
    }

    public void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        String packageName = intent.getStringExtra("packageName");
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(action)) {
            if ("in.bravebex.market.MarketNotificationManagerAction".equals(action)) {
                openStore(context, packageName);
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationItem item = pendingNotifications.remove(packageName);
            // When the map has no entry, the id is taken from the intent's extra; -1 means no id
            // is known and nothing is cancelled.
            int id = item == null ? intent.getIntExtra("notificationId", -1) : item.getId();
            if (id >= 0) {
                manager.cancel(id);
            }
        }
    }

    /**
     * Tries the market: scheme first and falls back to the https details page when no activity
     * handles it. NEW_TASK is required because the context may not be an activity, for example the
     * receiver's context.
     */
    protected void openStore(Context context, String packageName) {
        try {
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        try {
            // Any exception from posting the orientation event is printed and ignored, after the
            // store has already been opened.
            EventBus.getDefault().post(new OrientationListenerEvent(true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static class NotificationItem {
        private final int id;
        private final String packageName;
        private final String title;

        public NotificationItem(int id, String packageName, String title) {
            this.id = id;
            this.packageName = packageName;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }
}
