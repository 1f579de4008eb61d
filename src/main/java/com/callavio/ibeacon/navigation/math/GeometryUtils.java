/*
 * Integer-millimetre plane geometry for the navigation math: distances, polygon centroid and
 * diameter, segment and line intersections, projections and angles. Inputs are mostly whole
 * millimetres, and most results are rounded back to whole millimetres with Math.round, so offsets
 * below half a millimetre disappear. The centroid overloads pass list and array inputs into one
 * shoelace routine. The perimeter-intersection methods walk polygon edges through
 * findSegmentIntersection, which intersects the infinite lines in findLinesIntercection and then
 * clips the point with checkPointInSegmentsBoundingBox. All methods are static and keep no state.
 */
package com.callavio.ibeacon.navigation.math;

import com.callavio.ibeacon.navigation.model.DistancePoint3D;
import com.callavio.ibeacon.navigation.model.Point2D;
import com.callavio.ibeacon.navigation.model.Point2DInterface;
import com.callavio.ibeacon.navigation.model.PointF;

import java.util.List;

/**
 * Geometry helper functions
 */
public class GeometryUtils {
    /**
     * Returns the point dividing P1P2 in the ratio lambda:1 measured from P1, i.e. (P1 +
     * lambda*P2)/(1 + lambda). For (0,0)-(10,0) with lambda = 3, X = 30/4 = 7.5, which rounds to
     * 8.
     */
    public static Point2D divideSegmentProportionally(int X1mm, int Y1mm, int X2mm, int Y2mm, float lambda){
        float X = (X1mm + X2mm * lambda)/(1f + lambda);
        float Y = (Y1mm + Y2mm * lambda)/(1f + lambda);

        int Xmm = Math.round(X);
        int Ymm = Math.round(Y);
        return new Point2D(Xmm, Ymm);
    }

    /**
     * Euclidean distance rounded to the nearest millimetre but returned as a double: (0,0)-(3,4)
     * gives 5.0, and (0,0)-(1,1) gives 1.0 rather than 1.414.
     */
    public static double distance2D(int X1mm, int Y1mm, int X2mm, int Y2mm){
        return Math.round(Math.sqrt(Math.pow(X1mm - X2mm, 2) + Math.pow(Y1mm - Y2mm, 2)));
    }
    /**
     * Float overload with the same rounding, so sub-millimetre differences in the inputs still
     * produce whole-millimetre results.
     */
    public static double distance2D(float X1mm, float Y1mm, float X2mm, float Y2mm){
        return Math.round(Math.sqrt(Math.pow(X1mm - X2mm, 2) + Math.pow(Y1mm - Y2mm, 2)));
    }

    public static double distance3D(int X1mm, int Y1mm, int Z1mm, int X2mm, int Y2mm, int Z2mm){
        return Math.round(Math.sqrt(Math.pow(X1mm - X2mm, 2) +
                Math.pow(Y1mm - Y2mm, 2) +
                Math.pow(Z1mm - Z2mm, 2)));
    }
    /**
     * Float overload that MultilaterationProcessor uses for its predicted ranges, so those ranges
     * are whole millimetres too.
     */
    public static double distance3D(float X1mm, float Y1mm, float Z1mm, float X2mm, float Y2mm, float Z2mm){
        return Math.round(Math.sqrt(Math.pow(X1mm - X2mm, 2) +
                Math.pow(Y1mm - Y2mm, 2) +
                Math.pow(Z1mm - Z2mm, 2)));
    }

