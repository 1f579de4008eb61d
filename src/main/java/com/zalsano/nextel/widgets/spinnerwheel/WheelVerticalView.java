/*
 * Lays out a vertical wheel whose rows are views built by the adapter, cached per index and drawn
 * straight onto the canvas instead of being added as children. The row height is measured once
 * from the first row, or falls back to 40 dp, and is reset when the data change. onMeasure sizes
 * the wheel to mVisibleItems rows. onDraw draws the rows near the current one, shifted by the drag
 * offset, and two lines framing the middle row.
 */
package com.zalsano.nextel.widgets.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical wheel: three rows high, the current row in the middle between two lines. Every row is
 * as tall as the first one measured at the wheel's width.
 */
public class WheelVerticalView extends AbstractWheel {

    private static final float DEFAULT_ITEM_HEIGHT_DP = 40f;
    private static final float SELECTION_LINE_DP = 1f;

    /**
     * Row views are created once per index and kept until itemsChanged clears them.
     */
    private final SparseArray<View> mItemViews = new SparseArray<View>();
    private final Paint mSelectionPaint = new Paint();
    /**
     * 0 means not yet measured; getItemDimension then measures it on demand.
     */
    private int mItemHeight;

    public WheelVerticalView(Context context) {
        this(context, null);
    }

    public WheelVerticalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelVerticalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSelectionPaint.setColor(Color.GRAY);
        mSelectionPaint.setStrokeWidth(SELECTION_LINE_DP * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void itemsChanged() {
        mItemViews.clear();
        mItemHeight = 0;
    }

    private int getContentWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    /**
     * The row at index, made by the adapter once and measured and laid out at the given width.
     */
    private View getItemView(int index, int width) {
        View view = mItemViews.get(index);
        if (view == null) {
            // mItemsParent is passed only so that the row's layout parameters are resolved; the
            // row is never added to it.
            view = mViewAdapter.getItem(index, null, mItemsParent);
            if (view == null) {
                return null;
            }
            mItemViews.put(index, view);
        }
        // The row is measured and laid out at the current width every time it is fetched, so a
        // width change takes effect without rebuilding the row.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    private int measureItemHeight(int width) {
        if (getItemsCount() > 0) {
            View first = getItemView(0, width);
            if (first != null && first.getMeasuredHeight() > 0) {
                return first.getMeasuredHeight();
            }
        }
        // The fallback applies when there are no rows or the first one measures 0 high. For
        // example, at density 2 it gives 80 px.
        return Math.round(DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
    }

    @Override
    protected int getItemDimension() {
        if (mItemHeight == 0) {
            mItemHeight = measureItemHeight(getContentWidth());
        }
        return mItemHeight;
    }

    @Override
    protected int getBaseDimension() {
        // AbstractWheel maps a tap to a row from this height. With 240 px and 80 px rows, a tap at
        // y 200 gives round((200 - 120) / 80) = 1, which is the next row.
        return getHeight();
    }

    @Override
    protected float getMotionEventPosition(MotionEvent event) {
        return event.getY();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // With no width given by the parent, the wheel uses its minimum width plus padding.
            width = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        }
        mItemHeight = measureItemHeight(Math.max(0, width - getPaddingLeft() - getPaddingRight()));
        // With 80 px rows and the default of 3 visible rows and no padding, the wanted height is
        // 240; resolveSize still respects the parent's limit.
        int height = mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        int itemHeight = getItemDimension();
        // This is the top of the middle slot, for example (240 - 80) / 2 = 80. The selection lines
        // are drawn at it and one row below it.
        float centerTop = (getHeight() - itemHeight) / 2f;
        if (count > 0) {
            int width = getContentWidth();
            // With 3 visible rows the reach is 2, so one extra row on each side is drawn and can
            // slide in during a drag.
            int reach = mVisibleItems / 2 + 1;
            canvas.save();
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            for (int i = mCurrentItemIdx - reach; i <= mCurrentItemIdx + reach; i++) {
                if (i < 0 || i >= count) {
                    continue;
                }
                View item = getItemView(i, width);
                if (item == null) {
                    continue;
                }
                canvas.save();
                // Each row is placed by its distance from the current index, plus the drag offset,
                // which moves all rows together.
                canvas.translate(getPaddingLeft(), centerTop + (i - mCurrentItemIdx) * itemHeight + mScrollingOffset);
                item.draw(canvas);
                canvas.restore();
            }
            canvas.restore();
        }
        canvas.drawLine(getPaddingLeft(), centerTop, getWidth() - getPaddingRight(), centerTop, mSelectionPaint);
        canvas.drawLine(getPaddingLeft(), centerTop + itemHeight, getWidth() - getPaddingRight(), centerTop + itemHeight, mSelectionPaint);
    }
}
