/*
 * Stand-in for Google Play Services' GoogleMap (play-services-maps is served by no registry): keeps
 * the markers and the camera (target and zoom) of a stand-in MapView, which draws the markers on a
 * plain background; no map tiles. Camera moves take effect at once (an animation's duration is
 * not waited for). Positions are projected with the Web Mercator projection on 256 dp tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final float TILE_SIZE_DP = 256f;

    private final MapView mapView;
    private final UiSettings uiSettings;
    private final List<Marker> markers = new ArrayList<>();
    private final Marker.InfoWindowHost infoWindowHost = new Marker.InfoWindowHost() {
        @Override
        public void showInfoWindow(Marker marker) {
            // Only a marker still on this map and with a title gets an info window.
            if (markers.contains(marker) && marker.getTitle() != null) {
                infoWindowMarker = marker;
                mapView.updateInfoWindow();
            }
        }
    };

    private Marker infoWindowMarker;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private CameraUpdate pendingBoundsUpdate;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private boolean loaded;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
        this.uiSettings = new UiSettings(mapView);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Called once the map view is resumed and laid out; at once (posted) if that already happened. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded && callback != null) {
            mapLoadedCallback = null;
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        mapView.updateInfoWindow();
        mapView.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, infoWindowHost);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        apply(update);
        if (callback != null) {
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    // ---- used by the stand-in MapView ----

    List<Marker> getMarkers() {
        return markers;
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    void hideInfoWindow() {
        infoWindowMarker = null;
        mapView.updateInfoWindow();
    }

    void infoWindowClicked() {
        if (infoWindowMarker != null && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    void zoomBy(float delta) {
        zoom = clampZoom(zoom + delta);
        mapView.invalidate();
    }

    /** The view is resumed and has a size: a bounds move waiting for a size is done now. */
    void onLoaded() {
        if (pendingBoundsUpdate != null) {
            frame(pendingBoundsUpdate.bounds, pendingBoundsUpdate.padding);
            pendingBoundsUpdate = null;
        }
        if (!loaded) {
            loaded = true;
            OnMapLoadedCallback callback = mapLoadedCallback;
            mapLoadedCallback = null;
            if (callback != null) {
                callback.onMapLoaded();
            }
        }
    }

    /** Screen position in view pixels of a point for the current camera and view size. */
    float[] toScreen(LatLng point) {
        double worldSize = worldSize(zoom);
        float x = (float) ((normX(point.longitude) - normX(target.longitude)) * worldSize + mapView.getWidth() / 2.0);
        float y = (float) ((normY(point.latitude) - normY(target.latitude)) * worldSize + mapView.getHeight() / 2.0);
        return new float[] {x, y};
    }

    private void apply(CameraUpdate update) {
        if (update.bounds != null) {
            // Framing needs the view size; before layout the move waits for it.
            if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
                pendingBoundsUpdate = update;
            } else {
                pendingBoundsUpdate = null;
                frame(update.bounds, update.padding);
            }
        } else {
            pendingBoundsUpdate = null;
            if (update.target != null) {
                target = update.target;
            }
            if (update.zoom != null) {
                zoom = clampZoom(update.zoom);
            }
        }
        mapView.invalidate();
    }

    private void frame(LatLngBounds bounds, int padding) {
        double west = normX(bounds.southwest.longitude);
        double east = normX(bounds.northeast.longitude);
        double north = normY(bounds.northeast.latitude);
        double south = normY(bounds.southwest.latitude);
        target = fromNormalized((west + east) / 2.0, (north + south) / 2.0);

        double width = Math.max(1, mapView.getWidth() - 2 * padding);
        double height = Math.max(1, mapView.getHeight() - 2 * padding);
        double tile = TILE_SIZE_DP * MapsInitializer.getDensity();
        double scale = Double.POSITIVE_INFINITY;
        if (east > west) {
            scale = Math.min(scale, width / ((east - west) * tile));
        }
        if (south > north) {
            scale = Math.min(scale, height / ((south - north) * tile));
        }
        zoom = Double.isInfinite(scale) ? MAX_ZOOM : clampZoom((float) (Math.log(scale) / Math.log(2)));
    }

    private static float clampZoom(float value) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
    }

    private static double worldSize(float zoom) {
        return TILE_SIZE_DP * MapsInitializer.getDensity() * Math.pow(2, zoom);
    }

    /** Longitude as a share of the world's width, 0 at -180 and 1 at 180. */
    private static double normX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a share of the Mercator world's height, 0 at the top. */
    private static double normY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng fromNormalized(double x, double y) {
        double longitude = x * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }
}
