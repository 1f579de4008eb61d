/*
 * Stand-in for the indoor-positioning SDK's IndoorsSurfaceOverlay (the SDK cannot be had): a layer
 * the app draws on the map surface. The surface initializes it with its painter configuration when
 * it is added, paints it after the floor on every draw, and destroys it when the surface goes.
 */
package com.norlavik.surface.library;

import android.graphics.Canvas;

public interface IndoorsSurfaceOverlay {

    void initialize(SurfacePainterConfiguration configuration);

    void paint(Canvas canvas, SurfaceState surfaceState);

    void destroy();
}
