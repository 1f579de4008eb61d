/*
 * Fixed reference point for navigation: the constructor scales three relative coordinates by one
 * factor and rounds them once, the getters return those stored values, and compareTo orders points
 * by their distance from the origin.
 */
package com.callavio.ibeacon.core;

import com.callavio.ibeacon.navigation.model.NavigatingBeaconInterface;

public class NavBeaconRefPoint implements NavigatingBeaconInterface {
    private int Xmm, Ymm, Zmm;
    private int beaconId;

    public NavBeaconRefPoint(int beaconId, int relativeX, int relativeY, int relativeZ, float XYMMScale) {
        this.beaconId = beaconId;
        // Each axis is multiplied by the same float factor and rounded to the nearest int, so
        // relativeX 12 with scale 2.5 stores 30.
        Xmm = Math.round(relativeX * XYMMScale);
        Ymm = Math.round(relativeY * XYMMScale);
        Zmm = Math.round(relativeZ * XYMMScale);
    }

    @Override
    public int getBeaconId() {
        return beaconId;
    }

    @Override
    public int getXmillimeter() {
        return Xmm;
    }

    @Override
    public int getYmillimeter() {
        return Ymm;
    }

    @Override
    public int getZmillimeter() {
        return Zmm;
    }

    /**
     * Orders points by straight-line distance from the origin, so (3000,4000,0) measures 5000.
     * Only identical coordinates return 0. Ties at equal distance are ordered by X, then Y, then Z.
     */
    @Override
    public int compareTo(NavigatingBeaconInterface another) {
        if (Xmm == another.getXmillimeter() && Ymm == another.getYmillimeter() && Zmm == another.getZmillimeter()) {
            return 0;
        } else {
            // Each coordinate is cast to double before squaring, so large coordinates cannot
            // overflow int arithmetic.
            double distanceToTheBeaconThis = Math.sqrt((double) Xmm * Xmm + (double) Ymm * Ymm + (double) Zmm * Zmm);
            // The other point's distance is also computed in double, through Math.pow.
            double distanceToTheBeaconAnother = Math.sqrt(
                    Math.pow(another.getXmillimeter(), 2)
                            + Math.pow(another.getYmillimeter(), 2)
                            + Math.pow(another.getZmillimeter(), 2)
            );

            // For example, (3,4,0) and (4,3,0) both measure 5 and fall through to the X
            // comparison, so the first point sorts before the second.
            if (distanceToTheBeaconThis != distanceToTheBeaconAnother) {
                return Double.compare(distanceToTheBeaconThis, distanceToTheBeaconAnother);
            }
            int result = Integer.compare(Xmm, another.getXmillimeter());
            if (result == 0) {
                result = Integer.compare(Ymm, another.getYmillimeter());
            }
            return result != 0 ? result : Integer.compare(Zmm, another.getZmillimeter());
        }
    }
}
