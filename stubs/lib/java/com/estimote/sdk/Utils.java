/*
 * Stand-in for the Estimote SDK's Utils (the SDK is served by no registry): distance and proximity
 * of a beacon from its RSSI and measured power with the log-distance path-loss model,
 * d = 10 ^ ((measuredPower - rssi) / (10 * n)) metres, n = 2 (free space). An RSSI of 0 means no
 * reading: the distance is then -1 and the proximity UNKNOWN.
 */
package com.estimote.sdk;

public class Utils {

    private static final double PATH_LOSS_EXPONENT = 2.0;

    public enum Proximity {
        UNKNOWN, IMMEDIATE, NEAR, FAR
    }

    private Utils() {
    }

    /** Estimated distance to the beacon in metres, or -1 when the beacon gave no RSSI. */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0) {
            return -1.0;
        }
        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / (10.0 * PATH_LOSS_EXPONENT));
    }

    /** Proximity zone of the beacon: below 0.5 m immediate, below 3 m near, farther far. */
    public static Proximity computeProximity(Beacon beacon) {
        double distance = computeAccuracy(beacon);
        if (distance < 0) {
            return Proximity.UNKNOWN;
        }
        if (distance < 0.5) {
            return Proximity.IMMEDIATE;
        }
        if (distance < 3.0) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }
}
