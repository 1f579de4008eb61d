/*
 * Extends ScrollView so each scroll change is forwarded to one optional listener after the base
 * class has handled it, and so over-scroll can be turned off by giving the base overScrollBy zero
 * limits.
 */
package com.zalsano.nextel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scrolling to a listener (BaseActivity fades the action bar in with
 * it), and whose over-scroll can be switched off.
 */
public class NotifyingScrollView extends ScrollView {

    /**
     * Receives the view itself plus its new and old scroll positions.
     */
    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);
    }

    /**
     * Only one listener is held: setting another replaces it, and setting null stops the reports.
     */
    private OnScrollChangedListener mOnScrollChangedListener;
    /**
     * Starts as true, so the base over-scroll behaviour holds until setOverScrollEnabled(false).
     */
    private boolean mOverScrollEnabled = true;

    public NotifyingScrollView(Context context) {
        super(context);
    }

    public NotifyingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotifyingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base class runs first, so the listener sees the position already applied.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mOnScrollChangedListener = listener;
    }

    /**
     * With over-scroll off the content cannot be dragged past its ends.
     */
    public void setOverScrollEnabled(boolean enabled) {
        mOverScrollEnabled = enabled;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // When disabled, a limit of 40 becomes 0 while the deltas and ranges pass through
        // unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                mOverScrollEnabled ? maxOverScrollX : 0, mOverScrollEnabled ? maxOverScrollY : 0, isTouchEvent);
    }
}
