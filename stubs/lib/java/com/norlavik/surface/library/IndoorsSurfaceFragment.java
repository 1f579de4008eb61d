/*
 * Stand-in for the indoor-positioning SDK's IndoorsSurfaceFragment (the SDK cannot be had): hosts
 * the map surface and, once its view exists, joins the SDK instance with the settings of the
 * IndoorsFactory.Builder it was built with (which runs the licence check if no instance is
 * connected yet). When the SDK reports the located building loaded, the fragment takes its floors
 * (showing the lowest one unless automatic floor selection is off) before the app's listener is
 * told.
 */
package com.norlavik.surface.library;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.IndoorsLocationListener;
import com.norlavik.library.callbacks.LoadingBuildingStatus;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;

import java.util.Collections;
import java.util.List;

public class IndoorsSurfaceFragment extends Fragment {

    private SurfacePainterConfiguration configuration;
    private IndoorsFactory.Builder indoorsBuilder;
    private final SurfaceState surfaceState = new SurfaceState();
    private IndoorsSurface surface;
    private Building building;
    private ViewMode viewMode;
    private boolean autoSelectFloor = true;
    private boolean joined;

    public IndoorsSurfaceFragment() {
    }

    void setUp(SurfacePainterConfiguration configuration, IndoorsFactory.Builder indoorsBuilder) {
        this.configuration = configuration;
        this.indoorsBuilder = indoorsBuilder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (configuration == null) {
            configuration = new SurfacePainterConfiguration();
        }
        surface = new IndoorsSurface(getActivity(), configuration, surfaceState);
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (indoorsBuilder != null && !joined) {
            joined = true;
            indoorsBuilder.setUserInteractionListener(new SurfaceListener(indoorsBuilder.getUserInteractionListener()));
            indoorsBuilder.build();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (surface != null) {
            surface.destroyOverlays();
            surface = null;
        }
    }

    /**
     * The floor shown, or null before one is shown.
     */
    public Floor getCurrentFloor() {
        return surfaceState.currentFloor;
    }

    public SurfaceState getSurfaceState() {
        return surfaceState;
    }

    public IndoorsSurface getIndoorsSurface() {
        return surface;
    }

    /**
     * The floors of the located building; empty until it is loaded.
     */
    public List<Floor> getFloors() {
        return building != null ? building.getFloors() : Collections.<Floor>emptyList();
    }

    /**
     * Shows the floor of that level; nothing happens when the building has no such level.
     */
    public void setFloor(int level) {
        Floor floor = building != null ? building.getFloorByLevel(level) : null;
        if (floor == null) {
            return;
        }
        surfaceState.currentFloor = floor;
        surfaceState.currentTiles = new SurfaceState.Tiles(floor.getDefaultMap().getMmPerPixelBase());
        if (surface != null) {
            surface.floorShown();
        }
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Whether the surface picks the floor by itself (when the building loads and when the user's
     * floor changes).
     */
    public void setAutoSelectFloor(boolean autoSelectFloor) {
        this.autoSelectFloor = autoSelectFloor;
    }

    private class SurfaceListener implements IndoorsLocationListener {
        private final IndoorsLocationListener app;

        SurfaceListener(IndoorsLocationListener app) {
            this.app = app;
        }

        @Override
        public void loadingBuilding(LoadingBuildingStatus status) {
            if (app != null) app.loadingBuilding(status);
        }

        @Override
        public void buildingLoaded(Building loaded) {
            building = loaded;
            if (autoSelectFloor && surfaceState.currentFloor == null && !loaded.getFloors().isEmpty()) {
                setFloor(loaded.getFloors().get(0).getLevel());
            }
            if (app != null) app.buildingLoaded(loaded);
        }

        @Override
        public void onError(IndoorsException e) {
            if (app != null) app.onError(e);
        }

        @Override
        public void leftBuilding(Building left) {
            if (app != null) app.leftBuilding(left);
        }

        @Override
        public void positionUpdated(Coordinate userPosition, int accuracy) {
            if (app != null) app.positionUpdated(userPosition, accuracy);
        }

        @Override
        public void orientationUpdated(float orientation) {
            if (app != null) app.orientationUpdated(orientation);
        }

        @Override
        public void changedFloor(int floor, String floorString) {
            if (autoSelectFloor) {
                setFloor(floor);
            }
            if (app != null) app.changedFloor(floor, floorString);
        }

        @Override
        public void enteredZones(List<Zone> zones) {
            if (app != null) app.enteredZones(zones);
        }
    }
}
