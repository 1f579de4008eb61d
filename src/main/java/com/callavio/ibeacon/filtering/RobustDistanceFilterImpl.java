package com.callavio.ibeacon.filtering;

/**
 * Robust location estimate. It starts at the median and refines it with residuals clipped by KSI,
 * so single outlying distances pull the result much less than they would in a mean.
 */
public class RobustDistanceFilterImpl implements CommonDistanceFilterInterface {

    //clipping bounds of the KSI function
    private final static float A_MINUS = -1.345f;
    /**
     * Residuals are clipped to ±1.345 in units of the scale s.
     */
    private final static float A_PLUS = 1.345f;



    //filter memory size - bigger size means more smoothening of noise
    //but also bigger more delay before acting on actual distance change.
    private int N;

    //how much samples to miss before loosing beacon (before clearing filter memory)
    private int nSpacesBeforeLoosing;

    private boolean cleared = true; //true when no samples received or initialized from beginning, or beacon turned lost nSpacesBeforeLoosing times

    //filter memory
    //element with index 0 is the last
    private double[] memory = null;
    //how much lost samples were notified
    private int nLostSamples = 0;

    //filter result
    private double mResult;

    /**
     * Scratch buffers for the median and the absolute deviations. They start at size N; the median
     * buffer grows when a longer source is passed, the deviation buffer takes the source's length.
     */
    private double[] medianArray;
    private double[] scaleArray;

    public RobustDistanceFilterImpl(int wndSize, int nSpacesBeforeLoosing) {
        this.N = wndSize;
        this.nSpacesBeforeLoosing = nSpacesBeforeLoosing;
        memory = new double[N];
        medianArray = new double[N];
        scaleArray = new double[N];
        //filter is cleared by default
        clear();
    }

    /**
     * If true, then no samples are in the filter memory.
     */
    @Override
    public boolean isCleared() {
        return this.cleared;
    }

    /**
     * Clears the filter memory.
     */
    @Override
    public void clear() {
        for(int i = 0; i < N; i++) memory[i] = 0;
        // The buffers are reallocated, not zeroed. Each computeResult overwrites the entries it
        // reads.
        medianArray = new double[N];
        scaleArray = new double[N];
        this.mResult = 0;
        this.cleared = true;
        this.nLostSamples = 0;
    }

    /**
     * Init the filter memory with a single value.
     * Value is assumed to be actual now - cleared flag set to false.
     * @param initValue
     */
    @Override
    public void initFilterMemoryWithValue(double initValue) {
        for(int i = 0; i < N; i++) memory[i] = initValue;
        this.cleared = false;
    }

    /**
     * Put a single filter input sample.
     * @param sample
     */
    @Override
    public void putSample(double sample) {
        //shift samples in memory
        for(int i = N - 1; i >= 1; i--) this.memory[i] = this.memory[i-1];
        //write actual sample
        this.memory[0] = sample;
        //compute result
        computeResult(memory);
    }

    /**
     * Put the filter input 1-d sample array.
     * @param samples - array of samples to process.
     *                If samples array length is less than filter window size, then provided values will be added to end of filter memory.
     *                If samples array length is equal o filter window size, than provided values will rewrite filter memory.
     *                If samples array length is larger than filter window size, than provided values will rewrite filter memory, and surplus values will be skipped.
     */
    @Override
    public void putSamples(double[] samples) {
        //get number of provided samples
        int nSmp = samples.length;
        if(nSmp == 0) throw new IllegalArgumentException("samples to process must be provided");

        //update memory and compute result
        if(samples.length < N) {
            //shift old samples in memory to the end
            for (int i = N - nSmp - 1; i >= 0; i--) this.memory[nSmp + i] = this.memory[i];
            //put new samples in memory
            for(int i = 0; i < nSmp; i++) this.memory[i] = samples[i];
            //compute result
            computeResult(memory);
        } else if(samples.length == N) {
            System.arraycopy(samples, 0, memory, 0, N);
            computeResult(memory);
        } else {
            //get last memory.length samples from provided
            System.arraycopy(samples, nSmp - N, memory, 0, N);
            //compute result from full new array
            computeResult(samples);
        }
    }

    /**
     * Init a lost input sample that can be used for filter clearing or other logic actions (depending on used filter algorithm)
     */
    @Override
    public void notifyLostSample() {
        if(!cleared) {
            nLostSamples++;
            if (nLostSamples > nSpacesBeforeLoosing){
                //beacon is lost
                //we are to clear the filter memory
                this.clear();
            } //else nothing to do
        }
        //else if filter memory is already cleared, nothing to do
    }

