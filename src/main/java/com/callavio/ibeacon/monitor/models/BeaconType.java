package com.callavio.ibeacon.monitor.models;

/**
 * Hardware/software brand - defines a beacon instance as a general beacon or a vendor specific one.
 *
 */
public enum BeaconType {
    /**
     * ESTIMOTE is assigned when a sample is built from an Estimote SDK Beacon.
     */
    GENERAL, KONTAKT_IO, ESTIMOTE
}
