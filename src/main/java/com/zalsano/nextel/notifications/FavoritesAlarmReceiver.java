/*
 * Receives the favorites alarm broadcast and starts FavoritesSendService, which does the sending
 * and then reschedules or cancels the alarm.
 */
package com.zalsano.nextel.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FavoritesAlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_SEND_FAVORITES_ALARM =
            "com.zalsano.nextel.ACTION_SEND_FAVORITES_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, FavoritesSendService.class));
    }

}
