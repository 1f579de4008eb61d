package com.zalsano.nextel.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings from the settings screen: the chosen user group and whether push
 * notifications are wanted. They are kept in the app's preferences file (named after the package).
 * Every real change moves a counter, so a screen can take the counter when it opens
 * (chargeChangesTracker) and ask later whether anything changed since (checkSomethingChanged).
 */
public class SettingsController {

    /**
     * Value of getUserGroup() while no group is chosen.
     */
    private static final int NO_USER_GROUP = -1;

    private static final String PREF_USER_GROUP = "userGroup2";
    private static final String PREF_PUSH_NOTIFICATIONS_ENABLED = "pushNotificationsEnabled2";

    private static SettingsController instance;

    private static Context sAppContext;

    private int changesCount = 0;

    /**
     * Called once by CoreApplication, before any screen asks for the instance.
     */
    static void init(Context context) {
        sAppContext = context.getApplicationContext();
    }

    public static SettingsController getInstance() {
        if (instance == null) {
            synchronized (SettingsController.class) {
                if (instance == null) {
                    instance = new SettingsController();
                }
            }
        }
        return instance;
    }

    private SettingsController() {
    }

    private SharedPreferences getPreferences() {
        return sAppContext.getSharedPreferences(sAppContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public boolean isUserGroupSelected() {
        return getUserGroup() != NO_USER_GROUP;
    }

    /**
     * Id of the chosen user group, or -1 when none is chosen.
     */
    public int getUserGroup() {
        return getPreferences().getInt(PREF_USER_GROUP, NO_USER_GROUP);
    }

    public void setPrefUsergroup(int userGroupId) {
        if (getUserGroup() != userGroupId) {
            getPreferences().edit().putInt(PREF_USER_GROUP, userGroupId).commit();
            changesCount++;
        }
    }

    /**
     * Push notifications are on until the user turns them off.
     */
    public boolean isPushNotificationsEnabled() {
        return getPreferences().getBoolean(PREF_PUSH_NOTIFICATIONS_ENABLED, true);
    }

    public void setPushNotificationEnabled(boolean enabled) {
        if (isPushNotificationsEnabled() != enabled) {
            getPreferences().edit().putBoolean(PREF_PUSH_NOTIFICATIONS_ENABLED, enabled).commit();
            changesCount++;
        }
    }

    /**
     * Returns the current change count, to be handed to checkSomethingChanged later.
     */
    public int chargeChangesTracker() {
        return changesCount;
    }

    /**
     * True when a setting changed after chargeChangesTracker returned the given value.
     */
    public boolean checkSomethingChanged(int trackerIndex) {
        return changesCount != trackerIndex;
    }
}
