package com.callavio.ibeacon.navigation;

import android.util.Log;
import android.util.SparseArray;

import com.callavio.ibeacon.monitor.models.GeneralBeaconSample;
import com.callavio.ibeacon.navigation.math.GeometryUtils;
import com.callavio.ibeacon.navigation.math.MultilaterationIterator;
import com.callavio.ibeacon.navigation.math.WrappedPointSet2D;
import com.callavio.ibeacon.navigation.model.DistancePoint3D;
import com.callavio.ibeacon.navigation.model.NavigatingBeaconInterface;
import com.callavio.ibeacon.navigation.model.Point2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of the iBeacon navigation processor
 */
public class DefaultNavigationProcessorImpl implements NavigationProcessorInterface {

	/**
	 * Name tag to use in logging
	 */
	private String TAG;
	
	/**
	 * Whether print logs to the console
	 */
	private boolean mLogsEnabled = false;
	
	/**
	 * The internal triangulator that does the main job
	 */
	private MultilaterationIterator mTrilaterator;
	
	/**
	 * The list of reference beacons to locate all visible one
	 */
	private SparseArray<NavigatingBeaconInterface> mRefBeacons;
	
	/**
	 * The last result of an attempt to find location. 
	 * Returns <code>null</code> if there was no success.
	 */
	private Point2D mLastLocationResult;
	/**
	 * The method that was used to calculate {@link DefaultNavigationProcessorImpl#mLastFoundLocation}
	 */
	private LocationEvaluationMethod mMethodLastLocation;
	/**
	 * The last found location. Can return <code>null</code> if there was no successful evaluations since start.
	 */
	private Point2D mLastFoundLocation;
	
	/**
	 * The time stamp of an iBeacons sample set taken to calculate {@link DefaultNavigationProcessorImpl#mLastFoundLocation}
	 */
	private long mLastFoundLocationTimestamp;
	
	/**
	 * The list of all the available navigation samples evaluated before the last location attempt.
	 */
	private final List<DistancePoint3D> mAllNavSamples = new ArrayList<>();
	
	/**
	 * Whether use map field descriptions (distances between beacons) to select the ones for location calculations
	 */
	private boolean mUseMapDefinedDistsToSelectBeacons = false;
	
	/**
	 * The maximum distance to reference point (central beacon) to continuousely count all beacons
	 */
	private int mContinuousSelectionRediusMM = 8000;
	/**
	 * The maximum distance TO reference point (central beacon) to consider beacons for location calculations
	 */
	private int mMaxSelectionRadiusMM;
	
	/**
	 * The ids of last beacons involved in location calculations.
	 * The array can be empty if the last attempt has failed or didn't really calculate.
	 */
	private int[] mLastCalculationBeaconsPolygon = new int[0];
	/**
	 * The ids of last beacons involved in location calculations and lying inside the area (triangulated) boundaries.
	 * The array can be empty if the last attempt has failed or didn't really calculate.
	 */
	private int[] mLastCalculationBeaconsInside = new int[0];

    /**
     * The ids of last beacons involved in the last success location calculation.
     */
    private int[] mLastSuccessBeaconsPolygon = new int[0];
    /**
     * The ids of last beacons involved in the last success location calculation and lying inside the area (triangulated) boundaries.
     */
    private int[] mLastSuccessBeaconsInside = new int[0];
	
	/**
	 * Initializes a new instance of processor
	 */
	public DefaultNavigationProcessorImpl() {
		mTrilaterator = new MultilaterationIterator();
	}
	
	@Override
	public void setLogsEnabled(boolean enableLog, String logTag) {
		this.TAG = logTag;
		mLogsEnabled = (enableLog && logTag != null && logTag.length() > 0);
	}
	
	@Override
	public void setBeaconsConstellationSelecting (boolean calculateDepencencesBetweenMarkers,
			int continousSelectionRediusMM, int maxSelectionRadiusMM) {
		this.mUseMapDefinedDistsToSelectBeacons = calculateDepencencesBetweenMarkers;
		this.mContinuousSelectionRediusMM = continousSelectionRediusMM;
		this.mMaxSelectionRadiusMM = maxSelectionRadiusMM;
	}

	@Override
	public void setMapNavigationField(SparseArray<NavigatingBeaconInterface> beaconsField) {
		// The map is copied entry by entry into a field-owned array, so later changes to the
		// caller's array do not reach the processor; the beacon objects themselves are shared.
		if (beaconsField == null) {
			throw new IllegalArgumentException("Not null set of referenec beacons must be provided.");
		}
		// A repeat call replaces the whole field; beacons missing from the new map stop being
		// matched.
		if (mRefBeacons == null) {
			mRefBeacons = new SparseArray<>();
		}
		else {
			mRefBeacons.clear();
		}
		
		for (int i = 0; i < beaconsField.size(); i++) {
			int key = beaconsField.keyAt(i);
			mRefBeacons.put(key, beaconsField.get(key));
		}
	}

