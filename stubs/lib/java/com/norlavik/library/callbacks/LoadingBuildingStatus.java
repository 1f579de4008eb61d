/*
 * Stand-in for the indoor-positioning SDK's LoadingBuildingStatus (the SDK cannot be had): the
 * phase of a building load and its progress in percent.
 */
package com.norlavik.library.callbacks;

public class LoadingBuildingStatus {

    private final String phase;
    private final int progress;

    public LoadingBuildingStatus(String phase, int progress) {
        this.phase = phase;
        this.progress = progress;
    }

    public String getPhase() {
        return phase;
    }

    public int getProgress() {
        return progress;
    }
}
