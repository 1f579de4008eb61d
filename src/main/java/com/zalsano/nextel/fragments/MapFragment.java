/*
 * Puts a MapView inside a fragment and passes the fragment's lifecycle on to it. onCreateView
 * creates and resumes the view and takes its GoogleMap. onActivityCreated then reads the position
 * from the host activity's intent and sets the marker and camera, so it relies on map having been
 * set by onCreateView. onResume, onPause, onDestroy and onLowMemory forward the same events to the
 * MapView, each skipped when no view was made.
 */
package com.zalsano.nextel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsano.nextel.R;
import com.zalsano.nextel.utils.ActivityUnits;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map of one place: the point given by the host activity's "latitude"/"longitude" extras, centred
 * at zoom 15 with one marker titled by its "title" extra.
 */
public class MapFragment extends BaseFragment {

    private GoogleMap map;

    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mapView = (MapView) inflater.inflate(R.layout.map_fragment, container,
                false);

        mapView.onCreate(savedInstanceState);
        // Resumed right away so the map renders inside this fragment.
        mapView.onResume();

        map = mapView.getMap();
        // disable rotating on map
        map.getUiSettings().setRotateGesturesEnabled(false);

        return mapView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Prepares the map factories, such as the marker and camera updates used below, before any
        // of them is built.
        MapsInitializer.initialize(getActivity());

        Intent intent = getActivity().getIntent();
        // A missing extra falls back to 0, so an intent without coordinates centres the map on
        // latitude 0, longitude 0.
        LatLng latLng = new LatLng(intent.getDoubleExtra(ActivityUnits.LATITUDE, 0),
                intent.getDoubleExtra(ActivityUnits.LONGITUDE, 0));

        map.addMarker(new MarkerOptions().position(latLng)
                .title(intent.getStringExtra(ActivityUnits.TITLE)));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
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
            // The view is paused before the fragment's own onPause, which is the reverse of the
            // order used in onResume.
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            // The view is destroyed with the fragment in onDestroy, not in onDestroyView, so it
            // stays alive while the fragment does.
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }
}