    /**
     * One vertex is returned as is, and two vertices give their rounded midpoint, since the area
     * formula needs at least three. Longer lists are copied into coordinate arrays for the
     * shoelace routine. An empty list reaches that routine with N = 0, where XX[N - 1] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Point2D getPolygonCentroid(List<DistancePoint3D> points){
        if (points.size() == 1){
            return new Point2D(points.get(0).getX(),points.get(0).getY());
        }
        if(points.size() == 2){
            // The midpoint of (0,0) and (5,3) is (2.5,1.5), which rounds to (3,2).
            int Xmm = Math.round((float)(points.get(0).getX() + points.get(1).getX())/2f);
            int Ymm = Math.round((float)(points.get(0).getY() + points.get(1).getY())/2f);
            return new Point2D(Xmm, Ymm);
        }
        int[] edges_XX = new int[points.size()];
        int[] edges_YY = new int[edges_XX.length];


        for (int i = 0; i < edges_XX.length; i++){
            edges_XX[i] = points.get(i).getX();
            edges_YY[i] = points.get(i).getY();
        }
        return getPolygonCentroid(edges_XX, edges_YY);
    }

    /**
     * Same dispatch as the list overload, for any Point2DInterface array, reading millimetre
     * coordinates through the interface.
     */
    public static Point2D getPolygonCentroid(Point2DInterface[] points){
        if (points.length == 1){
            return new Point2D(points[0].getXmillimeter(), points[0].getYmillimeter());
        }
        if(points.length == 2){
            return new Point2D(Math.round((points[0].getXmillimeter() + points[1].getXmillimeter())/2f),
                    Math.round((points[0].getYmillimeter() + points[1].getYmillimeter())/2f));
        }
        int[] edges_XX = new int[points.length];
        int[] edges_YY = new int[points.length];


        for (int i = 0; i < points.length; i++){
            edges_XX[i] = points[i].getXmillimeter();
            edges_YY[i] = points[i].getYmillimeter();
        }
        return getPolygonCentroid(edges_XX, edges_YY);
    }

    /**
     * Area-weighted centroid from the shoelace formula. Each edge's cross term x_i*y_{i+1} -
     * x_{i+1}*y_i both adds to twice the signed area and weights that edge's coordinate sums. For
     * the square (0,0),(10,0),(10,10),(0,10) the terms are 0, 100, 100 and 0. That gives signedS =
     * 100, xc = 3000/600 = 5 and yc = 5. Vertices are taken in the order given as the perimeter.
     */
    public static Point2D getPolygonCentroid(int[] XX, int[] YY){
        int N = XX.length;
        float xc = 0;
        float yc = 0;
        double S = 0;
        float second_factor;

        for (int i = 0; i<N - 1; i++){
            // The products are formed in long so large millimetre coordinates do not wrap as int,
            // but the difference is then stored in a float, which holds about seven significant
            // digits.
            second_factor = ((long) XX[i] * YY[i+1] - (long) XX[i + 1] * YY[i]);
            xc += (XX[i] + XX[i + 1])*second_factor;
            yc += (YY[i] + YY[i + 1])*second_factor;
            S += ((long) XX[i] * YY[i + 1] - (long) XX[i + 1] * YY[i]);
        }
        // Closing edge from the last vertex back to the first, kept out of the loop so the index i
        // + 1 never runs past the array.
        second_factor = ((long) XX[N-1] * YY[0] - (long) XX[0] * YY[N - 1]);
        xc += (XX[N-1] + XX[0])*second_factor;
        yc += (YY[N-1] + YY[0])*second_factor;
        // Halving the doubled sum gives the signed area; its sign is kept for the orientation
        // check below.
        double signedS = (S + ((long) XX[N-1] * YY[0] - (long) XX[0] * YY[N - 1]))/2f;
        S = Math.abs(signedS);

        // Collinear vertices give S = 0; their mean is used instead, as it lies on their line.
        if (S == 0){
            long sumX = 0, sumY = 0;
            for (int i = 0; i < N; i++){
                sumX += XX[i];
                sumY += YY[i];
            }
            return new Point2D(Math.round((float) sumX / N), Math.round((float) sumY / N));
        }
        // Standard centroid denominator 6A, using the absolute area.
        xc /= 6*S;
        yc /= 6*S;

        // A clockwise vertex order leaves both coordinates negated, so they are flipped back
        // when the signed area is negative.
        if (signedS < 0){
            xc = -xc;
            yc = -yc;
        }

        return new Point2D(Math.round(xc),Math.round(yc));
    }

