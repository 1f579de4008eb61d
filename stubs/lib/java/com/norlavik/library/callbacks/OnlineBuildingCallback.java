/*
 * Stand-in for the indoor-positioning SDK's OnlineBuildingCallback (the SDK cannot be had):
 * receives the buildings the SDK could download (possibly none).
 */
package com.norlavik.library.callbacks;

import com.norlavik.library.model.Building;

import java.util.ArrayList;

public interface OnlineBuildingCallback {

    void setOnlineBuildings(ArrayList<Building> buildings);
}
