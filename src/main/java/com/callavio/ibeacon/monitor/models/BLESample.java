package com.callavio.ibeacon.monitor.models;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Utils;
import com.callavio.ibeacon.monitor.DistanceCalculationInterface;
import com.callavio.ibeacon.monitor.MonitorUtils;

/**
 * Internal presentation of a single sample in BLE scan.
 * It is identified by MAC, UUID, Major and Minor of the device (beacon instance).
 * Also, it provides getters for this device instance parameters and power of the signal from device.
 * It implements {@link}Comparable interface by distance,
 * among another BLESample objects - signal sources
 */
public class BLESample implements Comparable<BLESample> {

    private String macAddress;
    private String uuid;
    private int major;
    private int minor;
    private String name;
    private int txPower;        // single distance specific measurement (is per device)
    private float distance;
    private int rssi;           // single distance specific measurement (is per device)
    private BeaconType beaconHardwareType;
    private int btDeviceFlags;
    private int hash; // device hash based on the data block

    private int manufacturerCode;

    // Valid device data must be exactly 26 bytes: MAC (6), UUID (16), Major (2), Minor (2)
    //
    public BLESample(byte[] deviceData) {
        // Anything other than exactly 26 bytes, including null, is rejected.
        if (null == deviceData || deviceData.length != 26)
            throw new IllegalArgumentException();

        StringBuilder sb = new StringBuilder();
        // Bytes 0-5 become a MAC address: colon-separated, two hex digits per byte, upper case.
        // For example 0x0A gives "0A".
        for (int i=0 ; i<6 ; i++) {
            if (i>0) sb.append(':');
            int iv = deviceData[i]&0xFF;
            if (iv < 16)
                sb.append('0');
            sb.append(Integer.toHexString(iv));
        }
        this.macAddress = sb.toString().toUpperCase();

        sb = new StringBuilder();
        // Bytes 6-21 become a lower-case UUID, with dashes before bytes 10, 12, 14 and 16, which
        // gives 8-4-4-4-12 hex digits.
        for (int i=6 ; i<22 ; i++) {
            if (i==10 || i==12 || i==14 || i==16)
                sb.append('-');
            int iv = deviceData[i]&0xFF;
            if (iv < 16)
                sb.append('0');
            sb.append(Integer.toHexString(iv));
        }
        this.uuid = sb.toString().toLowerCase();

        // Big-endian unsigned 16-bit value in 0..65535. The masks stop negative bytes from
        // sign-extending. For example, bytes 0x01 0xFF give 256 + 255 = 511.
        this.major = ((deviceData[22] << 8) & 0x0000FF00) + (deviceData[23] & 0xFF);
        this.minor = ((deviceData[24] << 8) & 0x0000FF00) + (deviceData[25] & 0xFF);

        // The copy keeps the hash independent of later changes to the caller's array. The hash is
        // the CRC32 of all 26 identity bytes.
        dataForHash = new byte[deviceData.length];
        System.arraycopy(deviceData, 0, dataForHash, 0, dataForHash.length);
        hash = MonitorUtils.directCRC32(dataForHash);
    }

    public BeaconType getBeaconHardwareType() { return beaconHardwareType; }

    public String getMACAddress() { return macAddress; }
    public String getUUID() {
        return uuid;
    }
    public int getMajor() {
        return major;
    }
    public int getMinor() {
        return minor;
    }

    public void setName(String name) {this.name = name; }
    public String getName() {return name; }

    public void setPowerData(int signalTransmitPower, int signalStrength,
                             DistanceCalculationInterface distanceCalculator) {
        this.txPower = signalTransmitPower;
        this.rssi = signalStrength;
        // Without a calculator, the Estimote SDK accuracy estimate is used. The name is read here,
        // so setName() must come first to be included.
        if (distanceCalculator != null) {
            this.distance = distanceCalculator.calculateDistence(signalTransmitPower, signalStrength);
        }
        else {
            this.distance = (float) Utils.computeAccuracy(new Beacon("00000000000000000000000000000000", name, macAddress, major, minor, signalTransmitPower, signalStrength));
        }
    }
    private static final String dummyProximity = "00000000000000000000000000000000";
    public int getTxPower() { return txPower; }
    public int getRssi() { return rssi; }
    public float getDistance() { return distance; }

    public int getBtDeviceFlags() {
        return btDeviceFlags;
    }

    public void setBeaconHardwareType(BeaconType bType) {
        beaconHardwareType = bType;
    }
    public void setBtDeviceFlags(int btDeviceFlags) {
        this.btDeviceFlags = btDeviceFlags;
    }

    public int getManufacturerCode() {
        return manufacturerCode;
    }
    public void setManufacturerCode(int manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    private byte[] dataForHash;    // source data for hash generating

    /**
     * hashCode and equals use only the CRC of the identity bytes. Power, distance and name never
     * affect them, and two blocks with the same CRC count as equal.
     */
    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEquals = (this == o);
        isEquals |= (o != null && getClass() == o.getClass() && this.hash == ((BLESample) o).hash);
        return isEquals;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(macAddress);
        sb.append(", Major="+major);
        sb.append(", Minor="+minor);
        sb.append(", name="+name);
        sb.append(", Ptx="+txPower).append(", RSSI="+rssi).append(", dist="+String.format("%1$.2f", distance));
        return sb.toString();
    }

    /**
     * Comparable realisation by distance values
     */
    @Override
    public int compareTo(BLESample another) {
        // Orders by distance only, nearest first. Distances less than 0.0001 apart compare as 0.
        return (Math.abs(this.distance - another.distance) < 0.0001) ? 0 :
                ( (this.distance < another.distance) ? -1 : 1 );
    }
}