	@Override
	public boolean findLocation(SparseArray<GeneralBeaconSample> samplesSet) {
		// Any map, even an empty one, satisfies this check; with an empty map every sample is
		// skipped and no location is found.
		if (mRefBeacons == null) {
			throw new IllegalStateException("Call setMapField() for initialization first.");
		}
		
		if (samplesSet == null) {
			throw new IllegalArgumentException("Not null set of the measured beacon samples must be provided.");
		}
		
		// The list is reused on every call and is sorted in place during selection, so its order
		// afterwards is not the order of the samples.
		mAllNavSamples.clear();
		long timestamp = 0;
		for (int i = 0; i < samplesSet.size(); i++ ) {
			int beaconId = samplesSet.keyAt(i);
			// Samples from beacons not in the map are dropped.
			NavigatingBeaconInterface beaconLocation = mRefBeacons.get(beaconId);
			if (beaconLocation != null) {
				mAllNavSamples.add(new DistancePoint3D(beaconLocation, samplesSet.get(beaconId)));
                // The timestamp comes from the first sample that matches a map beacon; it stays 0
                // if none match.
                if (timestamp == 0) {
                    timestamp = samplesSet.get(beaconId).getTimestamp();
                }
			}
		}
		
		if (mLogsEnabled) {
			Log.d(TAG, "Start calculating location on the next samples: " + mAllNavSamples);
		}
		
		boolean result = evaluateLocationInternal(timestamp,
				 NavigationUtils.selectMarkersConstellation(mAllNavSamples, mUseMapDefinedDistsToSelectBeacons, 
				 mContinuousSelectionRediusMM, mMaxSelectionRadiusMM,
				 mLogsEnabled, TAG));

        // The last-success arrays change only on success, so a failed attempt leaves the previous
        // successful ids readable. They are assigned by reference, not copied.
        if (result) {
            mLastSuccessBeaconsPolygon = mLastCalculationBeaconsPolygon;
            mLastSuccessBeaconsInside = mLastCalculationBeaconsInside;
        }

        return result;
	}

	@Override
	public int[] getLastCalculationBeaconsContour() {
		return mLastCalculationBeaconsPolygon;
	}

	@Override
	public int[] getLastCalculationBeaconsInside() {
		return mLastCalculationBeaconsInside;
	}

	@Override
	public Point2D getLastLocationResult() {
		return mLastLocationResult;
	}
	
	@Override
	public Point2D getLastFoundLocation() {
		return mLastFoundLocation;
	}
	
	@Override
	public LocationEvaluationMethod getLastFoundLocationCalcType() {
		return mMethodLastLocation;
	}
	
	@Override
	public long getLastFoundLocationTimestamp() {
		// Gives 0 until the first successful evaluation.
		if (mLastFoundLocation != null) {
			return mLastFoundLocationTimestamp;
		}
		else {
			return 0l;
		}
	}

	
	@Override
	public int[] getLastSuccessBeaconsContour() {
		return mLastSuccessBeaconsPolygon;
	}
	@Override
	public int[] getLastSuccessBeaconsInside() {
		return mLastSuccessBeaconsInside;
	}