    /**
     * Largest pairwise distance, each distance rounded to whole millimetres, found by testing
     * every pair (n(n-1)/2 distance calls). Fewer than two points throw IllegalArgumentException.
     */
    public static double getPolygonDiametr(Point2DInterface[] points){
        double maxD = 0f;
        if (points.length < 2)
            throw new IllegalArgumentException("At least 2 points must be provided");
        if(points.length == 2){
            maxD =  distance2D(points[0].getXmillimeter(), points[0].getYmillimeter(), points[1].getXmillimeter(), points[1].getYmillimeter());
        } else {

            for(int i_start = 0; i_start < points.length - 1; i_start++)
                for (int i_stop = i_start + 1; i_stop < points.length; i_stop++) {
                    double d = distance2D(points[i_start].getXmillimeter(), points[i_start].getYmillimeter(),
                            points[i_stop].getXmillimeter(), points[i_stop].getYmillimeter());
                    if (d > maxD)
                        maxD = d;

                }
        }
        return maxD;
    }
    /**
     * Returns the first polygon edge, in vertex order, that segment p1p2 crosses, or null if it
     * crosses none. Two vertices are treated as a single segment rather than a closed shape. Only
     * the first crossing is reported, even when the segment crosses several edges.
     */
    public static Point2D getSegmentWithPolygonPerimetrIntersection(List<DistancePoint3D> vertices, Point2D p1,Point2D p2){

        if (vertices.size() < 2)
            throw new IllegalArgumentException("Polygon must be defined by at least 2 vertices");

        Point2D crossPoint = null;
        if(vertices.size() == 2){
            crossPoint = findSegmentIntersection(vertices.get(0).getX(), vertices.get(0).getY(),
                    vertices.get(1).getX(), vertices.get(1).getY(),
                    p1.getXmillimeter(), p1.getYmillimeter(),
                    p2.getXmillimeter(), p2.getYmillimeter());
        } else {
            int[] poly_XX = new int[vertices.size() + 1];
            int[] poly_YY = new int[poly_XX.length];
            int i;
            for (i = 0; i < vertices.size(); i++){
                DistancePoint3D p = vertices.get(i);
                poly_XX[i] = p.getX();
                poly_YY[i] = p.getY();
            }

            // Copying vertex 0 to index size() closes the ring, so edge i always runs from i to i
            // + 1, and the closing edge is tested in the same loop.
            poly_XX[vertices.size()] = poly_XX[0];
            poly_YY[vertices.size()] = poly_YY[0];

            for (i = 0; i < vertices.size(); i++){
                crossPoint = findSegmentIntersection(poly_XX[i], poly_YY[i],poly_XX[i + 1], poly_YY[i + 1],
                        p1.getXmillimeter(), p1.getYmillimeter(), p2.getXmillimeter(), p2.getYmillimeter());
                if (crossPoint != null)
                    return crossPoint;
            }

        }

        return crossPoint;
    }
    /**
     * Array form of the same search; here the closing edge is tested after the loop rather than by
     * padding the arrays. Arrays of different lengths, or fewer than two vertices, throw
     * IllegalArgumentException.
     */
    public static Point2D getSegmentWithPolygonPerimetrIntersection(int[] vertices_XX, int[] vertices_YY, int x1mm, int y1mm, int x2mm, int y2mm){
        int N = vertices_XX.length;
        if (vertices_XX.length != vertices_YY.length)
        throw new IllegalArgumentException("x andy parts which define a polygon must be the aequal size");
        if (N < 2)
            throw new IllegalArgumentException("Polygon must be defined by at least 2 vertices");
        Point2D crossPoint = null;
        if(N == 2)
            crossPoint = findSegmentIntersection(vertices_XX[0], vertices_YY[0],
                    vertices_XX[1], vertices_YY[1],
                    x1mm, y1mm,x2mm, y2mm);
        else
        {
            for (int i = 0; i < N - 1; i++){
                crossPoint = findSegmentIntersection(vertices_XX[i], vertices_YY[i],vertices_XX[i + 1], vertices_YY[i+ 1],
                        x1mm, y1mm, x2mm, y2mm);
                if (crossPoint != null)
                    break;
            }
            if (crossPoint == null)
                crossPoint = findSegmentIntersection(vertices_XX[N - 1], vertices_YY[N - 1],vertices_XX[0], vertices_YY[0],
                        x1mm, y1mm, x2mm, y2mm);
        }
        return  crossPoint;
    }

