/*
 * Marks a route's destination on the map: a MapPoiOverlay whose marker is the configuration's
 * routing-end bitmap, drawn at the given coordinate.
 */
package com.zalsano.nextel.indoors.view;

import android.graphics.Bitmap;

import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.SurfacePainterConfiguration;

public class DestPointOverlay extends MapPoiOverlay {

    public DestPointOverlay(Coordinate position) {
        super(position);
    }

    @Override
    protected Bitmap getMarker(SurfacePainterConfiguration configuration) {
        return configuration.getRoutingEnd();
    }

}
