package com.callavio.ibeacon.monitor.models;

/**
 * Define 3 area around a known beacon instance + none of them
 *
 */
public enum ProximityArea {
    /**
     * Listed from out of range to closest. GeneralBeaconSample.isInProximityArea treats the areas
     * as nested.
     */
    NOT_IN_RANGE, AREA_FAR, AREA_NEAR, AREA_IMMEDIATE
}
