package com.callavio.ibeacon.navigation.math;

import com.callavio.ibeacon.navigation.model.DistancePoint3D;
import com.callavio.ibeacon.navigation.model.Point2D;
import com.callavio.ibeacon.navigation.model.Point2DInterface;
import com.callavio.ibeacon.navigation.model.PointF;

import java.util.List;

/**
 * A set of 2D points characterized by contour and internal points, sizes of wrapping contour, center and mass center
 * 
 * @param <T> - either com.callavio.ibeacon.navigation.model.DistancePoint3D or com.callavio.ibeacon.navigation.model.Point2DInterface  
 */
@SuppressWarnings("unused")
public class WrappedPointSet2D<T> {
	
	private int[] all_xx, all_yy;					// X, Y coordinates of all points given
	private int[] polygon_xx, polygon_yy;			// X, Y coordinates of outer contour points
	private int[] internal_xx, internal_yy;			// X, Y coordinates of points lying inside the closed region
	private int[] contourPointsIndexes;				// numbers of corresponding elements from all_xx and all_yy arrays counterclockwise, starting from rightmost point among those with the lowest Y 
	private int[] internalPointsIndexes;			// numbers of corresponding elements from all_xx and all_yy arrays
	private Point2D centroid;						// "geometrical center" of the region, i.e. centroid of contour polygon
	private PointF massCenter;						// center of mass
	private float diameter;							// length of the longest segment between 2 contour points
	private int[] diameterPointsIndexes;			// numbers of elements at contourPoints array which form the diameter 
	private float contrDiameterPart1;				// length of the longest perpendicular to diameter on one side of it
	private float contrDiameterPart2;				// length of the longest perpendicular to diameter on the other side of it
	private PointF[] contrDiameterPoints1, 			// 2 ends of contrDiameterPart1 length
					 contrDiameterPoints2;			// 2 ends of contrDiameterPart2 length
	private int[] contourPointsIds, internalPointsIds, allPointIds;
	
	/**
	 * Constructor initializes instance with coordinates of given set of 2D points 
	 * @param xx
	 * @param yy
	 */
	public WrappedPointSet2D(int[] xx, int [] yy) {
		// Length mismatch is reported before the size check, so mismatched arrays of under 3
		// points fail with the size-mismatch message.
		if (xx.length != yy.length) {
			throw new IllegalArgumentException("X and Y arrays must be the same size.");
		}
		final int N = xx.length;
		if (N < 3) {
			throw new IllegalArgumentException("at least 3 points must be provided.");
		}
		// Coordinates are copied, so later changes to the caller's arrays do not affect this
		// instance.
		all_xx = new int[N];
		all_yy = new int[N];
		for (int i=0; i<N; i++) {
			all_xx[i] = xx[i];
			all_yy[i] = yy[i];
		}
		makeAllCalculation();
	}
	
	/**
	 * Constructor initializes instance with coordinates of given set of 2D points (2D point heirs are supported) 
	 * @param points (2D points with coordinates in millimeters)
	 */
	public WrappedPointSet2D(Point2DInterface[] points) {
		final int N = points.length;
		if (N < 3) {
			throw new IllegalArgumentException("at least 3 points must be provided.");
		}
		all_xx = new int[N];
		all_yy = new int[N];
		int i=0;
		for (Point2DInterface p : points) {
			all_xx[i] = p.getXmillimeter();
			all_yy[i++] = p.getYmillimeter();
		}
		makeAllCalculation();
	}

	/**
	 * Constructor initializes instance with coordinates of given set of 2D points 
	 * @param points, array of DistancePoint3D instances
	 */
	public WrappedPointSet2D(DistancePoint3D[] points) {
		final int N = points.length;
		if (N < 3) {
			throw new IllegalArgumentException("at least 3 points must be provided.");
		}
		all_xx = new int[N];
		all_yy = new int[N];
		allPointIds = new int[N];
		int i=0;
		for (DistancePoint3D p : points) {
			allPointIds[i] = p.getId();
			all_xx[i] = p.getX();
			all_yy[i++] = p.getY();
		}
		makeAllCalculation();
	}
	
