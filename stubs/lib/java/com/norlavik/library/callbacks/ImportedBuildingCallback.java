/*
 * Stand-in for the indoor-positioning SDK's ImportedBuildingCallback (the SDK cannot be had):
 * receives the buildings found in the map directories (possibly none).
 */
package com.norlavik.library.callbacks;

import com.norlavik.library.model.Building;

import java.util.ArrayList;

public interface ImportedBuildingCallback {

    void setImportedBuildings(ArrayList<Building> buildings);
}
