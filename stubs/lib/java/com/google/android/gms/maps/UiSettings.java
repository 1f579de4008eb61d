/*
 * Stand-in for Google Play Services' Maps UiSettings (play-services-maps is served by no
 * registry): the stand-in MapView shows its zoom buttons only while zoom controls are enabled.
 * The stand-in map has no rotation, so the rotate-gesture setting is only kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private final MapView mapView;
    private boolean zoomControlsEnabled = true;
    private boolean rotateGesturesEnabled = true;

    UiSettings(MapView mapView) {
        this.mapView = mapView;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        mapView.updateZoomControls();
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }
}
