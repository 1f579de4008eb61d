/*
 * Stand-in for the indoor-positioning SDK's DebugSettings (the SDK cannot be had): where the SDK's
 * RestClient sends its requests (the licence check). The one setting that points it at another
 * server, such as the licence server stand-in of a test host, is the system property
 * nextel.indoorsLicenceServer, e.g. "http://127.0.0.1:8081/". Unset, the URL written in
 * RestClient stands.
 */
package com.norlavik.library;

import android.content.Context;

public final class DebugSettings {

    public static final String SERVER_URL_PROPERTY = "nextel.indoorsLicenceServer";

    private DebugSettings() {
    }

    /**
     * The server to use instead of RestClient's own, or null to keep it.
     */
    public static String getServerUrl(Context context) {
        return System.getProperty(SERVER_URL_PROPERTY);
    }

    /**
     * The REST path to use; no other path is set up, so it is always the default.
     */
    public static String getServerPath(String defaultPath, Context context) {
        return defaultPath;
    }
}