	/**
	 * Constructor initializes instance with coordinates of given set of 2D points 
	 * @param points, list of DistancePoint3D or Point2DInterface instances
	 */
	@SuppressWarnings("unchecked")
	public WrappedPointSet2D(List<T> points) {
		final int N = points.size();
		if (N < 3) {
			throw new IllegalArgumentException("at least 3 points must be provided.");
		}
		all_xx = new int[N];
		all_yy = new int[N];
		int i=0;
		for (T p : points) {
			// An element that is both types takes this branch and records no id.
			if (p instanceof Point2DInterface) {
				all_xx[i] = ((Point2DInterface) p).getXmillimeter();
				all_yy[i++] = ((Point2DInterface) p).getYmillimeter();
			} else if (p instanceof DistancePoint3D) {
				// Ids are allocated on the first DistancePoint3D; in a mixed list,
				// Point2DInterface entries keep id 0. Id arrays stay null when no DistancePoint3D
				// is given.
				if (allPointIds==null) {
					allPointIds = new int[N];
				}
				allPointIds[i] = ((DistancePoint3D) p).getId();
				all_xx[i] = ((DistancePoint3D) p).getX();
				all_yy[i++] = ((DistancePoint3D) p).getY();
			} else {
				throw new IllegalArgumentException("Parameter type must be either DistancePoint3D or Point2DInterface");
			}
		}
		makeAllCalculation();
	}
	
	/**
	 * Returns the internal array itself; changing it changes this instance's state.
	 */
	public int[] getContourIndexesCounterclockwise() {
		return contourPointsIndexes;
	}
	
	/**
	 * Null unless ids were supplied through DistancePoint3D input.
	 */
	public int[] getContourPointIdsCounterclockwise() {
		return contourPointsIds;
	}

	public int[] getInternalPointsIndexes() {
		return internalPointsIndexes;
	}
	
	public int[] getInternalPointsIds() {
		return internalPointsIds;
	}

	public int[] getContourXCoordinates() {
		return polygon_xx;
	}
	
	public int[] getContourYCoordinates() {
		return polygon_yy;
	}

	public int[] getInternalPointsXCoordinates() {
		return internal_xx;
	}
	
	public int[] getInternalPointsYCoordinates() {
		return internal_yy;
	}

	public int[] getAllPointsXCoordinates() {
		return all_xx;
	}
	
	public int[] getAllPointsYCoordinates() {
		return all_yy;
	}
	
	public int getNPointsInContour() {
		return contourPointsIndexes.length;
	}
	
	public int getNPointsInternal() {
		return internal_xx.length;
	}
	
	public Point2D getCentroid() {
		return centroid;
	}
	
	public PointF getMassCenter() {
		return massCenter;
	}

	public float getDiameter() {
		return diameter;
	}

	/**
	 * @return indexes in all points array of two outermost contour points, separated by largest distance in closed region  
	 */
	public int[] getDiameterPointsIndexes() {
		// Maps positions in the contour arrays to indexes in the all-points arrays.
		int[] ret = new int[] {contourPointsIndexes[diameterPointsIndexes[0]], contourPointsIndexes[diameterPointsIndexes[1]]};
		return ret;
	}
		
	public float getContrDiameter() {
		return contrDiameterPart1 + contrDiameterPart2;
	}

	public PointF[] getContrDiameterPoints1() {
		return contrDiameterPoints1;
	}
	
	public PointF[] getContrDiameterPoints2() {
		return contrDiameterPoints2;
	}
	
	public float contrDiameterPart1() {
		return contrDiameterPart1;
	}

	public float contrDiameterPart2() {
		return contrDiameterPart2;
	}

	public float getAsphericalCoefficient() {		// = 1 for (hyper)spheres and (hyper)cubes (or one dimension less)
		// Float division: a zero contr-diameter gives Infinity (or NaN if the diameter is also
		// zero) rather than an exception.
		return getDiameter() / getContrDiameter();
	}
	
