/*
 * Stand-in for Google Play Services' MapsInitializer (play-services-maps is served by no
 * registry): takes the screen density that the stand-in map's projection (256 dp tiles) and
 * marker sizes use. Answers 0 (ConnectionResult.SUCCESS): the stand-in map needs no service.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private static float density = 1f;

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        return 0;
    }

    static synchronized float getDensity() {
        return density;
    }
}
