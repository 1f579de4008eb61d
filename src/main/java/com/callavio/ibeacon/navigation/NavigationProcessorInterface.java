package com.callavio.ibeacon.navigation;

import android.util.SparseArray;

import com.callavio.ibeacon.monitor.models.GeneralBeaconSample;
import com.callavio.ibeacon.navigation.model.NavigatingBeaconInterface;
import com.callavio.ibeacon.navigation.model.Point2D;

/**
 * The interface of navigation processor to calculate users location.
 */
public interface NavigationProcessorInterface {
	
	/**
	 * Used to describe which method was applied to obtain thr current location.
	 */
	public enum LocationEvaluationMethod {
		/**
		 * Nothing to triangulate on. Took just the location of one or two visible beacons.
		 */
		LOCATION_TYPE_1D,
		/**
		 * Triangulation has been canceled. Dropped the triangulated location to the polygon perimetr 
		 * by drawing a segment from the polygon centroid.
		 */
		LOCATION_TYPE_POLYGON_APPROXIMATION,
		/**
		 * Iterative multy-beacon triangulation was performed.
		 */
		LOCATION_TYPE_TRIANGULATION
	};
	
	/**
	 * Sets log options.
	 * @param showLogs show logtcat logs
	 * @param TAG use this tag if not null and not ampety
	 */
	void setLogsEnabled(boolean showLogs, String TAG);
	
	/**
	 * Sets principles of selection of the beacons to use for triangulation from the wide set of the peeped
	 * @param calculateDepencencesBetweenMarkers whether set distances between markers (real) from the map setting (performs a bit slower)
	 * @param continousSelectionRediusMM the distance in millimeters from the reference point (central marker) 
	 * to continuousely count all  the markers lying under it if there are more than 4 
	 * @param maxSelectionRadiusMM the radius from the reference point to cut off peripheral markers. 
	 * Use <code>0</code> if this option is not necessary.
	 */
    void setBeaconsConstellationSelecting(boolean calculateDepencencesBetweenMarkers, int continousSelectionRediusMM,
			int maxSelectionRadiusMM);
	
	/**
	 * Provides information about all the beacons in the field we measure (their relative coordinates, distances etc.)
	 */
    void setMapNavigationField(SparseArray<NavigatingBeaconInterface> beaconsField);
	
	/**
	 * Tries to evaluate location. Returns <code>true</code> if location was evaluated successfully.
	 * @param measuredBeacons the last measured distances to the iBeacons
	 */
    boolean findLocation(SparseArray<GeneralBeaconSample> measuredBeacons);
	
	/**
	 * Returns array of last involved in calculation IDs
	 * in order to number them on the map to understand which ones were taken
	 */
    int[] getLastCalculationBeaconsContour();
	
	/**
	 * Returns array of last involved in calculation IDs forming the internal triangulation set (if there are more than two in that group)
	 * in order to number them on the map beside their markers (if different)
	 */
    int[] getLastCalculationBeaconsInside();

	/**
	 * Returns the result of the latest attempt. It is null after an attempt with no usable
	 * beacons, while getLastFoundLocation keeps the last success.
	 */
	Point2D getLastLocationResult();

	/**
	 * Returns the last found location
	 */
	Point2D getLastFoundLocation();
	/**
	 * Returns the method which was used to calculate {@link NavigationProcessorInterface#getLastFoundLocation()}
	 */
	LocationEvaluationMethod getLastFoundLocationCalcType();
	/**
	 * Returns the time stamp of an iBeacons sample set taken to calculate {@link NavigationProcessorInterface#getLastFoundLocation()}
	 */
	long getLastFoundLocationTimestamp();

    /**
     * The contour ids from the last successful findLocation call; empty until the first success.
     */
    int[] getLastSuccessBeaconsContour();
    /**
     * The inner ids from the last successful findLocation call; empty until the first success.
     */
    int[] getLastSuccessBeaconsInside();
}
