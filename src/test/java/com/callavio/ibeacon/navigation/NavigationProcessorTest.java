/*
 * Builds a beacon map in millimetres and samples whose RSSI encodes chosen distances, then checks
 * where the default processor places the user. With two beacons it should land on the segment
 * between them. With four it should be multilaterated. A sample with no map entry should be
 * ignored. processor() switches off constellation selection before handing over the map, and each
 * test fills map and samples before calling it.
 */
package com.callavio.ibeacon.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.callavio.ibeacon.core.NavBeaconRefPoint;
import com.callavio.ibeacon.monitor.models.GeneralBeaconSample;
import com.callavio.ibeacon.navigation.model.NavigatingBeaconInterface;
import com.callavio.ibeacon.navigation.model.Point2D;
import com.estimote.sdk.Beacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The floor map's position job: the processor gets the map's beacons (millimetres) and the
 * measured samples, and places the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NavigationProcessorTest {

    private static final int MEASURED_POWER = -59;

    private final SparseArray<NavigatingBeaconInterface> map = new SparseArray<>();
    private final SparseArray<GeneralBeaconSample> samples = new SparseArray<>();

    private void beacon(int id, int x, int y, int z) {
        map.put(id, new NavBeaconRefPoint(id, x, y, z, 1f));
    }

    /** A sample as the monitor makes it, for a beacon heard at the given distance (meters). */
    private void heard(int id, double meters) {
        // Inverts a path-loss model with exponent 2 around the 1 m power. For example, 1 m gives
        // -59, 10 m gives -59-20 = -79, and 2 m gives round(-65.02) = -65. Rounding to whole dBm
        // leaves a small distance error, which the tolerances absorb.
        int rssi = (int) Math.round(MEASURED_POWER - 20 * Math.log10(meters));
        samples.put(id, new GeneralBeaconSample(id, 1000L,
                new Beacon("B9407F30-F5F8-466E-AFF9-25556B57FE6D", "b" + id, "00:00:00:00:00:0" + id, 1, id, MEASURED_POWER, rssi)));
    }

    private NavigationProcessorInterface processor() {
        NavigationProcessorInterface p = new DefaultNavigationProcessorImpl();
        p.setBeaconsConstellationSelecting(false, 0, 0);
        p.setMapNavigationField(map);
        return p;
    }

    @Test
    public void twoBeaconsPlaceTheUserOnTheSegmentByTheirDistances() {
        // The beacons are 11 m apart and heard at 1 m and 10 m. Those distances add up to the
        // spacing, so the user sits 1000 mm along x from beacon 1. Only one axis is resolved,
        // which gives the 1D type.
        beacon(1, 0, 0, 0);
        beacon(2, 11000, 0, 0);
        heard(1, 1.0);
        heard(2, 10.0);
        NavigationProcessorInterface p = processor();
        assertTrue(p.findLocation(samples));
        Point2D at = p.getLastFoundLocation();
        assertEquals(1000, at.getXmillimeter(), 1);
        assertEquals(0, at.getYmillimeter());
        assertEquals(NavigationProcessorInterface.LocationEvaluationMethod.LOCATION_TYPE_1D, p.getLastFoundLocationCalcType());
    }

    @Test
    public void fourBeaconsAroundTheUserAreMultilaterated() {
        beacon(1, 0, 0, 1500);
        beacon(2, 8000, 0, 1500);
        beacon(3, 0, 8000, 1500);
        beacon(4, 8000, 8000, 1500);
        // The distances are horizontal from (3000, 4000) and leave out the beacons' 1500 mm
        // height. Each coordinate is therefore checked only within 700 mm.
        int x = 3000, y = 4000;
        heard(1, Math.hypot(x, y) / 1000);
        heard(2, Math.hypot(8000 - x, y) / 1000);
        heard(3, Math.hypot(x, 8000 - y) / 1000);
        heard(4, Math.hypot(8000 - x, 8000 - y) / 1000);
        NavigationProcessorInterface p = processor();
        assertTrue(p.findLocation(samples));
        Point2D at = p.getLastFoundLocation();
        assertEquals(x, at.getXmillimeter(), 700);
        assertEquals(y, at.getYmillimeter(), 700);
    }

    @Test
    public void samplesOfBeaconsNotOnTheMapAreNotUsed() {
        beacon(1, 0, 0, 0);
        heard(1, 2.0);
        // Beacon 7 is heard closer than beacon 1 but has no map entry. The result is beacon 1's
        // position with about its 2 m distance as accuracy.
        heard(7, 1.0);
        NavigationProcessorInterface p = processor();
        assertTrue(p.findLocation(samples));
        assertEquals(0, p.getLastFoundLocation().getXmillimeter());
        assertEquals(2000, p.getLastFoundLocation().getAccuracy(), 100);
    }
}
