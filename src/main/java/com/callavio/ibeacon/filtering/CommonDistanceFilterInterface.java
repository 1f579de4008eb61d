package com.callavio.ibeacon.filtering;

/**
 * Contract for smoothing a stream of distance samples over a fixed window. Callers report each
 * missed reading with notifyLostSample, and too many misses in a row empty the filter. A cleared
 * filter reports 0.
 */
public interface CommonDistanceFilterInterface {

    /**
     * If true, then no samples are in the filter memory.
     */
    boolean isCleared();

    /**
     * Clears the filter memory.
     */
    void clear();

    /**
     * Init the filter memory with a single value.
     * Value is assumed to be actual now - cleared flag set to false.
     * @param initValue
     */
    void initFilterMemoryWithValue(double initValue);

    /**
     * Put a single filter input sample.
     * @param sample
     */
    void putSample(double sample);

    /**
     * Put the filter input 1-d sample array.
     * @param samples - array of samples to process.
     *                If samples array length is less than filter window size, then provided values will be added to end of filter memory.
     *                If samples array length is equal o filter window size, than provided values will rewrite filter memory.
     *                If samples array length is larger than filter window size, than provided values will rewrite filter memory, and surplus values will be skipped.
     */
    void putSamples(double[] samples);

    /**
     * Init a lost input sample that can be used for filter clearing or other logic actions (depending on used filter algorithm)
     */
    void notifyLostSample();


    /**
     * Return filter result, or 0 if filter memory is cleared.
     * Filter memory is cleared if filter have no received input samples or more nSpacesBeforeLoosing samples were initialized as lost.
     * @return filter result.
     */
    double getResult();

}
