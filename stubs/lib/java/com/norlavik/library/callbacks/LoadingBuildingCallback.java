/*
 * Stand-in for the indoor-positioning SDK's LoadingBuildingCallback (the SDK cannot be had):
 * progress and end of loading one building.
 */
package com.norlavik.library.callbacks;

import com.norlavik.library.IndoorsException;
import com.norlavik.library.model.Building;

public interface LoadingBuildingCallback {

    void loadingBuilding(LoadingBuildingStatus loadingBuildingStatus);

    void buildingLoaded(Building building);

    void onError(IndoorsException indoorsException);
}
