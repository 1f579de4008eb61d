/*
 * Identity record of a registered beacon: a positive id, a UUID, a positive major and minor, and a
 * MAC address. The constructor rejects invalid input with IllegalArgumentException, and there are
 * no setters.
 */
package com.callavio.ibeacon.monitor.models;

import android.text.TextUtils;

public class KnownBeaconFingerprint {

    private int beaconId;
    private String macAddress;
    private String uuid;
    private int major, minor;

    public KnownBeaconFingerprint(int beaconId,
                                  String macAddress,
                                  String uuid,
                                  int major, int minor) {

        if (beaconId <= 0)
            throw new IllegalArgumentException("Fingerprints available only for known beacons. You must provide valid beaconId.");
        // Major and minor must each be at least 1, so a zero value is rejected along with an empty
        // or null UUID.
        if (TextUtils.isEmpty(uuid) || major <= 0 || minor <= 0)
            throw new IllegalArgumentException("Valid data must be provided for a beacon instance: MAC, UUID, Major, Minor");

        // A missing MAC is replaced by an all-zero placeholder, so getMacAddress never returns
        // null or empty.
        String mac = (TextUtils.isEmpty(macAddress)) ? "00:00:00:00:00:00" : macAddress;
        this.beaconId = beaconId;
        this.macAddress = mac;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public int getBeaconId() {
        return beaconId;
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

    @Override
    public String toString() {
        // The MAC is left out of this text.
        StringBuilder sb = new StringBuilder("[");
        sb.append("id=" + beaconId);
        sb.append(", uuid=" + uuid);
        sb.append(", major=" + major);
        sb.append(", minor=" + minor);
        sb.append("]");
        return sb.toString();
    }
}