    /**
     * Intersects the two infinite lines, then keeps the point only if its rounded coordinates lie
     * inside both segments' bounding boxes. For a point already on both lines, that means inside
     * both segments up to rounding. Parallel and overlapping collinear segments return null,
     * because the line routine gives no point for them.
     */
    public static Point2D findSegmentIntersection(int xA1, int yA1, int xA2, int yA2, int xB1, int yB1, int xB2, int yB2){
            Point2D d = null;
        Point2D intersect = findLinesIntercection(xA1, yA1, xA2, yA2, xB1, yB1, xB2, yB2);
        if (intersect != null){
            if (checkPointInSegmentsBoundingBox(intersect.getXmillimeter(), intersect.getYmillimeter(),
                    xA1, yA1, xA2, yA2) == false || checkPointInSegmentsBoundingBox(intersect.getXmillimeter(), intersect.getYmillimeter(),
                    xB1, yB1, xB2, yB2) == false)
                intersect = null;
            d = intersect;
        }
        return d;
    }
    /**
     * Inclusive range test on each axis. When the segment has no extent along an axis, the point
     * must equal that coordinate exactly.
     */
    public static boolean checkPointInSegmentsBoundingBox(int x, int y, int xA, int yA, int xB, int yB)
    {
        boolean xOK, yOK;
        if (xA > xB)
            xOK = x >= xB && x <= xA;
        else
            if (xA < xB)
                xOK = x >= xA && x <= xB;
            else
                xOK = (x == xA);
        if (yA > yB)
            yOK = y >= yB && y <= yA;
        else
            if (yA < yB)
                yOK = y >= yA && y <= yB;
            else
                yOK = (y == yA);

        return xOK && yOK;
    }
    /**
     * Intersects the lines through A1A2 and B1B2 in slope-intercept form, branching on vertical
     * lines because their slope is undefined. Two vertical lines, or two horizontal lines, return
     * null at once. For A (0,0)-(10,10) and B (0,10)-(10,0): kA = 1, kB = -1, bA = 0 and bB = 10,
     * so x0 = 10/2 = 5 and y0 = 5.
     */
    public static Point2D findLinesIntercection(int xA1, int yA1, int xA2, int yA2, int xB1, int yB1, int xB2, int yB2)
    {
        Point2D d = null;
        if (xA1 == xA2 && xB1 == xB2)
            d = null;
        else
        if (yA1 == yA2 && yB1 == yB2)
            d = null;

        else
        {
            double x0,y0;
            if (xA1 == xA2){
                //线A为x=const, 线B不是竖直的
                double kB = (double)(yB2-yB1)/(xB2-xB1);
                double bB = yB1 - xB1 * kB;

                x0 = (double)xA1;
                y0 = x0 * kB + bB;
            }
            else
            if (xB1 == xB2){
                // Mirror case: B is vertical and A is not, so y is read from A's equation at x =
                // xB1.
                double kA = (double)(yA2-yA1)/(xA2-xA1);
                double bA = yA1 - xA1 * kA;

                x0 = (double)xB1;
                y0 = x0 * kA + bA;
            }
            else
            {
                double kA = (double)(yA2-yA1)/(xA2-xA1);
                double kB = (double)(yB2-yB1)/(xB2-xB1);
                if(Math.abs(kA - kB)< 0.0001)
                    return null;//因为两条线基本平行没有交点
                double bA = yA1 - xA1 * kA;
                double bB = yB1 - xB1 * kB;

                // Setting kA*x + bA equal to kB*x + bB gives this x.
                x0 = (bB-bA)/(kA-kB);
                y0 = x0 * kA + bA;
            }

            d = new Point2D(Math.round((float)x0), Math.round((float)y0));
        }

        return d;
    }

