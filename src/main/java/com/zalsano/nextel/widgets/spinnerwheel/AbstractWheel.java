package com.zalsano.nextel.widgets.spinnerwheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: the rows of a {@link WheelViewAdapter}, the current one in the middle. Dragging
 * moves the rows and the row that reaches the middle becomes current (the wheel settles on it
 * when released); tapping a row makes it current. Subclasses give the direction: the position of
 * a touch along it, the size of one row and the drawing.
 */
public abstract class AbstractWheel extends View {

    protected static final int DEF_VISIBLE_ITEMS = 3;

    protected WheelViewAdapter mViewAdapter;
    protected int mCurrentItemIdx;
    protected int mVisibleItems = DEF_VISIBLE_ITEMS;
    /**
     * How far the rows are dragged from their resting place, in pixels, while the finger is down.
     */
    protected float mScrollingOffset;
    /**
     * Parent the adapter inflates its rows for; it is never shown itself.
     */
    protected final LinearLayout mItemsParent;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final int mTouchSlop;
    private float mTouchDownPos;
    private float mLastTouchPos;
    private boolean mDragging;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged();
        }

        @Override
        public void onInvalidated() {
            dataChanged();
        }
    };

    public AbstractWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mItemsParent = new LinearLayout(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (mViewAdapter != null) {
            mViewAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mViewAdapter = viewAdapter;
        if (mViewAdapter != null) {
            mViewAdapter.registerDataSetObserver(mDataObserver);
        }
        dataChanged();
    }

    public WheelViewAdapter getViewAdapter() {
        return mViewAdapter;
    }

    protected int getItemsCount() {
        return mViewAdapter != null ? mViewAdapter.getItemsCount() : 0;
    }

    public int getCurrentItem() {
        return mCurrentItemIdx;
    }

    /**
     * Makes the row at index current; an index outside the rows is ignored.
     */
    public void setCurrentItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return;
        }
        mScrollingOffset = 0;
        if (index != mCurrentItemIdx) {
            int old = mCurrentItemIdx;
            mCurrentItemIdx = index;
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private void dataChanged() {
        itemsChanged();
        int count = getItemsCount();
        if (mCurrentItemIdx >= count) {
            int old = mCurrentItemIdx;
            mCurrentItemIdx = Math.max(0, count - 1);
            if (old != mCurrentItemIdx) {
                for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
                    listener.onChanged(this, old, mCurrentItemIdx);
                }
            }
        }
        mScrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Called when the adapter or its data change, so that rows made before are dropped.
     */
    protected abstract void itemsChanged();

    /**
     * The size of one row along the wheel's direction, in pixels.
     */
    protected abstract int getItemDimension();

    /**
     * The size of the wheel along its direction, in pixels.
     */
    protected abstract int getBaseDimension();

    /**
     * The position of the touch along the wheel's direction.
     */
    protected abstract float getMotionEventPosition(MotionEvent event);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        float pos = getMotionEventPosition(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchDownPos = pos;
                mLastTouchPos = pos;
                mDragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(pos - mTouchDownPos) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    scrollBy(pos - mLastTouchPos);
                }
                mLastTouchPos = pos;
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mScrollingOffset = 0;
                    invalidate();
                } else {
                    int itemSize = getItemDimension();
                    if (itemSize > 0) {
                        int shift = Math.round((pos - getBaseDimension() / 2f) / itemSize);
                        setCurrentItem(mCurrentItemIdx + shift);
                    }
                    performClick();
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mScrollingOffset = 0;
                invalidate();
                return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Moves the rows by delta pixels; each time a neighbour passes the middle it becomes current.
     * At the first and last row the rows move at most half a row further.
     */
    private void scrollBy(float delta) {
        int itemSize = getItemDimension();
        if (itemSize <= 0) {
            return;
        }
        mScrollingOffset += delta;
        while (mScrollingOffset > itemSize / 2f && mCurrentItemIdx > 0) {
            mScrollingOffset -= itemSize;
            setCurrentItemKeepingOffset(mCurrentItemIdx - 1);
        }
        while (mScrollingOffset < -itemSize / 2f && mCurrentItemIdx < getItemsCount() - 1) {
            mScrollingOffset += itemSize;
            setCurrentItemKeepingOffset(mCurrentItemIdx + 1);
        }
        mScrollingOffset = Math.max(-itemSize / 2f, Math.min(itemSize / 2f, mScrollingOffset));
        invalidate();
    }

    private void setCurrentItemKeepingOffset(int index) {
        float offset = mScrollingOffset;
        setCurrentItem(index);
        mScrollingOffset = offset;
    }
}
