package com.callavio.ibeacon.navigation;

import android.util.Log;

import com.callavio.ibeacon.navigation.math.GeometryUtils;
import com.callavio.ibeacon.navigation.model.DistancePoint3D;
import com.callavio.ibeacon.navigation.model.Point2D;
import com.callavio.ibeacon.navigation.model.Point3D;
import com.callavio.ibeacon.navigation.model.Point3DInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The util class for navigation purposes
 *
 */
public class NavigationUtils {

	/**
	 * Sort distance points to select a constellation of points to continue calculations with. 
	 * @param sourceOrig the current set of for input beacons to select the set out of
	 * @param useMapDefinedDistsToSelect whether the map defines the distances between points and thay should be taken into account while location calculation
	 * @param continousSelectionRadius the radius from the reference point (central beacon) 
	 * for continous counting beacons under the radius length
	 * @param maxSelectionRadius the maximum distance from the central point (beacon)
	 * to cut off peripheral beacons. Use <code>0</code> if this option is not necessary. 
	 * The maximum possible radius will be reached if zero is set
	 * @param showLog whether to show messages to console
	 * @param TAG the tag used for console logging
	 * @return a list of points to use for calculation
	 */
	static List<DistancePoint3D> selectMarkersConstellation (List<DistancePoint3D> sourceOrig, 
			boolean useMapDefinedDistsToSelect,
			int continousSelectionRadius,
			int maxSelectionRadius,
			boolean showLog, String TAG) {
		List<DistancePoint3D> selectedMarkers = new ArrayList<>();

		if (showLog) {
			Log.i(TAG, "Select constellation");
		}

		// Zero turns the cut-off off.
		if (maxSelectionRadius == 0) {
			maxSelectionRadius = Integer.MAX_VALUE;
		}
		
		// This sorts the caller's list in place. The steps below treat the leading elements as the
		// nearest ones (sublists from index 0, source.get(1)).
		Collections.sort(sourceOrig);
		if (showLog) {
			Log.d(TAG, "--> Sort beacons by distance: " + sourceOrig);
		}
		
		List<DistancePoint3D> source = new ArrayList<>();
		Point3D refPoint = null;
		
		// skip the markers out of the selection range
		if (!useMapDefinedDistsToSelect) {
			for (DistancePoint3D p : sourceOrig) {
				// This branch uses strict "<" on the measured distance; the map branch below uses
				// "<=" on the distance to refPoint.
				if (p.getDistance() < maxSelectionRadius) {
					source.add(p);
				}
			}
		}
		else {
			
			// The reference point is the single beacon, the midpoint of two, or the centroid of
			// the first three after sorting. With an empty input it stays null, but then no loop
			// below runs.
			if (sourceOrig.size() == 1) {
				refPoint = new Point3D(sourceOrig.get(0).getX(), sourceOrig.get(0).getY(), sourceOrig.get(0).getZ());
			}
			else if (sourceOrig.size() == 2) {
				refPoint = new Point3D(
						Math.round((sourceOrig.get(0).getX() + sourceOrig.get(1).getX()) / 2.0f),
						Math.round((sourceOrig.get(0).getY() + sourceOrig.get(1).getY()) / 2.0f),
						Math.round((sourceOrig.get(0).getZ() + sourceOrig.get(1).getZ()) / 2.0f) );
			}
			else if (sourceOrig.size() > 2) {
				Point2D cent = GeometryUtils.getPolygonCentroid(sourceOrig.subList(0, 3));
				refPoint = new Point3D( (cent.getXmillimeter()), 
						((int)cent.getYmillimeter()), (int)Math.round((sourceOrig.get(0).getZ() + sourceOrig.get(1).getZ() + sourceOrig.get(2).getZ()) / 3.0f) );
			}
			
			// skip the markers out of the selection range
			for (DistancePoint3D p : sourceOrig) {
				
				double d = GeometryUtils.distance3D(p.getX(), p.getY(), p.getZ(), 
						refPoint.getXmillimeter(),
						refPoint.getYmillimeter(),
						refPoint.getZmillimeter());
				
				if (d <= maxSelectionRadius) {
					source.add(p);
				}
			}
		}

		// if there are less than 4 - take them all
		if (source.size() < 4 && source.size() > 0) {
			
			if (showLog) {
				Log.d(TAG, "--> (N < 4) -> select all");
			}

			selectedMarkers.addAll(source);
		}
		else { // select 4 or at least 3 to apply triangulation
			if (showLog) {
				// The radius used is continousSelectionRadius, not a fixed 8 m.
				Log.d(TAG, "--> (N >= 4) -> select all closer 8 meters.");
			}
			
			if (useMapDefinedDistsToSelect) {
				// select nearest points
				for (DistancePoint3D p : source) {
					double d = GeometryUtils.distance3D(p.getX(), p.getY(), p.getZ(), 
							refPoint.getXmillimeter(),
							refPoint.getYmillimeter(),
							refPoint.getZmillimeter());
					if (d <= continousSelectionRadius) {
						selectedMarkers.add(p);
					}
				} 
			}
			else {
				for (DistancePoint3D p : source) {
					if (p.getDistance() <= continousSelectionRadius) {
						selectedMarkers.add(p);
					}
				}
			}
			
			// take the 4 nearest points
			if (selectedMarkers.size() == 0) {
				if (showLog) {
					Log.d(TAG,  "----> No beacons closer 8m -> select 4 closest: " + selectedMarkers);
				}
				
				if (useMapDefinedDistsToSelect) {
					selectedMarkers = selectNClosestMarkersToRefPoint(source, refPoint, 4);
				}
				else {
					if (source.size() > 4) {
						// subList is a view backed by source, not a copy.
						selectedMarkers = source.subList(0, 4);
					}
					else {
						selectedMarkers = source;
					}
				}
			}
			// check if only one point (then recheck distances of all from source to any point in selected)
			else if (selectedMarkers.size() == 1 ) {
				// find last selected point proximity - our measurements can be normal now but to bad to use them
				
				if (useMapDefinedDistsToSelect) {
					
					// find the single closest point and its distance
					DistancePoint3D pClosest = selectNClosestMarkersToRefPoint(source, refPoint, 1).get(0);
					// The threshold is 1.8 times the distance of the point nearest refPoint:
					// nearest at 1000 mm keeps everything within 1800 mm. The nearest point always
					// passes.
					double dth = 1.8 * GeometryUtils.distance3D(pClosest.getX(), pClosest.getY(), pClosest.getZ(), 
							refPoint.getXmillimeter(),
							refPoint.getYmillimeter(),
							refPoint.getZmillimeter());
					selectedMarkers = new ArrayList<>();
					
					// select all points closer reference point than threshold 
					for (DistancePoint3D p : source) {
						if (dth >= GeometryUtils.distance3D(p.getX(), p.getY(), p.getZ(), 
						refPoint.getXmillimeter(),
						refPoint.getYmillimeter(),
						refPoint.getZmillimeter())) {
							selectedMarkers.add(p);
						}
					}
					
				}
				else {
					DistancePoint3D m1 = selectedMarkers.get(0);
					// Here source holds at least 4 points, so index 1 exists. The second point is
					// added unconditionally.
					DistancePoint3D m2 = source.get(1);
					
					double d12 = GeometryUtils.distance2D(m1.getX(), m1.getY(), m2.getX(), m2.getY());
					selectedMarkers.add(m2);
					// make the threshold a bit bigger
					double dth = d12 * 1.3;
					for( int i = 2 ; i < source.size(); i ++) {
						DistancePoint3D mi = source.get(i);
						if (GeometryUtils.distance2D(m1.getX(), m1.getY(), mi.getX(), mi.getY()) < dth) {
							selectedMarkers.add(mi);
						}
					}
				}
			}
			else {
				// more than 1 but less than 4 selected
				// drop peripheral ones according to threshold
				if (selectedMarkers.size() <= 3) {
					// With 2 or 3 selected, the result is rebuilt from all of source: every point
					// closer to their centroid than their diameter is kept. It can therefore grow
					// past 3 points.
					DistancePoint3D[] selMarks = new DistancePoint3D[selectedMarkers.size()];
			    	selectedMarkers.toArray(selMarks);
			    	Point2D[] selPoints = new Point2D[selMarks.length];
			    	for ( int i = 0; i < selPoints.length; i++ ) {
			    		selPoints[i] = new Point2D(selMarks[i].getX(), selMarks[i].getY(), selMarks[i].getDistance());
			    	}
			    	
					double diam = GeometryUtils.getPolygonDiametr(selPoints);
					Point2D centroid = GeometryUtils.getPolygonCentroid(selPoints);
					
					selectedMarkers.clear();
					for(DistancePoint3D p : source) {
						if (GeometryUtils.distance2D(p.getX(), p.getY(), centroid.getXmillimeter(), centroid.getYmillimeter()) < diam) {
							selectedMarkers.add(p);
						}
					}
					
					
					return selectedMarkers;
				}
				else {
					// do nothing. We already have what we need.
					if (showLog) {
						Log.d(TAG, "----> Do nothing. We already have what we need.");
					}
				}
			}
		}
		
		return selectedMarkers;
	}


