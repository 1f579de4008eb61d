package com.callavio.ibeacon.monitor;

import android.text.TextUtils;

import com.callavio.ibeacon.monitor.models.BLESample;
import com.callavio.ibeacon.monitor.models.ProximityArea;

import java.util.Collections;
import java.util.List;

public class MonitorUtils {

    /**
     * This is standard reflected CRC-32 (polynomial 0xEDB88320, initial value and final XOR of all
     * ones), computed bit by bit without a table.
     */
    public static int directCRC32(byte[] data) {
        int crc = 0xFFFFFFFF;
        final int poly = 0xEDB88320;

        int temp;
        for(byte b: data){
            // The & 0xFF removes the sign extension of a negative byte before it is used as the
            // low byte.
            temp = (crc ^ b) & 0xFF;

            for (int i = 0; i < 8; i++) {
                if ((temp & 1) == 1)
                    temp = (temp >>> 1) ^ poly;
                else
                    temp = (temp >>> 1);
            }
            crc = (crc >>> 8) ^ temp;
        }


        return ~crc;
    }

    /**
     * The input must have at least six colon-separated hex groups. Fewer groups throw
     * ArrayIndexOutOfBoundsException, and non-hex text throws NumberFormatException.
     */
    public  static byte[] macString2Bytes(String mac){
        byte[] ret = new byte[6];
        String[] splits = TextUtils.split(mac, ":");

        for(int i = 0; i < 6; i++){
            ret[i] = (byte) Integer.parseInt(splits[i], 16);
        }

        return ret;
    }

    public static ProximityArea distance2Proximity(double distance) {
        ProximityArea proximity_area = ProximityArea.NOT_IN_RANGE;


        // The bands are: below 0 is out of range, [0, 0.5) is immediate, [0.5, 3) is near, and 3
        // or more is far. NaN fails every comparison, so it lands in AREA_FAR.
        if(distance < 0.0){
            proximity_area = ProximityArea.NOT_IN_RANGE;
        }else if(distance < 0.5){
            proximity_area = ProximityArea.AREA_IMMEDIATE;
        }else if(distance < 3.0){
            proximity_area = ProximityArea.AREA_NEAR;
        }else{
            proximity_area = ProximityArea.AREA_FAR;
        }

        return proximity_area;
    }

   /* This method computes the mean of distances, taking into account the
    * samples that are close to the real stabilized value. For that purpose
    * we drop the values that are near the start and the end of buffer. */
    public static double computeSamplesMeanDistance(List<BLESample> samples){
        // The list is sorted in place when it has more than 4 samples, so the caller's list order
        // changes. An empty list gives 0.0/0, which is NaN.
        double ret = 0.0;
        int leftBound = 0;
        int rightBound = samples.size();

        if(samples.size() == 1) return samples.get(0).getDistance();

        // 2–4 samples give a plain mean. For 6 samples, sorted indices 1..4 are averaged. For 12
        // samples, sorted indices 2..9 (8 values) are averaged.
        if(samples.size() > 4){
            if (samples.size() <= 10) {
                /* sort and cut one sample from the start and one from the end */
                leftBound = 1;
                rightBound = samples.size() - 1;

                Collections.sort(samples);
            } else {
                /* sort and cut two samples from the start and two from the end */
                leftBound = 2;
                rightBound = samples.size() - 2;

                Collections.sort(samples);
            }
        }

        for(int i = leftBound; i < rightBound; i++){
            ret += samples.get(i).getDistance();
        }

        return ret / (rightBound - leftBound);
    }

    public static double[] listBeaconSamples2ArrayOfDists(List<BLESample> samples){
        double[] ret = new double[samples.size()];
        int i = 0;

        for(BLESample smp : samples){
            ret[i++] = smp.getDistance();
        }

        return ret;
    }

    public static String byteArrayToString(byte data[]) {
        StringBuilder strBuilder = new StringBuilder();

        for (byte b : data) {
            int i = b & 0xFF;
            // Hex digits are not zero-padded. For example, bytes 0x05 and 0xAB print as "5 ab ".
            strBuilder.append(Integer.toHexString(i));
            strBuilder.append(' ');
        }
        return strBuilder.toString();
    }
}
