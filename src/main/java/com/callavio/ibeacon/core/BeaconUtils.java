/*
 * Two static helpers: one tells whether the device can use Bluetooth LE, the other tells whether
 * two lists of integer ids hold different contents.
 */
package com.callavio.ibeacon.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

public class BeaconUtils {
    public static boolean isBleFeatureAvailable(Context ctx) {
        // The API level 18 check comes first, so on older versions the && stops before the package
        // manager is asked about the feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean areDifferencesInIdsLists(List<Integer> current, List<Integer> prev) {
        boolean areDifferences = false;

        // Two null lists count as equal, and exactly one null list counts as a difference.
        if (current != null || prev != null) {
            if (current != null && prev == null
                    || current == null && prev != null) {
                areDifferences = true;
            } else {
                if (current.size() != prev.size()) {
                    areDifferences = true;
                } else {
                    // With equal sizes, every current value must appear in prev; duplicates are
                    // not counted, so [1,1,2] and [1,2,2] report no difference.
                    for (Integer cval : current) {
                        if (!prev.contains(cval)) {
                            areDifferences = true;
                            break;
                        }
                    }
                }
            }
        }
        return areDifferences;
    }
}
