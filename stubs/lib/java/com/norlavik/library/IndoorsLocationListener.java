/*
 * Stand-in for the indoor-positioning SDK's IndoorsLocationListener (the SDK cannot be had): the
 * app's listener for the building it is located in, the user's position, floor and zones.
 */
package com.norlavik.library;

import com.norlavik.library.callbacks.LoadingBuildingCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;

import java.util.List;

public interface IndoorsLocationListener extends LoadingBuildingCallback {

    void leftBuilding(Building building);

    void positionUpdated(Coordinate userPosition, int accuracy);

    void orientationUpdated(float orientation);

    void changedFloor(int floor, String floorString);

    void enteredZones(List<Zone> zones);
}
