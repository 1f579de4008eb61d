/*
 * Starts the upload service with source "alarm", the same service the network receiver starts with
 * "inet_change".
 */
package com.zalsano.nextel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadSuggestAndSwipeAlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_NAME_FOR_INTENT = "ACTION_UPLOAD_SUGGEST_AND_SWIPE_ALARM";

    public UploadSuggestAndSwipeAlarmReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, UploadSuggestAndSwipeService.class)
            .putExtra("start_source", "alarm"));
    }

}
