/*
 * Forwards every broadcast it receives to the shared MarketNotificationManager, which handles
 * notification taps and dismissals.
 */
package com.bravebex.market.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MarketNotificationManager.getInstance().handleIntent(context, intent);
    }
}
