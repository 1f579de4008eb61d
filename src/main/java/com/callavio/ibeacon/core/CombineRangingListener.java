/*
 * Callback contract for a ranging consumer: it receives the visible known beacons, a sparse array
 * of samples and the samples tied to actions, plus readiness changes per beacon type.
 */
package com.callavio.ibeacon.core;

import android.util.SparseArray;

import com.callavio.ibeacon.monitor.models.BeaconType;
import com.callavio.ibeacon.monitor.models.GeneralBeaconSample;
import com.callavio.ibeacon.monitor.models.KnownBeaconFingerprint;

import java.util.List;

public interface CombineRangingListener {
    void onBeaconsDiscovered(List<KnownBeaconFingerprint> visibleKnownBeacons, SparseArray<GeneralBeaconSample> sourceMap, List<GeneralBeaconSample> beaconsAffectedActions);
    void onServiceReady(BeaconType type);
    void onServiceNotReady(BeaconType type);
}
