/*
 * Stand-in for the indoor-positioning SDK's Floor (the SDK cannot be had): one level of a
 * building, with its map (size in pixels and scale in millimetres per pixel) and the portals
 * (stairs, lifts) that lead to other levels, at millimetre positions.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Floor implements Parcelable {

    /**
     * The map of a floor: width and height in pixels, mmPerPixel millimetres of the building per
     * pixel.
     */
    public static class FloorMap {
        private final double mmPerPixel;
        private final int width;
        private final int height;

        public FloorMap(double mmPerPixel, int width, int height) {
            this.mmPerPixel = mmPerPixel;
            this.width = width;
            this.height = height;
        }

        public double getMmPerPixelBase() {
            return mmPerPixel;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * A portal of this floor at (x, y) millimetres.
     */
    public static class Portal {
        private final int id;
        private final int x;
        private final int y;

        public Portal(int id, int x, int y) {
            this.id = id;
            this.x = x;
            this.y = y;
        }

        public int getId() {
            return id;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    private final int level;
    private final String name;
    private final FloorMap defaultMap;
    private final List<Portal> portals;

    public Floor(int level, String name, FloorMap defaultMap, List<Portal> portals) {
        this.level = level;
        this.name = name;
        this.defaultMap = defaultMap;
        this.portals = new ArrayList<Portal>(portals);
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public FloorMap getDefaultMap() {
        return defaultMap;
    }

    public List<Portal> getPortals() {
        return Collections.unmodifiableList(portals);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(level);
        dest.writeString(name);
        dest.writeDouble(defaultMap.getMmPerPixelBase());
        dest.writeInt(defaultMap.getWidth());
        dest.writeInt(defaultMap.getHeight());
        dest.writeInt(portals.size());
        for (Portal p : portals) {
            dest.writeInt(p.getId());
            dest.writeInt(p.getX());
            dest.writeInt(p.getY());
        }
    }

    public static final Creator<Floor> CREATOR = new Creator<Floor>() {
        @Override
        public Floor createFromParcel(Parcel in) {
            int level = in.readInt();
            String name = in.readString();
            FloorMap map = new FloorMap(in.readDouble(), in.readInt(), in.readInt());
            int n = in.readInt();
            List<Portal> portals = new ArrayList<Portal>(n);
            for (int i = 0; i < n; i++) {
                portals.add(new Portal(in.readInt(), in.readInt(), in.readInt()));
            }
            return new Floor(level, name, map, portals);
        }

        @Override
        public Floor[] newArray(int size) {
            return new Floor[size];
        }
    };
}
