package com.zalsano.nextel.widgets.spinnerwheel;

/**
 * Wheel scrolled listener interface.
 * <p>The onScrollingStarted method is called when the user actually starts to scroll (moves or drags the wheel view).
 * <p>The onScrollingFinished method is called the wheel stopped (this can happen when the user has finished scrolling).
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(AbstractWheel wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(AbstractWheel wheel);
}
