/*
 * Stand-in for Google Play Services' Maps Marker (play-services-maps is served by no registry):
 * a marker on the stand-in GoogleMap. Markers compare by identity, so they can key a map.
 * showInfoWindow() asks the map that owns the marker to show the marker's title.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map side of a marker: the stand-in GoogleMap shows the info window. */
    public interface InfoWindowHost {
        void showInfoWindow(Marker marker);
    }

    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final InfoWindowHost host;

    public Marker(MarkerOptions options, InfoWindowHost host) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.host = host;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Read by the stand-in MapView for the info window. */
    public String getTitle() {
        return title;
    }

    /** Read by the stand-in MapView; null means the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