    /**
     * Alternative intersection that writes each line as a*x + b*y = c and solves by Cramer's rule,
     * which needs no special case for vertical lines. Only an exactly zero determinant counts as
     * parallel. For A (0,0)-(10,10) and B (0,10)-(10,0): a1 = 10, b1 = -10, c1 = 0, a2 = -10, b2 =
     * -10 and c2 = -100. Then det = -200, which gives (5,5).
     */
    public static Point2D findLinesIntercection1(int xA1, int yA1, int xA2, int yA2, int xB1, int yB1, int xB2, int yB2)
    {
        double a1 = yA2-yA1;
        double b1 = xA1-xA2;
        double c1 = xA1*a1 + yA1*b1;

        double a2 = yB2-yB1;
        double b2 = xB1-xB2;
        double c2 = xB1*a2 + yB1*b2;

        double det = a1*b2 - a2*b1;
        Point2D d;
        if(det == 0){
            return  null;
        }
        else
        {
            double x = (b2*c1-b1*c2)/det;
            double y = (a1*c2-a2*c1)/det;
            int x_int = Math.round((float)x);
            int y_int = Math.round((float)y);
            d = new Point2D(x_int, y_int);

            return d;
        }
    }


    /**
     * Tests all pairs by rounded distance. Because the comparison is strictly greater, the first
     * pair found wins a tie. If every distance rounds to 0, the initial {0, 0} is kept. Arrays of
     * different lengths, or fewer than two points, throw IllegalArgumentException.
     */
    public static int[] getDiameterPoints(int[] XX, int[] YY){
        int[] ret = new int[2];//индексы точек с наиб расст
        if (XX.length != YY.length)
            throw new IllegalArgumentException("Size of the sets of X and Y coordinates must be equal");
        if (XX.length < 2)
            throw new IllegalArgumentException("At leas 2 points must be provided");
        if (XX.length == 2)
        {
            ret[0] = 0;
            ret[1] = 1;
        }
        else{
            int N = XX.length;
            double maxD = 0f;

            for(int i_start = 0; i_start < N - 1; i_start++)
                for (int i_stop = i_start + 1; i_stop < N; i_stop++) {
                    double d = distance2D(XX[i_start], YY[i_start], XX[i_stop], YY[i_stop]);
                    if (d > maxD){
                        maxD = d;
                        ret[0] = i_start;
                        ret[1] = i_stop;
                    }
                }
        }
        //выстав в порядке возрастания (координаты)
        if (XX[ret[0]] > XX[ret[1]]){
            int i = ret[0];
            ret[0] = ret[1];
            ret[1] = i;
        }
        return ret;
    }

    //точки линии
    public static PointF[] getLongestPerpendicularToLine(float X1mm, float Y1mm,
                                                         float X2mm, float Y2mm,
                                                         float[] XX, float[] YY, int n){

        // Scans the first n points, skipping those within 1 mm of the line by its slope equation,
        // and keeps the point farthest from the line. Returns that point and its foot on the line,
        // or null when n is 0 or every point counts as on the line. Distances are rounded to whole
        // millimetres, and on a tie the earlier point stays.
        PointF[] ret = null;
        Line2DSlope line = new Line2DSlope(X1mm, Y1mm, X2mm, Y2mm);
        float maxLen = 0f;
        for( int i = 0; i < n; i++){
            if (line.isPointOnTheLine(XX[i], YY[i]) == false){
                float[] projection = projectionPointOnLine(X1mm, Y1mm, X2mm, Y2mm, XX[i], YY[i]);
                float di = (float)distance2D(XX[i], YY[i], projection[0], projection[1]);
                if (di > maxLen) {
                    maxLen = di;
                    if (ret == null) {
                        ret = new PointF[]{
                                new PointF(XX[i], YY[i],0),
                                new PointF(projection[0], projection[1],0)};
                    } else {
                        // Overwrites the PointF pair created for the first candidate instead of
                        // allocating a new one.
                        ret[0].X = (XX[i]);
                        ret[0].Y = (YY[i]);
                        ret[1].X = (projection[0]);
                        ret[1].Y = (projection[1]);
                    }
                }
            }
        }
        return ret;
    }
    /**
     * z-component of the cross product of P0P1 and P0P2. It is positive when P2 lies
     * counterclockwise of P1 around P0 with y pointing up, and zero when the three points are
     * collinear; (0,0),(1,0),(0,1) gives 1.
     */
    public static float getVectorSkewProduction(float x0, float y0, float x1, float y1, float x2, float y2){
        //(p1-p0)x(p2-p0) = (x1-x0)*(y2-y0)-(x2-x0)*(y1-y0)
        return (x1-x0)*(y2-y0)-(x2-x0)*(y1-y0);
    }

