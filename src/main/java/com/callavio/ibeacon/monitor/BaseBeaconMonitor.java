/*
 * Turns raw BLE scan records into beacon samples and hands the final samples to a client listener,
 * split into known and unknown beacons. Each piece of shared state (monitor state, scan timing,
 * known-beacon list, custom distance calculator) has its own lock object, so readers and writers
 * of one piece never block the others. parseBTAdapterData2BLESample decodes one advertising record
 * into a BLESample using the custom calculator. passOutFinalSamplesToClient matches samples
 * against the known-beacon list.
 */
package com.callavio.ibeacon.monitor;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.callavio.ibeacon.monitor.models.BLESample;
import com.callavio.ibeacon.monitor.models.BeaconMonitorState;
import com.callavio.ibeacon.monitor.models.BeaconType;
import com.callavio.ibeacon.monitor.models.GeneralBeaconSample;
import com.callavio.ibeacon.monitor.models.KnownBeaconFingerprint;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBeaconMonitor implements BeaconMonitorInterface {

    //----------------------- Logging ---------------------------------------
    protected String TAG = "BeaconMonitor";
    /**
     * Gates only the error log in the parser; stack traces of parse failures are printed whatever
     * its value.
     */
    protected boolean D = false;

    @Override
    public void enableLogging(boolean enabled, String tag) {
        // A null tag keeps the previous tag but still changes the logging flag.
        if(tag != null) this.TAG = tag;
        this.D = enabled;
    }

    //---------------------- Monitor state ---------------------------------
    protected final Object lockerMonitorState = new Object();
    protected BeaconMonitorState mMonitorState = BeaconMonitorState.TURNED_OFF;

    @Override
    public BeaconMonitorState getMonitorState() {
        // Reads under lockerMonitorState, so the caller gets the state as last written under that
        // lock.
        synchronized (lockerMonitorState) {
            return mMonitorState;
        }
    }

    //---------------------- Monitor settings ---------------------------------
    protected final Object lockerScanTime = new Object();
    protected long mScanActiveTime = 1000; //by default 1 seconds
    protected long mScanPassiveTime = 0; //by default passive spaces between active scanning are not used

    @Override
    public void setMonitoringPeriod(long activeTime, long passiveTime) {
        // Both values are written under one lock, so a reader holding lockerScanTime sees them as
        // a matching pair.
        synchronized (lockerScanTime) {
            mScanActiveTime = activeTime;
            mScanPassiveTime = passiveTime;
        }
    }



    //----------- All beacons that will be discovered in this scanning -------------------------
    private final Object lockerAllKnownBeacons = new Object();
    private final List<KnownBeaconFingerprint> mAllKnownBeacons = new ArrayList<>();

    @Override
    public void setAllBeaconsToTrack(List<KnownBeaconFingerprint> beaconFps) {
        synchronized (lockerAllKnownBeacons) { //disable change of this list during the scan
            // A null or empty argument leaves no known beacons. The elements are added into this
            // class's own list, so later changes to the caller's list are not seen.
            mAllKnownBeacons.clear();
            if(beaconFps != null && beaconFps.size() > 0) mAllKnownBeacons.addAll(beaconFps);
        }
    }



    //---------------- custom distance calculator --------------------
    private final Object lockerCustomDistanceCalculator = new Object();
    private DistanceCalculationInterface mCustomDistanceCalculator;

    @Override
    public void setCustomDistanceCalculator(DistanceCalculationInterface dCalculator) {
        // Changing the calculator is allowed only while the monitor is TURNED_OFF; a null
        // calculator is accepted and passed on as is.
        BeaconMonitorState state = getMonitorState();

        if(state != BeaconMonitorState.TURNED_OFF) {
            throw new IllegalStateException("This method can only be called if state if TURNED_OFF. Current state is" + state);
        }

        // Uses the same lock as the parser's setPowerData call, so a sample is computed with
        // either the old or the new calculator, never with a change in the middle.
        synchronized (lockerCustomDistanceCalculator) {
            mCustomDistanceCalculator = dCalculator;
        }
    }


    //-------------------------------------------------------------------------------------------
    //-------------------------- Helper methods -------------------------------------------------
    //-------------------------------------------------------------------------------------------

    protected class LeDeviceSample {
        public BluetoothDevice device;
        public int rssi;
        /**
         * Raw advertising record. It is read as a chain of structures, each being a length byte,
         * then a type byte, then length-1 payload bytes.
         */
        byte[] scanRecordBytes;

        @Override
        public String toString() {
            return "{MAC: " + device.getAddress() + ", RSSI=" + rssi + "}";
        }
    }

    /**
     * Returns null on any failure, including indexes running past the end of the record, so
     * callers must check the result.
     */
    protected BLESample parseBTAdapterData2BLESample(LeDeviceSample smpData) {
        //get scan Record data bytes of this beacon
        byte[] data;
        BLESample bSample;
        try {
            data = smpData.scanRecordBytes;
            BeaconType beaconType = BeaconType.GENERAL; //by default considered as general beacon
            int deviceFlags = 0;
            int manufactCode = 0;
            int iBeaconADIndicator = 0;
            // Layout is 6 MAC bytes at offset 0, then the 20 bytes copied from the
            // manufacturer-specific block at offset 6.
            byte[] mac_uuid_major_minor = new byte[26]; //we add MAC at the beginning for extended beacon id
            int txPower = 0;
            String name = null;

            //-------- append beacon MAC address to parsed data -----------------
            //get MAC bytes
            System.arraycopy(MonitorUtils.macString2Bytes(smpData.device.getAddress()), 0, mac_uuid_major_minor, 0, 6);

            //now parse advertising data
            int startBlockIndex = 0;
            // The walk stops at a zero length byte. A record with no such terminator, or with a
            // length past its end, throws and ends up in the catch below.
            while (data[startBlockIndex] > 0) {
                // Masking with 0xFF keeps the type unsigned, so 0xFF matches its case as 255
                // instead of -1.
                int bType = data[startBlockIndex + 1] & 0xFF;
                switch (bType) {
                    case 0x01: //ADByteType.FLAGS
                        deviceFlags = data[startBlockIndex + 2];
                        break;

                    case 0x08: //ADByteType.LOCAL_NAME_SHORT
                    case 0x09: //ADByteType.LOCAL_NAME_FULL
                        // The length byte also counts the type byte, so a length of 5 gives 4 name
                        // bytes starting right after the type.
                        byte[] nameBytes = new byte[data[startBlockIndex] - 1];
                        System.arraycopy(data, startBlockIndex + 2, nameBytes, 0, nameBytes.length);
                        name = new String(nameBytes);
                        break;

                    case 0x16: //ADByteType.SVC_DATA_16BIT - Estimote beacon has this AD type for AD model identification
                        // A length of at least 10 keeps offsets +4 to +9 inside this structure.
                        // Those six bytes are compared against the MAC in reverse order.
                        if(data[startBlockIndex] >= 0x0A) {
                            // Estimote needs both the reversed MAC match and the device name
                            // "estimote". Otherwise the name "kontakt" gives Kontakt. Any other
                            // name leaves the type GENERAL.
                            if (data[startBlockIndex + 4] == mac_uuid_major_minor[5] &&
                                    data[startBlockIndex + 5] == mac_uuid_major_minor[4] &&
                                    data[startBlockIndex + 6] == mac_uuid_major_minor[3] &&
                                    data[startBlockIndex + 7] == mac_uuid_major_minor[2] &&
                                    data[startBlockIndex + 8] == mac_uuid_major_minor[1] &&
                                    data[startBlockIndex + 9] == mac_uuid_major_minor[0] &&
                                    !TextUtils.isEmpty(smpData.device.getName()) &&
                                    smpData.device.getName().equalsIgnoreCase("estimote")) {
                                //then this is Estimote beacon
                                beaconType = BeaconType.ESTIMOTE;
                            } else if((!TextUtils.isEmpty(smpData.device.getName())) &&
                                    (smpData.device.getName().equalsIgnoreCase("kontakt"))) {
                                //this is Kontakt beacon
                                beaconType = BeaconType.KONTAKT_IO;
                            }
                        }

                        break;
                    case 0xFF: //ADByteType.MANUFACTURER_SPECIFIC
                        // Little-endian 16-bit values, low byte first. For example, bytes 0x34,
                        // 0x12 give 0x1234. The indicator below must later equal 0x1502, that is,
                        // bytes 0x02, 0x15.
                        manufactCode = (data[startBlockIndex + 2] & 0xFF) + (((data[startBlockIndex + 3] << 8) & 0xff00));
                        iBeaconADIndicator = (data[startBlockIndex + 4] & 0xFF) + (((data[startBlockIndex + 5] << 8) & 0xff00));
                        System.arraycopy(data, startBlockIndex + 6, mac_uuid_major_minor, 6, 20);
                        //tx power
                        byte tpb = data[startBlockIndex + data[startBlockIndex] + 0];
                        // A byte with a zero upper nibble is kept as is. Otherwise the upper 24
                        // bits are set to one; for example, 0xC5 gives -59.
                        if ((tpb & 0xF0) == 0) txPower = tpb;
                        else txPower = tpb | 0xFFFFFF00;


                        break;
                    default:
                        break;
                }
                //move to next field according to its length data
                startBlockIndex += (data[startBlockIndex]) + 1;

            }

            //---------------------------------- Validate iBeacon indicator ----------------------------------------
            if(iBeaconADIndicator != 0x1502) throw new Exception("bad iBeacon AD indicator value");
            // Rejects a record only when both names exist and differ. A missing name on either
            // side passes.
            if(!TextUtils.isEmpty(smpData.device.getName()) && !TextUtils.isEmpty(name) && !name.equals(smpData.device.getName())) throw new Exception("Bad device name value");
            // Also rejects records that had no manufacturer-specific block, since txPower then
            // keeps its initial 0.
            if(txPower == 0) throw new Exception("Bad TX power value");

            //--------------------------- Create beacon sample object ---------------------------------------------
            bSample = new BLESample(mac_uuid_major_minor);
            bSample.setBeaconHardwareType(beaconType);
            bSample.setBtDeviceFlags(deviceFlags);
            bSample.setManufacturerCode(manufactCode);
            bSample.setName(name);
            synchronized (lockerCustomDistanceCalculator) {
                bSample.setPowerData(txPower, smpData.rssi, mCustomDistanceCalculator);
            }

        } catch (Exception e) {
            // The error is logged only when D is set. The stack trace is printed in every case,
            // and the method returns null.
            if(D) Log.e(TAG, "Error parsing beacon data - " + e.getMessage());
            e.printStackTrace();
            bSample = null;
        }
        return bSample;
    }

    /**
     * Does nothing when the listener is null.
     */
    protected void passOutFinalSamplesToClient(List<GeneralBeaconSample> allFinalBeaconSamples,
                                               OnBeaconMonitorListener extListener) {
        //create only important objects out of while sync loop
        if (extListener != null) {
            // Keyed by the fingerprint's beacon id. If two samples match the same fingerprint, the
            // later one replaces the earlier one.
            SparseArray<GeneralBeaconSample> knownBeacons = new SparseArray<>();
            List<GeneralBeaconSample> unknownBeacons = new ArrayList<>();

            KnownBeaconFingerprint fp;
            List<KnownBeaconFingerprint> allKnownBeaconsCopy;

            //passOut data to client
            //we create new list out of synchronisation
            synchronized (lockerAllKnownBeacons) {
                // The snapshot and the matching are taken under one lock hold, so the list given
                // to the client is the same one the samples were matched against.
                allKnownBeaconsCopy = new ArrayList<>(mAllKnownBeacons);
                for (GeneralBeaconSample sample: allFinalBeaconSamples) {
                    fp = checkIfKnownBeacon(sample, mAllKnownBeacons);
                    // The matched sample is wrapped in a new GeneralBeaconSample that carries the
                    // fingerprint's id.
                    if(fp != null) knownBeacons.put(fp.getBeaconId(), new GeneralBeaconSample(fp.getBeaconId(), sample));
                    else unknownBeacons.add(sample);
                }
            }

            // A copy of mAllKnownBeacons, taken while lockerAllKnownBeacons was held, is passed
            // after the lock has been released.
            extListener.onBeaconsDiscovered(allKnownBeaconsCopy, knownBeacons, unknownBeacons);
        } //if(extListener != null)
    }

    /**
     * Tries to detect if this beacon actually known
     * @return KnownBeaconFingerprint instance or null if not found
     */
    private KnownBeaconFingerprint checkIfKnownBeacon(GeneralBeaconSample sample, List<KnownBeaconFingerprint> allBeacons) {
        //check by UUID, major, minor values
        for(KnownBeaconFingerprint fp: allBeacons) {
            // The first fingerprint that matches wins. The UUID comparison ignores case, while
            // major and minor must be equal exactly.
            if(fp.getUuid().equalsIgnoreCase(sample.getUuid()) && fp.getMajor() == sample.getMajor() && fp.getMinor() == sample.getMinor()) return fp;
        }

        //else
        return null;
    }


}