	/**
	 * Evaluates from the selected constellation. The branch depends only on the count: 0 fails, 1
	 * and 2 use simple geometry, 3 or more use the polygon of beacons. Updates the "last
	 * calculation" fields every time; the "last found" fields change only when it returns true.
	 */
	private boolean evaluateLocationInternal(final long timestamp, final List<DistancePoint3D> allSelectedMarkers) {
		if (mLogsEnabled) {
			Log.i(TAG, "Start evaluating location...");
		}
		// Only the per-attempt state is cleared here; the last found location, its method and its
		// timestamp are kept.
		if (allSelectedMarkers.size() == 0) {
			if (mLogsEnabled) {
				Log.d(TAG, "--> No beacons available -> No result");
			}
			mLastCalculationBeaconsInside = new int[0];
			mLastCalculationBeaconsPolygon = new int[0];
			mLastLocationResult = null;
			
			return false;
		}
		else if (allSelectedMarkers.size() == 1) {
			// With one marker we can't make 2d trilateration - take its location
			DistancePoint3D p1 = allSelectedMarkers.get(0);
			mLastCalculationBeaconsInside = new int[0];
			mLastCalculationBeaconsPolygon = new int[1];
			mLastCalculationBeaconsPolygon[0] = p1.getId();
			// The accuracy is the measured distance to that single beacon.
			mLastLocationResult = new Point2D(p1.getX(),  p1.getY(),  p1.getDistance()); 
			mLastFoundLocation = mLastLocationResult;
			mMethodLastLocation = LocationEvaluationMethod.LOCATION_TYPE_1D;
			mLastFoundLocationTimestamp = timestamp;
			
			if (mLogsEnabled) {
				Log.d(TAG, "--> Only 1 beacon available -> The result is its location: " + mLastLocationResult );
			}
			
			return true;
		}
		else if (allSelectedMarkers.size() == 2) {
			// With two markers we can't make 2d trilateration - divide the segment between them proportionally
			DistancePoint3D p1 = allSelectedMarkers.get(0);
			DistancePoint3D p2 = allSelectedMarkers.get(1);
			mLastCalculationBeaconsInside = new int[0];
			mLastCalculationBeaconsPolygon = new int[2];
			mLastCalculationBeaconsPolygon[0] = p1.getId();
			mLastCalculationBeaconsPolygon[1] = p2.getId();
			// The ratio of the two measured distances, taken in float.
			Point2D p = GeometryUtils.divideSegmentProportionally(p1.getX(), p1.getY(), p2.getX(), p2.getY(), (float)p1.getDistance() / p2.getDistance() );
			// The accuracy is how far the two measured distances miss the baseline between the
			// beacons: at 0 and 4000 mm with distances 1000 and 3500, it is |1000 + 3500 - 4000| =
			// 500.
			p.setAccuracy( (int) Math.round( 
					Math.abs(p1.getDistance() + p2.getDistance() - GeometryUtils.distance2D(p1.getX(), p1.getY(), p2.getX(), p2.getY()))) );

			mLastLocationResult = p;
			mLastFoundLocation = mLastLocationResult;
			mMethodLastLocation = LocationEvaluationMethod.LOCATION_TYPE_1D;
			mLastFoundLocationTimestamp = timestamp;
			
			if (mLogsEnabled) {
				Log.d(TAG, "--> Only 2 beacon available -> The result is between then (proportional): " + p );
			}
			return true;
		}
		else
		{
			// Three or more beacons: the contour and inner ids are recorded before the location
			// method is chosen, so they are set on every path below.
			WrappedPointSet2D<DistancePoint3D> wrappedSelectedMarkers = new WrappedPointSet2D<DistancePoint3D>(allSelectedMarkers);
			mLastCalculationBeaconsPolygon = wrappedSelectedMarkers.getContourPointIdsCounterclockwise();
			mLastCalculationBeaconsInside = wrappedSelectedMarkers.getInternalPointsIds();
			// calculate location
			// check points aspheric quotient
			// NO TRILATERATION -> use centroid / gravity center of the closest beacons
			if (wrappedSelectedMarkers.getAsphericalCoefficient() > 2.8) {
				// 1500 is the device height passed as hMobile to the projection.
				mLastLocationResult = NavigationUtils.getLocationAsMassCenterOfMeasuredBeacons(allSelectedMarkers, 1500);
				mMethodLastLocation = LocationEvaluationMethod.LOCATION_TYPE_POLYGON_APPROXIMATION;
			}
			else {
				// The multilateration starts from the polygon centroid.
				Point2D tLocation = MultilaterationIterator.evaluateListOfMEasuredBeacons(mTrilaterator, wrappedSelectedMarkers.getCentroid(), allSelectedMarkers);
				if (tLocation != null) {
					// drop point to the polygon perimetr
					Point2D mLocation = GeometryUtils.getSegmentWithPolygonPerimetrIntersection(
							wrappedSelectedMarkers.getContourXCoordinates(), 
							wrappedSelectedMarkers.getContourYCoordinates(), 
							wrappedSelectedMarkers.getCentroid().getXmillimeter(),
							wrappedSelectedMarkers.getCentroid().getYmillimeter(),
							tLocation.getXmillimeter(),
							tLocation.getYmillimeter());
					if (mLocation != null) {
						
						// The accuracy becomes the distance from the centroid to the point on the
						// perimeter.
						mLocation.setAccuracy(Math.round((float) GeometryUtils.distance2D(
								wrappedSelectedMarkers.getCentroid().getXmillimeter(), 
								wrappedSelectedMarkers.getCentroid().getYmillimeter(),
								mLocation.getXmillimeter(), 
								mLocation.getYmillimeter())));
						this.mLastLocationResult = mLocation;
						this.mMethodLastLocation = LocationEvaluationMethod.LOCATION_TYPE_POLYGON_APPROXIMATION;
					}
					else {
						// No perimeter crossing was found, so the multilateration result is used
						// unchanged.
						this.mLastLocationResult = tLocation;
						this.mMethodLastLocation = LocationEvaluationMethod.LOCATION_TYPE_TRIANGULATION;
					}
				}
				else {
					// The multilateration gave no result, so the weighted centre of the beacons is
					// used instead.
					mLastLocationResult = NavigationUtils.getLocationAsMassCenterOfMeasuredBeacons(allSelectedMarkers, 1500);
					mMethodLastLocation = LocationEvaluationMethod.LOCATION_TYPE_POLYGON_APPROXIMATION;
				}
			}
			
			mLastFoundLocation = mLastLocationResult;
			mLastFoundLocationTimestamp = timestamp;
			
			// With three or more beacons this branch always reports success.
			return true;
		}
	}

}
