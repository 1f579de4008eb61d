/*
 * Stand-in for the indoor-positioning SDK's IndoorsSurfaceOverlayUtil (the SDK cannot be had):
 * building millimetres to canvas pixels with the surface state's scale, zoom and map offset.
 */
package com.norlavik.surface.library;

import com.norlavik.shared.Coordinate;

public final class IndoorsSurfaceOverlayUtil {

    public static class CanvasCoordinate {
        public float x;
        public float y;

        public CanvasCoordinate(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private IndoorsSurfaceOverlayUtil() {
    }

    /**
     * The canvas pixel of a building distance of mm millimetres along one axis whose map offset is
     * mapOffset, e.g. 5000 mm at 50 mm per pixel and zoom 2 with offset -100 gives 100.
     */
    public static float buildingDistanceToCanvasAbsolute(SurfaceState state, int mm, float mapOffset) {
        return (float) (mm / (state.currentTiles.getMmPerPixel() / state.mapZoomFactor)) + mapOffset;
    }

    public static CanvasCoordinate buildingCoordinateToCanvasAbsolute(SurfaceState state, Coordinate coordinate) {
        return new CanvasCoordinate(buildingDistanceToCanvasAbsolute(state, coordinate.x, state.getMapX()),
                buildingDistanceToCanvasAbsolute(state, coordinate.y, state.getMapY()));
    }
}
