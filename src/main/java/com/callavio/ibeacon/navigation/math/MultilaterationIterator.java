/*
 * Runs repeated least-squares steps of MultilaterationProcessor from a start position and chooses
 * one result to report. Each step's solution seeds the next through the processor's own state.
 * Intermediate results go to an OnIteratorListener as they arrive, followed by exactly one final
 * callback or one error callback. evaluateListOfMEasuredBeacons turns this callback flow into a
 * plain call that returns a Point2D.
 */
package com.callavio.ibeacon.navigation.math;

import com.callavio.ibeacon.navigation.model.DistancePoint3D;
import com.callavio.ibeacon.navigation.model.Point2D;
import com.callavio.ibeacon.navigation.model.Point2DInterface;
import com.callavio.ibeacon.navigation.model.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 * Iterative multilateration that picks the best of the iteration results
 */
public class MultilaterationIterator {

    /**
     * Upper bound on processor steps per call; a null or invalid step still uses up one.
     */
    private static final int N_MAX_ITERATIONS = 12;     // max number of the iteration
    /**
     * Number of results with the smallest correction kept when choosing by accuracy.
     */
    private static final int N_BEST_RESULTS = 4;

    /**
     * Replaced on every iterateResult call, so each run starts from its own start location.
     */
    private MultilaterationProcessor mProcessor;


    public interface OnIteratorListener{
        void onIteration(boolean isFinalResult, MultilaterationProcessor.MultilaterationResult result);
        void onCalculationError();
    }

    /**
     * Iterates the result until it converges or the iteration limit is reached
     * @param startLocation
     * @param data
     * @param listener
     */
    public void iterateResult(PointF startLocation, DistancePoint3D[] data, OnIteratorListener listener){
        mProcessor = new MultilaterationProcessor(startLocation);
        MultilaterationProcessor.MultilaterationResult finalResult = null;
        List<MultilaterationProcessor.MultilaterationResult> results = new ArrayList<MultilaterationProcessor.MultilaterationResult>();
        for (int i = 1; i <= N_MAX_ITERATIONS; i = i + 1){

            // Null when fewer than three entries are non-null or the solver throws. A non-null
            // result is invalid when its normal-matrix determinant was not positive.
            MultilaterationProcessor.MultilaterationResult res = mProcessor.iterate(data);
            if(res != null){
                if (res.isValidResult()){
                    res.nItr = i;

                    // Converged when both horizontal corrections are below 0.0002 mm; Z is not
                    // tested. The converging result becomes final without an intermediate
                    // callback.
                    if (Math.abs(res.dRa.X) < 0.0002 && Math.abs(res.dRa.Y) < 0.0002) {
                        finalResult = res;
                        break;
                    }


                    listener.onIteration(false, res);
                    results.add(res);

                } else
                    continue;
            }
        }

        // Without convergence, the up to four collected results with the smallest horizontal
        // correction are taken, and among them the one with the smallest sigmaRa is chosen.
        if (finalResult == null){
            if (results.size() == 0){
                listener.onCalculationError();
                return;
            } else {
                //отбираем наиболее ближайший результат
                Collections.sort(results, new Comparator<MultilaterationProcessor.MultilaterationResult>() {
                    public int compare(MultilaterationProcessor.MultilaterationResult lhs, MultilaterationProcessor.MultilaterationResult rhs) {
                        double lhsCmp = Math.sqrt(lhs.dRa.X*lhs.dRa.X + lhs.dRa.Y*lhs.dRa.Y);
                        double rhsCmp = Math.sqrt(rhs.dRa.X*rhs.dRa.X + rhs.dRa.Y*rhs.dRa.Y);
                        return lhsCmp < rhsCmp ? -1 : 1;
                    }
                });
                // subList is a view, so sorting it reorders that prefix of results in place.
                List<MultilaterationProcessor.MultilaterationResult> bestResults =
                        results.subList(0, Math.min(N_BEST_RESULTS, results.size()));
                Collections.sort(bestResults, new Comparator<MultilaterationProcessor.MultilaterationResult>() {
                    public int compare(MultilaterationProcessor.MultilaterationResult lhs, MultilaterationProcessor.MultilaterationResult rhs) {
                        return lhs.sigmaRa < rhs.sigmaRa ? -1 : 1;
                    }
                });
                finalResult = bestResults.get(0);
            }
        }

        // Rewrites Ra0 and dRa so the final result reports total displacement from the caller's
        // start rather than the last step's correction. A start of (1000,2000) and a final Ra of
        // (1300,1800) give dRa (300,-200).
        finalResult.Ra0 = startLocation;
        finalResult.dRa =new PointF(finalResult.Ra.X - finalResult.Ra0.X, finalResult.Ra.Y - finalResult.Ra0.Y, finalResult.Ra.Z - finalResult.Ra0.Z);

        listener.onIteration(true, finalResult);

    }

    /**
     * Usefull method to iterate location value by list of multilaterationb
     * @param iterator
     * @param measuredBeacons
     * @return

    */
public static Point2D evaluateListOfMEasuredBeacons(MultilaterationIterator iterator, Point2DInterface initialLocation, List<DistancePoint3D> measuredBeacons){
        // Holder filled by the listener; this works because iterateResult calls the listener
        // before it returns. The -1 values also mark failure.
        final Point2D ret = new Point2D(-1, -1,-1);

    DistancePoint3D[] data = new DistancePoint3D[measuredBeacons.size()];
        measuredBeacons.toArray(data);
        // The start height is fixed at 1500 mm, while X and Y come from initialLocation.
        iterator.iterateResult(new PointF(initialLocation.getXmillimeter(), initialLocation.getYmillimeter(), 1500),
                data, new MultilaterationIterator.OnIteratorListener() {
            @Override
            public void onIteration(boolean isFinalResult, MultilaterationProcessor.MultilaterationResult result) {
                if (isFinalResult == true){
                    ret.setXmillimeter(Math.round(result.Ra.X));
                    ret.setYmillimeter(Math.round(result.Ra.Y));
                    ret.setAccuracy(Math.round(result.sigmaRa));
                }
            }

            @Override
            public void onCalculationError() {
                ret.setXmillimeter(-1);
                ret.setYmillimeter(-1);
                ret.setAccuracy(-1);
            }
        });
        // Any negative final X, including the -1 set by onCalculationError, gives null.
        if (ret.getXmillimeter() >= 0)
            return ret;
        else
            return null;

    }
}
