/*
 * Starts the upload service with source "inet_change" only when the network goes from unavailable
 * to available. The last seen availability is kept in CoreApplication and updated on every
 * broadcast, so repeated broadcasts with no change start nothing.
 */
package com.zalsano.nextel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalsano.nextel.core.CoreApplication;
import com.zalsano.nextel.network.Network;

public class NetworkStateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean state = Network.isNetworkAvailable(context);
        if (!CoreApplication.getPrevNetworkAvailableState() && state) { // became available
            Log.d("UploadSuggest", "Network receiver: Become available");
            context.startService(new Intent(context, UploadSuggestAndSwipeService.class)
                .putExtra("start_source", "inet_change"));

        } else if (CoreApplication.getPrevNetworkAvailableState() && !state) { // connection lost
            Log.d("UploadSuggest", "Network receiver: Connection lost");
        } else { // no changes
            Log.d("UploadSuggest", "Network receiver: No availability state changed");
        }
        // Updated on every path, so the next broadcast compares against this one.
        CoreApplication.setPrevNetworkAvailableState(state);
    }
}
