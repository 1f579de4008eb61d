package com.callavio.ibeacon.navigation.model;

import com.callavio.ibeacon.monitor.models.GeneralBeaconSample;

/**
 * A map beacon's position together with the distance measured to it, all in millimetres. The
 * sample's distance comes in meters. Ordered by distance, nearest first.
 */
public class DistancePoint3D implements Comparable<DistancePoint3D> {

    private int id;
    private int Xmm;
    private int Ymm;
    private int Zmm;
    private int distance;

    public DistancePoint3D(NavigatingBeaconInterface beacon, GeneralBeaconSample sample) {
        this.id = beacon.getBeaconId();
        this.Xmm = beacon.getXmillimeter();
        this.Ymm = beacon.getYmillimeter();
        this.Zmm = beacon.getZmillimeter();
        this.distance = (int) Math.round(sample.getDistance() * 1000);
    }

    public int getId() {
        return id;
    }

    public int getX() {
        return Xmm;
    }

    public int getY() {
        return Ymm;
    }

    public int getZ() {
        return Zmm;
    }

    public int getDistance() {
        return distance;
    }

    @Override
    public int compareTo(DistancePoint3D that) {
        return distance < that.distance ? -1 : (distance == that.distance ? 0 : 1);
    }

    @Override
    public String toString() {
        return id + ":" + distance;
    }
}
