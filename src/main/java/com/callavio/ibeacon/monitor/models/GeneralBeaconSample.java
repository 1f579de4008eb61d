/*
 * Holds one beacon reading: identity (MAC, UUID, major, minor), hardware name, measured power and
 * RSSI, distance, proximity area, timestamp and an id. It can be built from a BLESample with a
 * given distance, from an Estimote Beacon using that SDK's distance and proximity, or as a copy
 * with a new id. It travels through Android Parcels as one Object array, whose element order the
 * writer and the private Parcel constructor must share. Instances sort by distance.
 */
package com.callavio.ibeacon.monitor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Utils;
import com.callavio.ibeacon.monitor.MonitorUtils;

/**
 * Generalized beacon data sample presentation.
 *
 */
public class GeneralBeaconSample implements Parcelable, Comparable<GeneralBeaconSample> {

    /**
     * Required by Parcelable; it delegates to the private Parcel constructor, which reads the
     * array written by writeToParcel.
     */
    public static final Parcelable.Creator<GeneralBeaconSample> CREATOR
            = new Parcelable.Creator<GeneralBeaconSample>() {

        @Override
        public GeneralBeaconSample createFromParcel(Parcel in) {
            return new GeneralBeaconSample(in);
        }

        @Override
        public GeneralBeaconSample[] newArray(int size) {
            return new GeneralBeaconSample[size];
        }
    };

    private BeaconType beaconHardwareType;
    private long timestamp;
    private String macAddress;
    private String uuid;
    private int major, minor;
    private String hardwareName;
    private int measuredPower, rssi;   // power calculation info
    private double distance;
    private ProximityArea proximity;
    /**
     * Set to 0 by the BLESample constructor; toString shows this id only when it is positive.
     */
    private int beaconId;

    /**
     * Copy constructor with update of beaconId
     */
    public GeneralBeaconSample(int beaconId, GeneralBeaconSample that) {
        this.beaconId = beaconId;
        this.beaconHardwareType = that.beaconHardwareType;
        this.timestamp = that.timestamp;
        try {
            this.macAddress = new String(that.macAddress);
        }
        catch (NullPointerException unused) {}
        try {
            this.uuid = new String(that.uuid);
        }
        catch (NullPointerException unused) {}

        this.major = that.major;
        this.minor = that.minor;
        try {
            this.hardwareName = new String(that.hardwareName);
        }
        catch (NullPointerException unused) {}
        this.measuredPower = that.measuredPower;
        this.rssi = that.rssi;
        this.distance = that.distance;
        this.proximity = that.proximity;
    }

    public GeneralBeaconSample(long timestamp,
                               BLESample bleSample,
                               double distance) {
        this.beaconId = 0;
        this.beaconHardwareType = bleSample.getBeaconHardwareType();
        this.timestamp = timestamp;
        this.macAddress = bleSample.getMACAddress();
        this.uuid = bleSample.getUUID();
        this.major = bleSample.getMajor();
        this.minor = bleSample.getMinor();
        this.hardwareName = bleSample.getName();
        this.measuredPower = bleSample.getTxPower();
        this.distance = distance;
        // The distance comes from the caller, not from the BLESample's own distance, and the
        // proximity area is derived from that same value.
        this.proximity = MonitorUtils.distance2Proximity(distance);
        this.rssi = bleSample.getRssi();
    }

    public GeneralBeaconSample(int beaconId,
                               long timestamp,
                               Beacon eBeacon) {
        this.beaconId = beaconId;
        this.timestamp = timestamp;
        this.beaconHardwareType = BeaconType.ESTIMOTE;
        this.macAddress = new String(eBeacon.getMacAddress());
        this.uuid = new String(eBeacon.getProximityUUID());
        this.major = eBeacon.getMajor();
        this.minor = eBeacon.getMinor();
        this.hardwareName = new String(eBeacon.getName());
        this.measuredPower = eBeacon.getMeasuredPower();
        this.rssi = eBeacon.getRssi();
        this.distance = Utils.computeAccuracy(eBeacon);
        final Utils.Proximity prox = Utils.computeProximity(eBeacon);
        // Maps the Estimote proximity onto ProximityArea; any other value reaches default and
        // leaves proximity null.
        switch (prox) {
            case UNKNOWN: this.proximity = ProximityArea.NOT_IN_RANGE; break;
            case IMMEDIATE: this.proximity = ProximityArea.AREA_IMMEDIATE; break;
            case NEAR: this.proximity = ProximityArea.AREA_NEAR; break;
            case FAR: this.proximity = ProximityArea.AREA_FAR; break;
            default: break;
        }
    }

    public int getBeaconId() {
        return beaconId;
    }

    public BeaconType getBeaconHardwareType() {
        return beaconHardwareType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getHardwareName() {
        return hardwareName;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }

    public double getDistance() {
        return distance;
    }

    public ProximityArea getProximity() {
        return proximity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of this array must match the indexes read in the Parcel constructor.
        Object[] fieldArray = {
                beaconId,
                beaconHardwareType,
                timestamp,
                macAddress,
                uuid,
                major, minor,
                hardwareName,
                measuredPower, rssi,
                distance,
                proximity
        };
        // The Parcel constructor casts element i back to the type written at position i, so adding
        // or reordering a field means changing both lists together.
        dest.writeArray(fieldArray);
    }

    private GeneralBeaconSample(Parcel in) {
        // This class's loader is passed so that the enum elements in the array can be resolved
        // when read back.
        Object[] fieldArray = in.readArray(GeneralBeaconSample.class.getClassLoader());
        this.beaconId = (int) fieldArray[0];
        this.beaconHardwareType = (BeaconType) fieldArray[1];
        this.timestamp = (long) fieldArray[2];
        this.macAddress = (String) fieldArray[3];
        this.uuid = (String) fieldArray[4];
        major = (int) fieldArray[5];
        minor = (int) fieldArray[6];
        this.hardwareName = (String) fieldArray[7];
        measuredPower = (int) fieldArray[8];
        rssi = (int) fieldArray[9];
        this.distance = (double) fieldArray[10];
        this.proximity = (ProximityArea) fieldArray[11];
    }

    @Override
    public String toString() {
        // Shows the id if it is positive and the MAC otherwise; for example, a sample built from a
        // BLESample (id 0) prints its MAC address.
        return this.getBeaconId() > 0 ? Integer.toString(this.getBeaconId()) : this.getMacAddress();
    }

    /**
     * The areas nest: FAR matches any in-range reading, NEAR matches NEAR or IMMEDIATE, and
     * IMMEDIATE matches only itself. Passing NOT_IN_RANGE hits no case, so the result is false.
     */
    public boolean isInProximityArea(ProximityArea area) {

        boolean res = false;
        switch (area) {
            case AREA_FAR:
                res = getProximity() != ProximityArea.NOT_IN_RANGE;
                break;
            case AREA_NEAR:
                res = getProximity() != ProximityArea.NOT_IN_RANGE &&
                        getProximity() != ProximityArea.AREA_FAR;
                break;
            case AREA_IMMEDIATE:
                res = getProximity() == ProximityArea.AREA_IMMEDIATE;
                break;
        }
        return res;
    }

    /**
     * Comparable realisation - by distance values
     */
    @Override
    public int compareTo(GeneralBeaconSample that) {
        // Distances within 0.001 compare as equal; for example, 1.2000 and 1.2005 give 0, while
        // 1.2 and 1.3 give -1.
        return (Math.abs(this.distance - that.distance) < 0.001) ? 0 :
                ( (this.distance < that.distance) ? -1 : 1 );
    }
}
