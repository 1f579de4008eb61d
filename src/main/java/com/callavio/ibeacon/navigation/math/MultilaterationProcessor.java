/*
 * Performs single Gauss-Newton steps of range-based 3D positioning. Measured ranges to known
 * beacon positions are linearised around the current approximate position, the least-squares
 * correction is solved, and the corrected position becomes the approximation for the next call.
 * mApproxPos is the only state, so repeated iterate calls on one instance refine one estimate in
 * sequence. Accuracy figures come from the inverse normal matrix.
 */
package com.callavio.ibeacon.navigation.math;

import Jama.Matrix;

import com.callavio.ibeacon.navigation.model.DistancePoint3D;
import com.callavio.ibeacon.navigation.model.PointF;

/**
 * <b>Three dimensional multilateration processor</b>.
 */
public class MultilaterationProcessor {
    /**
     * Current linearisation point. It is replaced only when a step is solved, so an unsolved step
     * leaves the next call starting from the same place.
     */
    private PointF mApproxPos;

    /**
     * Constructs multilateration processor.
     *
     * @param startPosition start (approx) position.
     */
    public MultilaterationProcessor(PointF startPosition) {
        mApproxPos = startPosition;
    }


    /**
     * One iteration of  MNK
     *
     * @param distances set of distances.
     */
    public MultilaterationResult iterate(DistancePoint3D[] distances) {
        // Null entries are dropped, and at least three non-null entries are required; otherwise
        // null is returned.
        int n = 0;
        for (DistancePoint3D md : distances) {
            if (md != null) n++;
        }

        if (n < 3)
            return null;

        DistancePoint3D[] cleanData = new DistancePoint3D[n];
        int j = 0;
        for (DistancePoint3D md : distances) {
            if (md != null) cleanData[j++] = md;
        }

        double[] D0 = new double[n];

        double[][] A = new double[n][3];
        double[] L = new double[n];

        for (int i = 0; i < n; i++) {
            // Predicted range from the approximation to beacon i, rounded to whole millimetres by
            // distance3D. A range of zero, with the approximation exactly on a beacon, makes the
            // next three lines divide by zero.
            D0[i] = GeometryUtils.distance3D(mApproxPos.X, mApproxPos.Y, mApproxPos.Z,
                    cleanData[i].getX(), cleanData[i].getY(), cleanData[i].getZ());
            // Row i holds the partial derivatives of the predicted range with respect to X, Y and
            // Z: the unit vector from the beacon toward the approximation.
            A[i][0] = -((cleanData[i].getX() - mApproxPos.X) / D0[i]);
            A[i][1] = -((cleanData[i].getY() - mApproxPos.Y) / D0[i]);
            A[i][2] = -((cleanData[i].getZ() - mApproxPos.Z) / D0[i]);
            // Misclosure is predicted minus measured range. The step solves A*d = -L so the
            // corrected ranges fit the measurements in the least-squares sense.
            L[i] = D0[i] - cleanData[i].getDistance();
        }

        Matrix matrA = new Matrix(A, n, 3);
        Matrix matrL = new Matrix(L, n);
        Matrix matrN = matrA.transpose().times(matrA);

        double detN = matrN.det();

        boolean isMultilinearSolution = true;
        MultilaterationResult ret = new MultilaterationResult();
        ret.Ra0 = mApproxPos;
        // trying with obtaining solution with dz = 0
        if (detN == 0) {
            Matrix matrAtL = matrA.transpose().times(matrL);

            // Every entry of N's Z row and column is zero only when each A[i][2] is zero, i.e.
            // every beacon has the approximation's Z. Dropping that column then leaves a 2D
            // problem, and Z stays unchanged.
            if (matrN.get(2, 0) == 0 && matrN.get(2, 1) == 0 && matrN.get(2, 2) == 0 &&
                    matrN.get(1, 2) == 0 && matrN.get(0, 2) == 0 &&
                    matrAtL.get(2, 0) == 0) {

                matrA = matrA.getMatrix(0, n - 1, 0, 1);
                matrN = matrA.transpose().times(matrA);

                detN = matrN.det();
                isMultilinearSolution = false;
            }
        }

        ret.detNormMatrix = (float) detN;
        // Only a strictly positive determinant is solved; otherwise dRa, Ra and MRa stay null, and
        // isValidResult reports false.
        if (detN > 0) {
            Matrix dXa;
            try {
                dXa = matrA.solve(matrL.times(-1.0));
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            }
            ret.dRa = new PointF((float) dXa.get(0, 0), (float) dXa.get(1, 0), isMultilinearSolution ? (float) dXa.get(2, 0) : 0);
            ret.Ra = mApproxPos.plus(ret.dRa);
            Matrix matrQ = matrN.inverse();
            // Square roots of the diagonal of N^-1 give per-axis accuracy factors, and sigmaRa is
            // the root of their sum; in 2D mode the Z terms are zero.
            ret.MRa = new PointF((float) Math.sqrt(matrQ.get(0, 0)), (float) Math.sqrt(matrQ.get(1, 1)), isMultilinearSolution ? (float) Math.sqrt(matrQ.get(2, 2)) : 0);

            ret.sigmaRa = (float) Math.sqrt(matrQ.get(0, 0) + matrQ.get(1, 1) + (isMultilinearSolution ? matrQ.get(2, 2) : 0));
            mApproxPos = ret.Ra;
        }
        return ret;
    }

    /**
     * Multilateration result
     */
    public class MultilaterationResult {
        /**
         * Set by MultilaterationIterator, not by iterate.
         */
        public int nItr;
        public float detNormMatrix;
        public PointF Ra0;
        public PointF dRa;
        public PointF Ra;
        public PointF MRa;
        public float sigmaRa;

        public boolean isValidResult() {
            return dRa != null && Ra != null && MRa != null;
        }
    }
}