    /**
     * Return filter result, or 0 if filter memory is cleared.
     * Filter memory is cleared if filter have no received input samples or more nSpacesBeforeLoosing samples were initialized as lost.
     * @return filter result.
     */
    @Override
    public double getResult() {
        return mResult;
    }



    /************************** Non-API methods ********************************/
    private void computeResult(double[] source) {
        cleared = false;
        nLostSamples = 0;

        if(scaleArray.length != source.length) scaleArray = new double[source.length];
        //-----------------------------Approximate the scale parameter---------------------------------------------
        //compute median result estimation
        double medianEstimation = mediana( source);
        //compute difference between elements of source and median estimation
        for (int i = 0; i < source.length; i++)
            scaleArray[i] = Math.abs(source[i] - medianEstimation);
        // apply a scale factor to the median absolute difference:
        double s = mediana( scaleArray )/0.6745f;
        if (s == 0) {
            mResult = medianEstimation;
            return;
        }

        //------------------------Approximate the location of the robust estimate--------------------------------
        double addValue;
        // The median is always one of the samples. The 0.001 nudge moves the first estimate off
        // it, so that arg = 0 does not make ksival / arg evaluate to 0/0.
        mResult = medianEstimation + 0.001f;
        // When s is nonzero there are exactly six refinement steps, with no convergence test. Each step adds
        // the update plus another 0.001.
        for(int k = 0; k < 6; k++) {
            addValue = calculateAddValue(mResult, source, s);
            mResult += addValue + 0.001f;
        }
    }

    /**
     * ksival / arg is a per-sample weight: 1 inside the clip band and smaller outside it. The step
     * is s·Σψ / Σweight. When no residual is clipped, this equals the mean residual, so the
     * estimate moves to the sample mean.
     */
    private double calculateAddValue(double prevEst, double[] source, double s)
    {
        double nominator = 0;
        double denominator = 0;
        double ksival;
        double arg;
        for(int i = 0; i < source.length; i++)
        {
            arg = (source[i] - prevEst) / s;
            ksival = KSI(arg);
            nominator = nominator + ksival;
            denominator = denominator + (ksival / arg);
        }

        return (nominator * s) / denominator;
    }

    /**
     * Clamps to [A_MINUS, A_PLUS]. For example, 3.0 gives 1.345, -2.0 gives -1.345, and 0.5 is
     * returned unchanged.
     */
    private double KSI(double x)
    {
        if(x > A_PLUS)
            x = A_PLUS;
        else if(x < A_MINUS)
            x = A_MINUS;
        return x;
    }

    /**
     * Returns median value for the specified array
     * @param samples - array that need calc median value
     * @return  median value
     */
    private double mediana(double[] samples)
    {
        // The input array is not modified. Work happens in medianArray, which grows when needed.
        // The input must be non-empty, because samples[0] is read.
        int n = samples.length;
        if(medianArray.length < n) medianArray = new double[n];
        double min = samples[0];
        int k = 0;
        //calc minimal elem of array
        for (int i = 1; i < n; i++)
        {
            if (samples[i] < min)
            {
                min = samples[i];
                k = i;
            }
        }
        // The minimum goes first, followed by the rest in their original order. A partial
        // selection sort up to position (n+1)/2 is then enough to fix index (n-1)/2. For
        // [5,1,4,2,3], this builds [1,5,4,2,3] and then [1,2,3,4,5], and index 2 gives 3.
        medianArray[0] = min;
        //insert all elements before the minimal one to result array
        int j = 1;
        for (int i = 0; i < k; i++)
        {
            medianArray[j++] = samples[i];
        }
        //insert all elements after the minimal one to result array
        for (int i = k + 1; i < n; i++)
        {
            medianArray[j++] = samples[i];
        }
        //sort the first half of the array
        for (k = 1; k <= ((n + 1) / 2); k++)
        {
            findMinElementForPosition(medianArray, k, n);
        }
        //return median value (element at position [n-1)/2]
        return medianArray[(n - 1) / 2];
    }

    /**
     * Finds the minimal element from the given position on, inserts it at that position and shifts the elements in between
     * @param samples - array of samples to processing
     * @param position - start position for searching  min elemnt
     * @param nSmp number of elements to process
     */
    private void findMinElementForPosition(double[] samples, int position, int nSmp)
    {
        // The minimum of positions position..nSmp-1 is moved to position. The values in between
        // shift right by one and keep their relative order.
        int kMin = position;
        double min = samples[kMin];

        for (int i = kMin + 1; i < nSmp; i++)
        {
            if (samples[i] < min)
            {
                min = samples[i];
                kMin = i;
            }
        }
        // shift
        if (kMin > position) {
            for (int i = kMin; i >= position + 1; i--) {
                samples[i] = samples[i - 1];
            }
            samples[position] = min;
        }
    }

}