	private void checkAllCoordinatesArePositive() {
		for (int i=0; i<all_xx.length; i++) {
			if (all_xx[i]<0 || all_yy[i]<0) {
				throw new IllegalArgumentException("All coordinates of all points must be not-negative");
			}
		}
	}
	
	/**
	 * Identical points are rejected because the wrapping step would get zero-length vectors
	 * between them. Runs in O(N^2).
	 */
	private void checkForDoublePoints() {
		final int N = all_xx.length;
		for (int i=0; i<N-1; i++) {
			for (int j=i+1; j<N; j++) {
				if ((all_xx[i]==all_xx[j]) && (all_yy[i]==all_yy[j])) {
					throw new IllegalArgumentException("Double reference points are in data set: " + i + ", " + j);
				}
			}
		}		
	}
	
	private void makeAllCalculation() {
		// Order matters: buildPolygon marks removed points with -1 and findFirstPointIndex starts
		// its rightmost search at 0, both relying on the non-negative check having run first.
		checkAllCoordinatesArePositive();
		checkForDoublePoints();
		buildPolygon();
		centroid = GeometryUtils.getPolygonCentroid(getContourXCoordinates(), getContourYCoordinates());
		massCenter = calcMassCenter();
		diameterPointsIndexes = GeometryUtils.getDiameterPoints(polygon_xx, polygon_yy);
		diameter = (float) GeometryUtils.distance2D(
							polygon_xx[diameterPointsIndexes[0]], 
							polygon_yy[diameterPointsIndexes[0]], 
							polygon_xx[diameterPointsIndexes[1]], 
							polygon_yy[diameterPointsIndexes[1]]
		);
		findContrDiameter(); 
	}
	
	private void findContrDiameter() {
		// iterate over all points (excluding diameterPointsIndexes) and examine if any of them
		// is to the left or to the right of the line from one diameter end to the other
		// the longest perpendicular to the diameter on each side is found,
		// the sum of both determines the length of contrDiameter
		
		int i;
		final int N = polygon_xx.length;
		int[] diam_xx, diam_yy;
		diam_xx = new int[2];
		diam_yy = new int[2];
		diam_xx[0] = polygon_xx[diameterPointsIndexes[0]];
		diam_yy[0] = polygon_yy[diameterPointsIndexes[0]];
		diam_xx[1] = polygon_xx[diameterPointsIndexes[1]];
		diam_yy[1] = polygon_yy[diameterPointsIndexes[1]];
		float[] firstPointTested = null;
		float tstSkewProd, refSkewProd = 0;
		// Sized N-2 because both diameter ends are skipped; N here is the contour size, not the
		// all-points count.
		float group1_xx[] = new float[N-2];
		float group1_yy[] = new float[N-2];
		int nPointsGroup1 = 0;
		float group2_xx[] = new float[N-2];
		float group2_yy[] = new float[N-2];
		int nPointsGroup2 = 0;
		for (i=0; i<N; i++) {
			if ((i != diameterPointsIndexes[0]) && (i != diameterPointsIndexes[1])) {
				if (firstPointTested == null) {
					firstPointTested = new float[2];
					firstPointTested[0] = polygon_xx[i];
					firstPointTested[1] = polygon_yy[i];
					group1_xx[nPointsGroup1] = polygon_xx[i];
					group1_yy[nPointsGroup1] = polygon_yy[i];
					refSkewProd = GeometryUtils.getVectorSkewProduction(diam_xx[0], diam_yy[0], diam_xx[1], diam_yy[1], polygon_xx[i], polygon_yy[i]);
					nPointsGroup1++;
				} else {
					tstSkewProd = GeometryUtils.getVectorSkewProduction(diam_xx[0], diam_yy[0], diam_xx[1], diam_yy[1], polygon_xx[i], polygon_yy[i]);
					// Points whose product is not strictly positive go to group 2, including
					// points on the diameter line. If the first point lies on the line,
					// refSkewProd is 0 and every later point lands in group 2.
					if (refSkewProd * tstSkewProd > 0) {	// belong to the same group
						group1_xx[nPointsGroup1] = polygon_xx[i];
						group1_yy[nPointsGroup1] = polygon_yy[i];
						nPointsGroup1++;
					} else {
						group2_xx[nPointsGroup2] = polygon_xx[i];
						group2_yy[nPointsGroup2] = polygon_yy[i];
						nPointsGroup2++;
					}
				}
			}
		}
		contrDiameterPoints1 = GeometryUtils.getLongestPerpendicularToLine(diam_xx[0], diam_yy[0], diam_xx[1], diam_yy[1], group1_xx, group1_yy, nPointsGroup1);
		// A null result means no perpendicular on that side; its length counts as 0.
		contrDiameterPart1 = (contrDiameterPoints1 != null) ? (float) GeometryUtils.distance2D(
										contrDiameterPoints1[0].X , contrDiameterPoints1[0].Y,
										contrDiameterPoints1[1].X , contrDiameterPoints1[1].Y
		) : 0;
		contrDiameterPoints2 = GeometryUtils.getLongestPerpendicularToLine(diam_xx[0], diam_yy[0], diam_xx[1], diam_yy[1], group2_xx, group2_yy, nPointsGroup2);
		contrDiameterPart2 = (contrDiameterPoints2 != null) ? (float) GeometryUtils.distance2D(
										contrDiameterPoints2[0].X , contrDiameterPoints2[0].Y,
										contrDiameterPoints2[1].X , contrDiameterPoints2[1].Y
		) : 0;
	}
	
