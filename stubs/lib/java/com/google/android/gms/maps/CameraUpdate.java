/*
 * Stand-in for Google Play Services' Maps CameraUpdate (play-services-maps is served by no
 * registry): a camera move made by CameraUpdateFactory, applied by the stand-in GoogleMap. A move
 * sets a target, a zoom level, or frames bounds with padding (a null part is left as it is).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng target;
    final Float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
