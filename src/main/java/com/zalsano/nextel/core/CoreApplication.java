package com.zalsano.nextel.core;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.service.ScreenOnOffReceiver;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Application class of the app (named in the manifest). It keeps the analytics trackers, the last
 * known network state for NetworkStateBroadcastReceiver, hands its context to
 * SettingsController, whose getInstance() takes none, and registers ScreenOnOffReceiver for the
 * life of the process (screen on and off reach only receivers registered at run time).
 */
public class CoreApplication extends Application {

    /**
     * Analytics property the screens are reported to.
     */
    private static final String PROPERTY_ID = "YOUR_GA_PROPERTY_ID";

    /**
     * Trackers the app uses. Only the app tracker is asked for.
     */
    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Network availability seen by the last connectivity broadcast; set at start from the current
     * state, so the first broadcast only reports a real change.
     */
    private static boolean prevNetworkAvailableState;

    @Override
    public void onCreate() {
        super.onCreate();
        prevNetworkAvailableState = Network.isNetworkAvailable(this);
        SettingsController.init(this);
        IntentFilter screenOnOff = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOnOff.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenOnOffReceiver(), screenOnOff);
    }

    /**
     * The tracker is created on first use and kept for the life of the process.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTrackers.put(trackerId, analytics.newTracker(PROPERTY_ID));
        }
        return mTrackers.get(trackerId);
    }

    public static boolean getPrevNetworkAvailableState() {
        return prevNetworkAvailableState;
    }

    public static void setPrevNetworkAvailableState(boolean state) {
        prevNetworkAvailableState = state;
    }
}