	/**
	 * Returns the set of n points closest to the specified reference point.
	 * @param spherePoints the input markers
	 * @param refPoint the reference point (central one mostly)
	 * @param nClosest how many closest do we need
	 * @return the closest points, or the input list itself if it has no more than n points
	 */
	private static List<DistancePoint3D> selectNClosestMarkersToRefPoint (List<DistancePoint3D> spherePoints,
			Point3DInterface refPoint,
			int nClosest) {
		// The input list itself is returned when it holds no more than nClosest points.
		List<DistancePoint3D> ret = spherePoints;
	
		if (spherePoints.size() > nClosest) {
			// Works on a copy, so removing picked points does not change the caller's list.
			List<DistancePoint3D> tPoints = new ArrayList<>(spherePoints.size());
			tPoints.addAll(spherePoints);
			ret = new ArrayList<>();
			DistancePoint3D pClosest;
			for (int count = 0; count < nClosest; count++) {
				double dMin = Double.MAX_VALUE;
				pClosest = null;
				
				// find closest one
				for (DistancePoint3D p : tPoints) {
					double d = 
							GeometryUtils.distance3D(p.getX(), p.getY(), p.getZ(), 
							refPoint.getXmillimeter(),
							refPoint.getYmillimeter(),
							refPoint.getZmillimeter());
					
					// Strict "<" keeps the earlier point when two are equally close.
					if ( d < dMin) {
						dMin = d;
						pClosest = p;
					}
				}
				
				// add closest marker to the selection and remove from evaluation list
				ret.add(pClosest);
				tPoints.remove(pClosest);
			}
		}
		
		return ret;
	}
	
