package com.callavio.ibeacon.monitor;

import android.util.SparseArray;

import com.callavio.ibeacon.monitor.models.GeneralBeaconSample;
import com.callavio.ibeacon.monitor.models.KnownBeaconFingerprint;

import java.util.List;

/**
 * Registered via the monitor's startMonitoring() method,
 * an object can receive data or other messages from the monitor instance.
 *
 * All methods are called from worker thread and must not be performance consuming.
 * It is recommended to put the code that handles the event to some other thread
 */
public interface OnBeaconMonitorListener {
    /**
     * This monitor calls it on its worker thread once the state is TURNED_ON, before the first
     * scan.
     */
    void onStartMonitoring();
    /**
     * Called after the timer is cancelled and just before the worker's looper quits.
     */
    void onStopMonitoring();
    /**
     * This monitor passes the active scan duration in ms and a counter of 0.
     */
    void onStartScanning(long noDiscoveriesTrashHold, int scanCounter);
    /**
     * This monitor passes the passive gap in ms as the first argument and 0 for the others.
     */
    void onStopScanning(long scanningTime, long nextScanningTime, int scanCounter);
    void onBeaconsDiscovered(List<KnownBeaconFingerprint> fingerprints,
                             SparseArray<GeneralBeaconSample> processedBeacons,
                             List<GeneralBeaconSample> samples);
}
