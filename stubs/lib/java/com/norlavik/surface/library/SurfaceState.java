/*
 * Stand-in for the indoor-positioning SDK's SurfaceState (the SDK cannot be had): what the map
 * surface shows. A building point of x millimetres is drawn at
 * x / (currentTiles.getMmPerPixel() / mapZoomFactor) + getMapX() canvas pixels (y likewise with
 * getMapY()).
 */
package com.norlavik.surface.library;

import com.norlavik.library.model.Floor;
import com.norlavik.shared.Coordinate;

import java.util.ArrayList;
import java.util.List;

public class SurfaceState {

    /**
     * The map tiles of the floor shown: their scale in millimetres per pixel at zoom 1.
     */
    public static class Tiles {
        private final double mmPerPixel;

        public Tiles(double mmPerPixel) {
            this.mmPerPixel = mmPerPixel;
        }

        public double getMmPerPixel() {
            return mmPerPixel;
        }
    }

    public Floor currentFloor;
    public Tiles currentTiles;
    public float mapZoomFactor = 1f;
    public boolean overviewMode;
    /**
     * Millimetres within which a position would be drawn on the routing path.
     */
    public int snapThreshold;

    private float mapX;
    private float mapY;
    private List<Coordinate> routingPath;
    private boolean snapToRoutingPath;

    public float getMapX() {
        return mapX;
    }

    public float getMapY() {
        return mapY;
    }

    public void setMapXY(float mapX, float mapY) {
        this.mapX = mapX;
        this.mapY = mapY;
    }

    /**
     * The path the surface draws itself; null for none.
     */
    public void setRoutingPath(List<Coordinate> path, boolean snapPosition) {
        routingPath = path != null ? new ArrayList<Coordinate>(path) : null;
        snapToRoutingPath = path != null && snapPosition;
    }

    public void setRoutingPath(List<Coordinate> path) {
        setRoutingPath(path, false);
    }

    List<Coordinate> getRoutingPath() {
        return routingPath;
    }
}
