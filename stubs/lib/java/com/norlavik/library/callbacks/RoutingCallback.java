/*
 * Stand-in for the indoor-positioning SDK's RoutingCallback (the SDK cannot be had): receives a
 * route as waypoints from the start to the destination, or why none was found.
 */
package com.norlavik.library.callbacks;

import com.norlavik.library.IndoorsException;
import com.norlavik.shared.Coordinate;

import java.util.ArrayList;

public interface RoutingCallback {

    void setRoute(ArrayList<Coordinate> wayPoints);

    void onError(IndoorsException e);
}
