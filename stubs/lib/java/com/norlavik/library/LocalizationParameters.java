/*
 * Stand-in for the indoor-positioning SDK's LocalizationParameters (the SDK cannot be had): the
 * settings of the positioning. This stand-in has no positioning source, so it only keeps them.
 */
package com.norlavik.library;

public class LocalizationParameters {

    private int positionUpdateInterval;

    public void setPositionUpdateInterval(int positionUpdateInterval) {
        this.positionUpdateInterval = positionUpdateInterval;
    }
}
