/*
 * Map POI overlay at a given coordinate whose marker bitmap is the routing-start image from the
 * surface painter configuration.
 */
package com.zalsano.nextel.indoors.view;

import android.graphics.Bitmap;

import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.SurfacePainterConfiguration;

public class RouteStartPointOverlay extends MapPoiOverlay {

    public RouteStartPointOverlay(Coordinate position) {
	super(position);
    }

    @Override
    protected Bitmap getMarker(SurfacePainterConfiguration configuration) {
	return configuration.getRoutingStart();
    }

}
