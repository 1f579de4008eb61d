package com.callavio.ibeacon.filtering;

/**
 * The result is the plain arithmetic mean of the window. After clear the slots hold 0, and those
 * zeros count. With N = 4 and one putSample(2.0), the memory is [2, 0, 0, 0] and the result is
 * 0.5.
 */
public class MeanDistanceFilterImpl implements CommonDistanceFilterInterface {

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

    public MeanDistanceFilterImpl(int wndSize, int nSpacesBeforeLoosing) {
        this.N = wndSize;
        this.nSpacesBeforeLoosing = nSpacesBeforeLoosing;
        // wndSize must be at least 1. With 0, putSample throws when it writes memory[0].
        memory = new double[N];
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
        // This does not recompute mResult. getResult keeps returning the previous value (0 after
        // clear) until the next sample arrives.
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
            // The filter clears on miss number nSpacesBeforeLoosing + 1 with no sample in between.
            // Every computeResult resets the count. With nSpacesBeforeLoosing = 2, the third lost
            // sample clears the filter.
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
        // Any input marks the filter as holding data and restarts the miss count.
        cleared = false;
        nLostSamples = 0;
        mResult = 0d;
        for(int i = 0; i < source.length; i++) {
            mResult += source[i];
        }
        mResult /= source.length;
    }
}
