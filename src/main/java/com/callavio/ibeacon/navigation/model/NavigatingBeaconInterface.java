/*
 * Beacon contract: an integer ID, integer X, Y and Z coordinates, and a natural ordering.
 */
package com.callavio.ibeacon.navigation.model;

public interface NavigatingBeaconInterface extends Comparable<NavigatingBeaconInterface>{

    int getBeaconId();

    int getXmillimeter();

    int getYmillimeter();

    int getZmillimeter();

}
