package com.zalsano.nextel.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalsano.nextel.R;

/**
 * ListView that keeps the header of the section at the top of the list drawn over the list, with
 * a shadow under it in the shadow colour. Section headers are the rows whose view type the adapter
 * reports as pinned; a plain ListAdapter gets no pinned header. The next header pushes the pinned
 * one up as it scrolls in. The pinned header is only drawn; touches go to the list below it.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private OnScrollListener delegateOnScrollListener;

    private View pinnedView;
    private int pinnedPosition = -1;
    /**
     * Zero or negative: how far the next header has pushed the pinned one up.
     */
    private int pinnedOffset;

    private GradientDrawable shadowDrawable;
    private int shadowHeight;

    private ListAdapter observedAdapter;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            destroyPinnedView();
        }

        @Override
        public void onInvalidated() {
            destroyPinnedView();
        }
    };

    private final OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (delegateOnScrollListener != null) {
                delegateOnScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (delegateOnScrollListener != null) {
                delegateOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            updatePinnedView(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        init();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnScrollListener(onScrollListener);
        shadowHeight = getResources().getDimensionPixelSize(R.dimen.pinned_section_shadow_height);
        setShadowColor(Color.GRAY);
    }

    /**
     * The shadow fades from this colour under the pinned header to transparent.
     */
    public void setShadowColor(int color) {
        shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color, color & 0x00FFFFFF});
        invalidate();
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        delegateOnScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // A header view of the old adapter is not handed to the new one.
        pinnedView = null;
        destroyPinnedView();
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A new size needs a newly measured header; the layout's scroll callback makes it again.
        if (changed) {
            destroyPinnedView();
        }
        super.onLayout(changed, l, t, r, b);
    }

    private void destroyPinnedView() {
        pinnedPosition = -1;
        pinnedOffset = 0;
        invalidate();
    }

    private PinnedSectionListAdapter getPinnedAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
    }

    private boolean isPinned(PinnedSectionListAdapter pinnedAdapter, int position) {
        // List header and footer views report a negative type.
        int viewType = getAdapter().getItemViewType(position);
        return viewType >= 0 && pinnedAdapter.isItemViewTypePinned(viewType);
    }

    private void updatePinnedView(int firstVisibleItem, int visibleItemCount) {
        PinnedSectionListAdapter pinnedAdapter = getPinnedAdapter();
        if (pinnedAdapter == null || visibleItemCount == 0 || getChildCount() == 0
                || firstVisibleItem >= getAdapter().getCount()) {
            destroyPinnedView();
            return;
        }

        int sectionPosition = -1;
        for (int i = firstVisibleItem; i >= 0; i--) {
            if (isPinned(pinnedAdapter, i)) {
                sectionPosition = i;
                break;
            }
        }

        // Nothing to pin above the first section, nor while the first row is the header itself in
        // its own place.
        if (sectionPosition == -1
                || (sectionPosition == firstVisibleItem && getChildAt(0).getTop() >= getPaddingTop())) {
            destroyPinnedView();
            return;
        }

        if (sectionPosition != pinnedPosition) {
            createPinnedView(sectionPosition);
        }

        pinnedOffset = 0;
        int lastVisible = Math.min(firstVisibleItem + visibleItemCount, getAdapter().getCount());
        for (int i = firstVisibleItem + 1; i < lastVisible; i++) {
            if (isPinned(pinnedAdapter, i)) {
                View nextHeader = getChildAt(i - firstVisibleItem);
                int bottom = getPaddingTop() + pinnedView.getHeight();
                if (nextHeader != null && nextHeader.getTop() < bottom) {
                    pinnedOffset = nextHeader.getTop() - bottom;
                }
                break;
            }
        }
        invalidate();
    }

    private void createPinnedView(int position) {
        // The previous header view is handed back for reuse; the adapter binds it anew.
        pinnedView = getAdapter().getView(position, pinnedView, this);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams params = pinnedView.getLayoutParams();
        if (params != null && params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        }
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
        pinnedPosition = position;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (pinnedPosition != -1 && pinnedView != null) {
            int left = getPaddingLeft();
            int top = getPaddingTop();
            canvas.save();
            canvas.clipRect(left, top, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            canvas.translate(left, top + pinnedOffset);
            pinnedView.draw(canvas);
            if (shadowDrawable != null && shadowHeight > 0) {
                shadowDrawable.setBounds(0, pinnedView.getHeight(), pinnedView.getWidth(),
                        pinnedView.getHeight() + shadowHeight);
                shadowDrawable.draw(canvas);
            }
            canvas.restore();
        }
    }
}
