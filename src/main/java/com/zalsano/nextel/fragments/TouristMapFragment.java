/*
 * Shows tourist points from the local database as markers on a map and opens a details screen when
 * a marker's info window is tapped. onCreateView builds the MapView and gets the map.
 * onActivityCreated registers the listeners and fills in markers through initMarkers. A call to
 * focusToDefault or focusOnTourist that arrives before the map reports it has loaded is stored in
 * shouldShow, where -1 means the configured default area. The load callback then replays it once.
 * mapIcons links each added marker back to its model and is rebuilt together with the map's
 * markers.
 */
package com.zalsano.nextel.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.TouristInfoDetailsActivity;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.TouristInfoModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.LocalizationUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class TouristMapFragment extends BaseFragment {

    private GoogleMap map;

    private MapView mapView;

    /**
     * Links each displayed marker to the tourist it stands for. It is cleared together with the
     * map in initMarkers, so lookups from the info window listener and from focusOnTourist match
     * what is on screen.
     */
    private HashMap<Marker, TouristInfoModel> mapIcons = new HashMap();

    /**
     * Holds a pending focus request: null means none, a negative value means the default area, and
     * any other value is a tourist id. Each early call overwrites it, so only the latest request
     * before load survives.
     */
    private Integer shouldShow = null;

    /**
     * Set only by the map's loaded callback; until then focus calls are deferred instead of moving
     * the camera.
     */
    private boolean isInitialized = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mapView = (MapView) inflater.inflate(R.layout.map_fragment, container,
                false);

        // The MapView needs its lifecycle forwarded. onCreate and onResume are called here so the
        // map can be fetched right away, and getMap may still return null, which later code
        // checks.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        map = mapView.getMap();

        if (map != null) {
            map.getUiSettings().setZoomControlsEnabled(false);
            // disable rotating on map
            map.getUiSettings().setRotateGesturesEnabled(false);
        }

        return mapView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MapsInitializer.initialize(getActivity());

        // Without a map there is nothing to attach listeners to, and no markers are loaded.
        if (map == null) {
            return;
        }

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                // Markers missing from mapIcons, such as the one focusToDefault adds, show an
                // error toast instead of opening details.
                if (mapIcons.containsKey(marker)) {
                    // The activity, not the fragment, starts the details screen, so it receives
                    // the result for request code 102.
                    getActivity().startActivityForResult(
                            new Intent(getActivity(),
                                    TouristInfoDetailsActivity.class).putExtra("id",
                                    mapIcons.get(marker).getId()), 102);
                } else {
                    Toast.makeText(getActivity(), R.string.map_loading_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Replays a request made before load and then clears it so it runs only once. For
                // example, focusOnTourist(7) called early stores 7, and here focusOnTourist(7)
                // runs again with isInitialized now true.
                isInitialized = true;
                if (shouldShow != null) {
                    if (shouldShow < 0) {
                        focusToDefault();
                    } else {
                        focusOnTourist(shouldShow);
                    }
                    shouldShow = null;
                }
            }
        });
        initMarkers();

    }

    /**
     * Rebuilds every marker from the tourist table and needs a non-null map. Any exception is
     * printed and swallowed, and the database helper is released in finally whether or not the
     * load succeeded.
     */
    public void initMarkers() {
        final SQLiteDataHelper db = getHelperInternal();

        try {
            mapIcons.clear();
            map.clear();
            List<TouristInfoModel> markers = db.getTouristDAO().queryForAll();
            LocalizationUtils.filter(markers);
            for (TouristInfoModel tourist : markers) {
                // Only tourists flagged for the info list get a marker, but the camera zoom below
                // runs regardless.
                if (tourist.isDisplayInInfoList()) {
                    LatLng latLng = new LatLng(tourist.getLatitude(), tourist.getLongitude());
                    MarkerOptions markerOption = new MarkerOptions().position(latLng)
                            .title(tourist.getTitle());
                    // A custom icon is used only when both the map icon and its image exist;
                    // otherwise the marker keeps the default pin.
                    if (tourist.getMapIcon() != null) {
                        if (tourist.getMapIcon().getImage() != null) {
                            int imageId = tourist.getMapIcon().getImage().getId();
                            File imageFile = ImageUtils.getImageFile(imageId);

                            addIconToMarkerOptions(markerOption, imageFile);
                        }
                    }
                    Marker marker = map.addMarker(markerOption);
                    mapIcons.put(marker, tourist);
                }
            }
            // Zooms to level 5 over 2000 ms around the current centre, without fitting the
            // markers.
            map.animateCamera(CameraUpdateFactory.zoomTo(5),
                    2000, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                releaseHelperInternal();
            }
        }

    }

    /**
     * Before load, this only records -1 so the load callback calls it again. After load, it reads
     * the config row with id 0 and frames a rectangle around the configured centre, with a plain
     * marker at that centre.
     */
    public void focusToDefault() {
        if (!isInitialized) {
            shouldShow = -1;
        }else {
            final SQLiteDataHelper db = getHelperInternal();

            try {
                ConfigModel config = db.getConfigDAO().queryForId(0);

                double latitude = config.getMapLatitude();
                double longitude = config.getMapLongitude();
                double latitudeDelta = config.getMapLatitudeDelta();
                double longitudeDelta = config.getMapLongitudeDelta();

                LatLng latLng = new LatLng(latitude, longitude);

                MarkerOptions markerOptions = new MarkerOptions().position(latLng);

                map.addMarker(markerOptions);

                // The four corners are the centre plus or minus each delta. For example, centre
                // (10, 20) with deltas 1 and 2 gives latitude 9 to 11 and longitude 18 to 22.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                double testval = latitude + latitudeDelta;
                builder.include(new LatLng(testval, longitude + longitudeDelta));
                builder.include(new LatLng(latitude + latitudeDelta, longitude - longitudeDelta));
                builder.include(new LatLng(latitude - latitudeDelta, longitude - longitudeDelta));
                builder.include(new LatLng(latitude - latitudeDelta, longitude + longitudeDelta));
                builder.include(latLng);

                LatLngBounds bounds = builder.build();

                int padding = 0;

                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                // The same update is applied instantly and then animated, so the view ends on
                // these bounds with padding 0.
                map.moveCamera(cu);
                map.animateCamera(cu);

                // The camera still moves when offline; the toast only warns.
                if (!Network.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.network_unavailable,
                            Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Adds prepared icon to marker options
     *
     * @param mDefaultMarkerOption marker options without icon
     * @param imageFile            file with image
     */
    private void addIconToMarkerOptions(MarkerOptions mDefaultMarkerOption, File imageFile) {
        // A missing or empty file, or one that fails to decode, is skipped, and the marker keeps
        // its default icon.
        if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
            Bitmap originalBmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            if (originalBmp == null) {
                return;
            }
            // The bitmap is stretched to 36 by 41 dp converted to pixels, without filtering and
            // without keeping the original aspect ratio.
            int width = (int) ImageUtils.dpToPx(getActivity(), 36);
            int height = (int) ImageUtils.dpToPx(getActivity(), 41);
            Bitmap scaledBmp = Bitmap.createScaledBitmap(originalBmp, width, height, false);
            mDefaultMarkerOption.icon(BitmapDescriptorFactory.fromBitmap(scaledBmp));
        }
    }

    /**
     * Once the map has loaded, scans the markers for the first one whose tourist id matches, then
     * centres on it at zoom 15 and opens its info window. If nothing matches, the camera stays
     * where it is. Before load, it only stores the id for the load callback.
     */
    public void focusOnTourist(int idOfTourist) {
        if (isInitialized) {
            if (!Network.isNetworkAvailable(getActivity())) {
                Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT)
                        .show();
            }
            for (Marker m : mapIcons.keySet()) {
                if (mapIcons.get(m).getId() == idOfTourist) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), 15));
                    map.animateCamera(CameraUpdateFactory.zoomTo(15),
                            2000, null);
                    m.showInfoWindow();
                    break;
                }
            }
        }else {
            shouldShow = idOfTourist;
        }
    }

}