	/**
	 * Arithmetic mean of all points, internal ones included, so it generally differs from the
	 * contour centroid. E.g. (0,0),(4,0),(2,6) gives (2,2).
	 */
	private PointF calcMassCenter () {
		final int N = all_xx.length;
		float sumX = 0, sumY = 0;
		for (int i=0; i<N; i++) {
			sumX += all_xx[i];
			sumY += all_yy[i];
		}
		return new PointF(sumX/N, sumY/N, 0f);
	}
	
	private void buildPolygon() {
		final int N = all_xx.length;
		int p1x, p1y, p2x, p2y, k, i, j;
		// One extra slot, because the walk appends the start point again to close the polygon.
		// When the loop ends, k equals the number of distinct contour points.
		int indexes[] = new int[N+1];
		k = 0;
		indexes[k] = findFirstPointIndex();
		int found_idx[] = new int[N+1];
		do {
			if (k==0) {
				p1x = all_xx[indexes[k]];
				// On the first step the reference vector points along +X from the start point. The
				// 10 only sets the direction.
				p2x = all_xx[indexes[k]] + 10;
				p2y = p1y = all_yy[indexes[k]];
			} else {
				p1x = all_xx[indexes[k-1]];
				p1y = all_yy[indexes[k-1]];
				p2x = all_xx[indexes[k]];
				p2y = all_yy[indexes[k]];
			}
			double dAngle, currentMinAngle = Double.MAX_VALUE;
			int nPointsThisAngle = 0;
			for (j=0; j<N; j++) {
				if (j==indexes[k]) continue;
				// The previous contour point is skipped so the walk does not turn back along the
				// edge it just came from.
				if ((k>0) && (j==indexes[k-1])) continue;
				if (k==0) {
					dAngle = GeometryUtils.getAngleBetweenVectors(p1x, p1y, p2x, p2y, p1x, p1y, all_xx[j], all_yy[j]);
				} else {
					dAngle = GeometryUtils.getAngleBetweenVectors(p1x, p1y, p2x, p2y, p2x, p2y, all_xx[j], all_yy[j]);
				}
				// Angles within 1e-6 count as equal, so collinear candidates are all collected.
				if (Math.abs(dAngle - currentMinAngle) < 0.000001) {
					found_idx[nPointsThisAngle++] = j;
				} else if (dAngle < currentMinAngle) {
					nPointsThisAngle = 0;
					found_idx[nPointsThisAngle++] = j;
					currentMinAngle = dAngle;
				}
			}
			if (nPointsThisAngle==1) {
				k++;
				indexes[k] = found_idx[0];
			} else {
				// Tied candidates are appended one at a time, each time the nearest to the most
				// recently appended point. A value of -1 marks a candidate already taken.
				for (i=0; i<nPointsThisAngle; i++) {
					int i1;
					double d1, minDist = Double.MAX_VALUE;
					i1 = 0;
					for (j=0; j<nPointsThisAngle; j++) {
						if (found_idx[j] < 0) continue;					// this point was already selected, skip it
						d1 = GeometryUtils.distance2D(all_xx[indexes[k]], all_yy[indexes[k]], all_xx[found_idx[j]], all_yy[found_idx[j]]);
						if (d1 < minDist) {
							minDist = d1;
							i1 = j;
						}
					}
					k++;
					indexes[k] = found_idx[i1];
					found_idx[i1] = -1;			// sign of removing from "processed" list
				}				
			}
		} while (indexes[k]!=indexes[0]);
		
		// full turn over region contour performed, polygon is closed

		// now apply list of all points, where contour ones are marked 
		contourPointsIndexes = new int[k];
		if (allPointIds != null) {
			contourPointsIds = new int[k];
		}
		polygon_xx = new int[k];
		polygon_yy = new int[k];
		int[] tmp_xx = new int[N];
		int[] tmp_yy = new int[N];
		System.arraycopy(all_xx, 0, tmp_xx, 0, N);
		System.arraycopy(all_yy, 0, tmp_yy, 0, N);
		for (i=0; i<k; i++) {
			contourPointsIndexes[i] = indexes[i];
			if (allPointIds != null) {
				contourPointsIds[i] = allPointIds[indexes[i]];
			}
			polygon_xx[i] = all_xx[indexes[i]];
			polygon_yy[i] = all_yy[indexes[i]];
			// The -1 marker cannot collide with real data, since all coordinates were checked to
			// be non-negative.
			tmp_xx[indexes[i]] = tmp_yy[indexes[i]] = -1;			// mark removal
		}

		// output list now contains only points within the region
		
		this.internalPointsIndexes = new int[N-k];
		if (allPointIds != null) {
			internalPointsIds = new int[N-k];
		}
		internal_xx = new int[N-k];
		internal_yy = new int[N-k];
		for (i=0, j=0; i<N; i++) {
			if (tmp_xx[i] < 0) continue;
			internal_xx[j] = tmp_xx[i];
			internal_yy[j] = tmp_yy[i];
			if (allPointIds != null) {
				internalPointsIds[j] = allPointIds[i];
			}
			internalPointsIndexes[j++] = i;
		}
	}
	
	private int findFirstPointIndex() {
		final int N = all_xx.length;
		int found_idx[] = new int[N];
		int minY = Integer.MAX_VALUE;
		for (int i=0; i<N; i++) {
			if (all_yy[i] < minY) {
				minY = all_yy[i];
			}
		}
		int nFoundPoints = 0;
		for (int i=0; i<N; i++) {
			if (all_yy[i] == minY) {
				found_idx[nFoundPoints++] = i;
			}
		}
		if (nFoundPoints==1) {			// unique point with the lowest Y among all points 
			return found_idx[0];
		} else {
			// Starting at 0 is enough: coordinates are non-negative and tied points are distinct,
			// so at least one has x > 0. E.g. (3,1),(7,1),(5,4): minY is 1, and (7,1) at index 1
			// is chosen.
			int rightMostX = 0;
			int intitalPoint_idx = -1;
			for (int j=0; j<nFoundPoints; j++) {
				if (all_xx[found_idx[j]] > rightMostX) {
					rightMostX = all_xx[found_idx[j]];
					intitalPoint_idx = found_idx[j];
				}
			}
			return intitalPoint_idx;
		}
	}
	
}