    /**
     * Foot of the perpendicular from (XX,YY), built from slopes k and -1/k; horizontal and
     * vertical lines are handled separately. For line (0,0)-(10,10) and point (0,10): k = 1, b_p = 0,
     * b_q = 10, result (5,5).
     */
    public static float[] projectionPointOnLine(float X1mm, float Y1mm, float X2mm, float Y2mm, float XX, float YY){
        float[] ret = new float[2];
        double dx_p = X2mm-X1mm;
        double dy_p = Y2mm-Y1mm;
        // Vertical line: the foot keeps the line's X and the point's Y; the slope form below would
        // divide by zero here.
        if (dx_p == 0){
            ret[0] = X1mm;
            ret[1] = YY;
            return ret;
        }
        // Horizontal line: handled separately because the perpendicular slope -dx/dy would be
        // infinite.
        if (dy_p == 0){
            ret[0] = XX;
            ret[1] = Y1mm;
            return ret;
        }

        //y = k_p*x + b_p
        double k_p = dy_p/dx_p;
        double b_p = Y2mm - X2mm * k_p;

        //y = k_q*x + b_q;
        double b_q = YY + XX *(dx_p / dy_p);
        // The perpendicular through the point has slope -1/k_p, so b_q = YY + XX/k_p; setting the
        // two line equations equal gives this x.
        double x = (b_q - b_p) / (1f/k_p + k_p);
        //y = b_q+k_q*x
        ret[0] = (float)x;
        // Equals k_p*x + b_p, rewritten in terms of b_p and b_q.
        ret[1] = (float)((b_p - b_q)/(k_p * k_p + 1f) + b_q);

        return ret;
    }

    /**
     * Angle from vector P = (X1,Y1)->(X2,Y2) to vector Q = (X3,Y3)->(X4,Y4), in radians within [0,
     * 2π). Math.acos of the normalised dot product gives 0..π, and the sign of the cross product
     * picks the turn direction. P = (1,0) with Q = (0,1) gives π/2; Q = (0,-1) gives s = -1 and a
     * result of 3π/2. A zero-length vector makes cosval NaN, which passes the clamp unchanged and
     * is returned.
     */
    public static double getAngleBetweenVectors(int X1mm, int Y1mm, int X2mm, int Y2mm, int X3mm, int Y3mm, int X4mm, int Y4mm){

        double p1, p2, q1, q2;
        p1 = X2mm - X1mm;
        p2 = Y2mm - Y1mm;
        q1 = X4mm - X3mm;
        q2 = Y4mm - Y3mm;

        double nom = p1 * q1 + p2 * q2;
        double denom = Math.sqrt(p1 * p1 + p2 * p2) * Math.sqrt(q1 * q1 + q2 * q2);
        double cosval = nom / denom;
        // Rounding can push the ratio just outside [-1, 1], where Math.acos returns NaN.
        if(cosval > 1)
            cosval = 1;
        else
        if(cosval < -1)
            cosval = -1;
        double A = Math.acos(cosval);
        // ориент
        double s = p1 * q2 - p2 * q1;
        if (s >= 0)
            return  A;
        else
            return Math.PI * 2 - A;
    }
    //////////////////////////////////////////////////////
    public static class Line2DSlope{
        /**
         * Slope of y = k*x + b. Equal X values divide by zero in double arithmetic, giving an
         * infinite or NaN slope rather than an exception.
         */
        public double k;
        public double b;
        public Line2DSlope(double X1mm, double Y1mm, double X2mm, double Y2mm){
            //y = k*x+b
            //k = (y2-y1)/(x2-x1)
            //b = y1 - k*x1
            k = (Y2mm - Y1mm) / (X2mm - X1mm);
            b = Y1mm - k * X1mm;
        }
        //inaccuracy - расхождение точки от линии.
        public boolean isPointOnTheLine(double Xmm, double Ymm){
            //direct equation y = k*x+b => k*x - y + b= 0
            double e = k * Xmm - Ymm + b;
            //e < 1 mm
            return Math.abs(e) < 1f;
        }
    }

}
