/*
 * Checks the mean and robust distance filters behind one interface. The mean follows an outlier
 * while the robust filter stays near the true distance. A short batch joins the memory and does
 * not replace it. A filter clears and reads zero only after too many misses in a row.
 */
package com.callavio.ibeacon.filtering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The beacon monitor seeds a filter with the mean of a device's first samples, then feeds each
 * period's distances; a device missed for more periods than allowed is dropped.
 */
public class DistanceFilterTest {

    /**
     * With a five-slot memory the batch fills every slot, so the mean is (2.1+1.9+2.0+9.0+2.05)/5
     * = 17.05/5 = 3.41.
     */
    private static final double[] PERIOD_WITH_OUTLIER = {2.1, 1.9, 2.0, 9.0, 2.05};

    @Test
    public void robustFilterKeepsTheDistanceWhereTheMeanFollowsAnOutlier() {
        CommonDistanceFilterInterface robust = new RobustDistanceFilterImpl(5, 2);
        CommonDistanceFilterInterface mean = new MeanDistanceFilterImpl(5, 2);
        for (CommonDistanceFilterInterface filter : new CommonDistanceFilterInterface[]{robust, mean}) {
            filter.initFilterMemoryWithValue(2.0);
            filter.putSamples(PERIOD_WITH_OUTLIER);
        }
        assertEquals(3.41, mean.getResult(), 1e-9);
        assertEquals(2.0, robust.getResult(), 0.15);
    }

    @Test
    public void shortPeriodIsAddedToTheMemoryNotInPlaceOfIt() {
        CommonDistanceFilterInterface mean = new MeanDistanceFilterImpl(4, 2);
        mean.initFilterMemoryWithValue(1.0);
        // The two 3.0 samples sit beside two remaining 1.0 seeds: (1+1+3+3)/4 = 2.0, whereas
        // replacing the memory would give 3.0.
        mean.putSamples(new double[]{3.0, 3.0});
        assertEquals(2.0, mean.getResult(), 1e-9);
    }

    @Test
    public void lostBeaconIsClearedOnlyAfterTooManyMissesInARow() {
        for (CommonDistanceFilterInterface filter : new CommonDistanceFilterInterface[]{
                new RobustDistanceFilterImpl(3, 2), new MeanDistanceFilterImpl(3, 2)}) {
            filter.initFilterMemoryWithValue(1.5);
            filter.putSample(1.5);
            filter.notifyLostSample();
            filter.notifyLostSample();
            // This sample restarts the miss count, so two misses on each side of it are tolerated.
            // Only the third miss in a row clears the filter.
            filter.putSample(1.6);
            filter.notifyLostSample();
            filter.notifyLostSample();
            assertFalse(filter.isCleared());
            filter.notifyLostSample();
            assertTrue(filter.isCleared());
            assertEquals(0.0, filter.getResult(), 0.0);
        }
    }
}