    /**
     * Parses the set of points to detect the appropriate location of the mobile device. The closer beacons is visible - 
     * the more confident we are in its distance and location, so contributions of these measurements to the summarized location
     * is bigger.
     *
     * @return the weighted location with its accuracy
     */
    public static Point2D getLocationAsMassCenterOfMeasuredBeacons (List<DistancePoint3D> orderedMarkers, int hMobile) {
    	// Copies the list to an array and delegates.
    	DistancePoint3D[] data = new DistancePoint3D[orderedMarkers.size()];
    	orderedMarkers.toArray(data);
    	return getLocationAsMassCenterOfMeasuredBeacons(data, hMobile);
    }
    
    
    /**
     * Parses the set of points to detect the appropriate location of the mobile device. The closer beacons is visible - 
     * the more confident we are in its distance and location, so contributions of these measurements to the summarized location
     * is bigger.
     *
     * @return the weighted location with its accuracy
     */
    public static Point2D getLocationAsMassCenterOfMeasuredBeacons (DistancePoint3D[] orderedMarkers, int hMobile) {
    	
    	Point2D[] projectedMarkers =  new Point2D[ orderedMarkers.length ];
        
    	// exchange actual distances to the horizontal ones
        int Dmax = 0;
        int Dmin = Integer.MAX_VALUE;
        for (int i = 0; i < orderedMarkers.length; i++) {
        	// leave only horizontal distances 
        	if (orderedMarkers[i].getZ() > 0) {
        		// Horizontal distance from the slant distance and the height difference: d = 3000,
        		// z = 3300, hMobile = 1500 give sqrt(3000² - 1800²) = 2400. If d is shorter than
        		// |z - hMobile| the root is NaN, and Math.round turns it into 0.
        		double dx = Math.sqrt( Math.pow(orderedMarkers[i].getDistance(), 2.0) - Math.pow(orderedMarkers[i].getZ() - hMobile, 2.0) );
        		projectedMarkers[i] = new Point2D(orderedMarkers[i].getX(), orderedMarkers[i].getY(), Math.round((float)dx));
        	}
        	else {
        		// Beacons with Z <= 0 keep the measured distance unprojected.
        		projectedMarkers[i] = new Point2D(orderedMarkers[i].getX(), orderedMarkers[i].getY(), orderedMarkers[i].getDistance());
        	}
    		
    		int newD = projectedMarkers[i].getAccuracy();
    		
    		if (newD  > Dmax) {
    			Dmax = newD;
    		}
    		
    		if (newD  < Dmin) {
    			Dmin = newD;
    		}
        }
        
        // weight each beacon by its relative closeness
        float nomX = 0.0f;
        float nomY = 0.0f;
        float denom = 0.0f;
        for (Point2D p: projectedMarkers) {
        	// The weight is Dmin divided by this beacon's horizontal distance (1 at zero distance),
        	// so the nearest weighs 1. Weights have a floor of 0.2: with Dmin 1000, a beacon at 4000 weighs 0.25,
        	// and one at 8000 weighs 0.2 instead of 0.125.
        	float mi = p.getAccuracy() > 0 ? (float) Dmin / p.getAccuracy() : 1.0f;
        	if (mi < 0.2) {
        		mi = 0.2f;
        	}
        	denom += mi;
        	nomX += p.getXmillimeter() * mi;
        	nomY += p.getYmillimeter() * mi;
        }
        
        float resultX = nomX / denom;
        float resultY = nomY / denom;
        
        
        // calculate accuracy
        
        float sigmaDCalc = 0.0f;
        float sigmaDMeash = 0.0f;
        
        for (Point2D p: projectedMarkers) {
        	sigmaDMeash += p.getAccuracy();
        	sigmaDCalc += GeometryUtils.distance2D(resultX, resultY, p.getXmillimeter(), p.getYmillimeter());
        }
        
        // remap the E1sigma 
        float accuracy = sigmaDCalc > 0
        		? (Math.abs(sigmaDMeash - sigmaDCalc) / sigmaDCalc) * (float)GeometryUtils.getPolygonDiametr(projectedMarkers)
        		: sigmaDMeash / projectedMarkers.length;
        
        return new Point2D( Math.round(resultX), Math.round(resultY), Math.round(accuracy) );
    }
}
