package com.callavio.ibeacon.monitor;

import com.callavio.ibeacon.monitor.models.BeaconMonitorState;
import com.callavio.ibeacon.monitor.models.KnownBeaconFingerprint;

import java.util.List;

/**
 * This interface represents the public part of iBeacon monitor.
 * Here user will be able to learn the current monitor state, as well as to start and stop it.
 */
public interface BeaconMonitorInterface {

    /**
     * Values for the filterType argument of setDataFiltering.
     */
    int FILTER_TYPE_MOVING_AVERAGE = 0;
    int FILTER_TYPE_ROBUST = 1;

    // ----------------------------------------------------------------------------------------------------
    // 1. Monitor initialization

    /**
     * Initialization of the monitor.
     */
    void initializeMonitor();

    /**
     * Simple Bluetooth checker. Calls might be useful, when you want check whether BT is available on this device.
     * @return is BT available or not
     */
    boolean isBtAvailable();

    /**
     * BT state checker.
     * @return is BT enabled or not
     */
    boolean isBtEnabled();

    // ----------------------------------------------------------------------------------------------------
    // 2. Setting up external parameters

    /**
     * Sets the known beacons IDs that we want to track.
     * @param devicesList the nodes of interest
     */
    void setAllBeaconsToTrack(List<KnownBeaconFingerprint> devicesList);

    void setCustomDistanceCalculator(DistanceCalculationInterface c);

    /**
     * In the Android 5 monitor, passive time is the delay between samples in milliseconds and must
     * not be negative.
     */
    void setMonitoringPeriod(long activeTime, long passiveTime);

    /**
     * Returns whether filtering was accepted. The Android 5 monitor always returns false.
     */
    boolean setDataFiltering
    (boolean useInternalFiltering, int filterType, int nSamplesWindow, int nSpacingToLooseDevice);

    // ----------------------------------------------------------------------------------------------------
    // 3. Getters

    BeaconMonitorState getMonitorState();

    // ----------------------------------------------------------------------------------------------------
    // 4. State switching

    void startMonitoring(OnBeaconMonitorListener listener);

    /**
     * In the Android 5 monitor this is only valid in TURNED_ON and throws IllegalStateException
     * otherwise.
     */
    void stopMonitoring();

    // ----------------------------------------------------------------------------------------------------
    // Debugging

    void enableLogging(boolean isDebugging, String tag);

}
