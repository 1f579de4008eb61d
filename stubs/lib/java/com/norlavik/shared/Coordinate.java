/*
 * Stand-in for the indoor-positioning SDK's Coordinate (the SDK cannot be had): a point of a
 * building in millimetres (x, y) on the floor of level z, with a free score (the app keeps a zoom
 * factor in it).
 */
package com.norlavik.shared;

public class Coordinate {

    public int x;
    public int y;
    public int z;
    public double score;

    public Coordinate(int x, int y, int z) {
        this(x, y, z, 0d);
    }

    public Coordinate(int x, int y, int z, double score) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.score = score;
    }

    public Coordinate(Coordinate other) {
        this(other.x, other.y, other.z, other.score);
    }

    @Override
    public String toString() {
        return "Coordinate(x=" + x + "mm, y=" + y + "mm, z=" + z + ", score=" + score + ")";
    }
}
