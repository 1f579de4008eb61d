package com.zalsano.nextel.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.models.mainmodels.LocationModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One day of the program as a grid: a column per location (titles in a header row that stays on
 * top), hours down the left side, and each program as a block from its start to its end in the
 * column given by ProgramModel.getColumn(), coloured with its theme colour. Programs that overlap
 * in one column share its width side by side. Parts of programs outside the day are cut off. The
 * grid scrolls both ways; at its left or right edge a horizontal swipe is left to the day pager.
 * Tapping a block reports the program id, tapping a column title the location id (not for the
 * fictive column of programs without a location). Blocks and column titles are child text views
 * (a block's content description is the program title); the grid, the hours and the line of the
 * current time are drawn.
 *
 * Times are the programs' own: they are stored as the event's wall-clock time, so "now" is the
 * current time moved into the event's time zone, as SchedulePageFragment does for the focus.
 */
public class ScheduleView extends ViewGroup {

    private static final long MINUTE = 60 * 1000L;

    private OnItemClickListener listener;

    private List<LocationModel> columns = new ArrayList<LocationModel>();
    private List<Item> items = new ArrayList<Item>();
    private List<TextView> headerViews = new ArrayList<TextView>();
    private Date day;
    private String eventsTimeZone;
    private boolean showNowLine;
    /**
     * Shown range in minutes from the day's midnight, whole hours.
     */
    private int firstMinute = 0;
    private int lastMinute = 24 * 60;
    /**
     * Minutes from the day's midnight to scroll to once the size is known; -1 when done.
     */
    private long pendingFocusMinute = -1;

    private float headerHeight;
    private float timeColumnWidth;
    private float hourHeight;
    private float minColumnWidth;
    private float itemMargin;
    private float itemPadding;
    private float minItemHeight;
    private float textSize;
    private float columnWidth;

    private float offsetX;
    private float offsetY;

    private Paint fillPaint;
    private Paint linePaint;
    private Paint nowPaint;
    private TextPaint timeTextPaint;
    private int defaultItemColor;

    private GestureDetector gestureDetector;
    private OverScroller scroller;
    private int touchSlop;
    private float downX;
    private float downY;

    private final Runnable nowLineUpdater = new Runnable() {
        @Override
        public void run() {
            invalidate();
            postDelayed(this, MINUTE);
        }
    };

    public ScheduleView(Context context) {
        super(context);
        init();
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScheduleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        headerHeight = getResources().getDimension(R.dimen.schedule_header_height);
        timeColumnWidth = getResources().getDimension(R.dimen.schedule_time_width);
        hourHeight = getResources().getDimension(R.dimen.schedule_hour_height);
        minColumnWidth = getResources().getDimension(R.dimen.schedule_column_min_width);
        itemMargin = getResources().getDimension(R.dimen.schedule_item_margin);
        itemPadding = getResources().getDimension(R.dimen.schedule_item_padding);
        minItemHeight = getResources().getDimension(R.dimen.schedule_item_min_height);
        textSize = getResources().getDimension(R.dimen.schedule_text_size);
        defaultItemColor = getResources().getColor(R.color.schedule_item);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.schedule_grid_line));
        linePaint.setStrokeWidth(1);

        nowPaint = new Paint();
        nowPaint.setColor(getResources().getColor(R.color.schedule_now_line));
        nowPaint.setStrokeWidth(getResources().getDimension(R.dimen.schedule_now_line_width));

        timeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        timeTextPaint.setTextSize(textSize);
        timeTextPaint.setColor(getResources().getColor(R.color.schedule_time_text));
        timeTextPaint.setTextAlign(Paint.Align.CENTER);

        scroller = new OverScroller(getContext());
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * @param day            midnight of the day shown
     * @param columns        one location per column, in column order
     * @param programs       the day's programs, each with its column set
     * @param initialFocus   the time scrolled to the top of the grid
     * @param showNowLine    whether a line marks the current time
     * @param eventsTimeZone the event's time zone id, for the current time
     */
    public void setData(Date day, List<LocationModel> columns, List<ProgramModel> programs,
                        Date initialFocus, boolean showNowLine, String eventsTimeZone) {
        this.day = day;
        this.columns = columns;
        this.showNowLine = showNowLine;
        this.eventsTimeZone = eventsTimeZone;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long dayMinutes = (calendar.getTimeInMillis() - day.getTime()) / MINUTE;

        removeAllViews();
        headerViews = new ArrayList<TextView>();
        for (final LocationModel column : columns) {
            TextView title = new TextView(getContext());
            title.setText(column.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            title.setTextColor(getResources().getColor(R.color.schedule_header_text));
            title.setTypeface(null, android.graphics.Typeface.BOLD);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding((int) itemPadding, 0, (int) itemPadding, 0);
            if (!column.isFictive()) {
                title.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onTitleClicked(column.getId());
                        }
                    }
                });
            }
            headerViews.add(title);
            addView(title);
        }

        items = new ArrayList<Item>();
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        for (final ProgramModel program : programs) {
            Item item = new Item();
            item.program = program;
            // A program running over midnight is cut to this day.
            item.start = Math.max(0, minutesOf(program.getStartTime()));
            item.end = Math.min(dayMinutes, minutesOf(program.getEndTime()));
            if (item.end < item.start) {
                item.end = item.start;
            }
            int color = parseColor(program.getColor());
            TextView block = new TextView(getContext());
            block.setText(String.format("%s - %s", DateUtils.PROGRAMS_TO_TIME.format(program.getStartTime()),
                    DateUtils.PROGRAMS_TO_TIME.format(program.getEndTime())) + "\n" + program.getTitle());
            block.setContentDescription(program.getTitle());
            block.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            block.setTextColor(isDark(color) ? Color.WHITE : Color.BLACK);
            block.setBackgroundColor(color);
            block.setPadding((int) itemPadding, (int) itemPadding, (int) itemPadding, (int) itemPadding);
            block.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClicked(program.getId());
                    }
                }
            });
            item.view = block;
            addView(block);
            items.add(item);
            first = Math.min(first, item.start);
            last = Math.max(last, item.end);
        }

        if (showNowLine) {
            long now = getNowMinute();
            if (now >= 0 && now <= dayMinutes) {
                first = Math.min(first, now);
                last = Math.max(last, now);
            }
        }

        // Whole hours around the programs; the whole day when there is nothing to show.
        if (first == Long.MAX_VALUE) {
            firstMinute = 0;
            lastMinute = (int) dayMinutes;
        } else {
            firstMinute = (int) (first / 60 * 60);
            lastMinute = (int) Math.min(dayMinutes, (last + 59) / 60 * 60);
            if (lastMinute <= firstMinute) {
                lastMinute = firstMinute + 60;
            }
        }

        assignLanes();

        pendingFocusMinute = initialFocus == null ? firstMinute : Math.max(0, minutesOf(initialFocus));
        scroller.forceFinished(true);
        offsetX = 0;
        offsetY = 0;
        layoutGrid();

        removeCallbacks(nowLineUpdater);
        if (showNowLine) {
            postDelayed(nowLineUpdater, MINUTE);
        }
        requestLayout();
        invalidate();
    }

    private long minutesOf(Date date) {
        return (date.getTime() - day.getTime()) / MINUTE;
    }

    /**
     * The current time in the event's zone, in minutes from the day's midnight: the device offset
     * is removed and the event zone's offset at that moment added.
     */
    private long getNowMinute() {
        Calendar calendar = Calendar.getInstance();
        long utcTime = calendar.getTimeInMillis() - calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
        long now = utcTime + TimeZone.getTimeZone(eventsTimeZone).getOffset(calendar.getTimeInMillis());
        return (now - day.getTime()) / MINUTE;
    }

    /**
     * Theme colours come as hex text, with or without '#'; anything unreadable gets the default.
     */
    private int parseColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return defaultItemColor;
        }
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return defaultItemColor;
        }
    }

    /**
     * Within a column, programs that overlap form a group and each gets a lane of the group;
     * the group's lanes split the column width.
     */
    private void assignLanes() {
        List<Item> sorted = new ArrayList<Item>(items);
        Collections.sort(sorted, new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                if (lhs.program.getColumn() != rhs.program.getColumn()) {
                    return lhs.program.getColumn() - rhs.program.getColumn();
                }
                return lhs.start < rhs.start ? -1 : (lhs.start == rhs.start ? (lhs.end < rhs.end ? 1 : (lhs.end == rhs.end ? 0 : -1)) : 1);
            }
        });

        List<Item> group = new ArrayList<Item>();
        List<Long> laneEnds = new ArrayList<Long>();
        long groupEnd = Long.MIN_VALUE;
        int groupColumn = -1;
        for (Item item : sorted) {
            if (item.program.getColumn() != groupColumn || item.start >= groupEnd) {
                closeGroup(group, laneEnds.size());
                group.clear();
                laneEnds.clear();
                groupColumn = item.program.getColumn();
                groupEnd = Long.MIN_VALUE;
            }
            int lane = 0;
            while (lane < laneEnds.size() && laneEnds.get(lane) > item.start) {
                lane++;
            }
            // A program of no length still takes its place in its lane.
            long end = Math.max(item.end, item.start + 1);
            if (lane == laneEnds.size()) {
                laneEnds.add(end);
            } else {
                laneEnds.set(lane, end);
            }
            item.lane = lane;
            group.add(item);
            groupEnd = Math.max(groupEnd, end);
        }
        closeGroup(group, laneEnds.size());
    }

    private void closeGroup(List<Item> group, int lanes) {
        for (Item item : group) {
            item.lanes = lanes;
        }
    }

    /**
     * Column width and block rectangles (in grid coordinates) for the current size.
     */
    private void layoutGrid() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int count = Math.max(1, columns.size());
        columnWidth = Math.max(minColumnWidth, (getWidth() - timeColumnWidth) / count);

        float pixelsPerMinute = hourHeight / 60f;
        for (Item item : items) {
            float laneWidth = columnWidth / Math.max(1, item.lanes);
            float left = item.program.getColumn() * columnWidth + item.lane * laneWidth;
            float top = (item.start - firstMinute) * pixelsPerMinute;
            float bottom = Math.max(top + minItemHeight, (item.end - firstMinute) * pixelsPerMinute);
            item.rect.set(left + itemMargin, top + itemMargin, left + laneWidth - itemMargin, bottom - itemMargin);
        }

        if (pendingFocusMinute >= 0) {
            offsetY = (pendingFocusMinute - firstMinute) * pixelsPerMinute - hourHeight / 4;
            pendingFocusMinute = -1;
        }
        clampOffsets();
    }

    /**
     * Places the column titles and the blocks where the grid is scrolled to.
     */
    private void placeChildren() {
        for (int i = 0; i < headerViews.size(); i++) {
            int left = Math.round(timeColumnWidth - offsetX + i * columnWidth);
            headerViews.get(i).layout(left, 0, left + Math.round(columnWidth), Math.round(headerHeight));
        }
        for (Item item : items) {
            int left = Math.round(timeColumnWidth - offsetX + item.rect.left);
            int top = Math.round(headerHeight - offsetY + item.rect.top);
            item.view.layout(left, top, left + Math.round(item.rect.width()), top + Math.round(item.rect.height()));
        }
    }

    private boolean isDark(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 < 150;
    }

    private float getMaxOffsetX() {
        return Math.max(0, columns.size() * columnWidth - (getWidth() - timeColumnWidth));
    }

    private float getMaxOffsetY() {
        float contentHeight = (lastMinute - firstMinute) * hourHeight / 60f;
        return Math.max(0, contentHeight - (getHeight() - headerHeight));
    }

    private void clampOffsets() {
        offsetX = Math.max(0, Math.min(offsetX, getMaxOffsetX()));
        offsetY = Math.max(0, Math.min(offsetY, getMaxOffsetY()));
    }

    /**
     * Moves the grid to the offsets set: the children are placed again, nothing is measured.
     */
    private void scrolled() {
        clampOffsets();
        placeChildren();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int count = Math.max(1, columns.size());
        float measuredColumnWidth = Math.max(minColumnWidth, (width - timeColumnWidth) / count);
        for (TextView header : headerViews) {
            header.measure(MeasureSpec.makeMeasureSpec(Math.round(measuredColumnWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(headerHeight), MeasureSpec.EXACTLY));
        }
        float pixelsPerMinute = hourHeight / 60f;
        for (Item item : items) {
            float laneWidth = measuredColumnWidth / Math.max(1, item.lanes);
            float top = (item.start - firstMinute) * pixelsPerMinute;
            float bottom = Math.max(top + minItemHeight, (item.end - firstMinute) * pixelsPerMinute);
            item.view.measure(MeasureSpec.makeMeasureSpec(Math.max(0, Math.round(laneWidth - 2 * itemMargin)), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, Math.round(bottom - top - 2 * itemMargin)), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutGrid();
        placeChildren();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (showNowLine) {
            removeCallbacks(nowLineUpdater);
            postDelayed(nowLineUpdater, MINUTE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nowLineUpdater);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (day == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        float pixelsPerMinute = hourHeight / 60f;

        canvas.drawColor(getResources().getColor(R.color.schedule_background));

        // Grid: hour lines and column lines, under the header and right of the hours. The blocks
        // are the children, drawn over it.
        canvas.save();
        canvas.clipRect(timeColumnWidth, headerHeight, width, height);
        canvas.translate(timeColumnWidth - offsetX, headerHeight - offsetY);
        float gridWidth = Math.max(columns.size() * columnWidth, width - timeColumnWidth);
        for (int minute = firstMinute; minute <= lastMinute; minute += 60) {
            float y = (minute - firstMinute) * pixelsPerMinute;
            canvas.drawLine(0, y, gridWidth, y, linePaint);
        }
        for (int i = 1; i <= columns.size(); i++) {
            canvas.drawLine(i * columnWidth, 0, i * columnWidth, (lastMinute - firstMinute) * pixelsPerMinute, linePaint);
        }
        canvas.restore();

        // Hours on the left.
        canvas.save();
        canvas.clipRect(0, headerHeight, timeColumnWidth, height);
        canvas.drawColor(getResources().getColor(R.color.schedule_time_background));
        canvas.translate(0, headerHeight - offsetY);
        for (int minute = firstMinute; minute <= lastMinute; minute += 60) {
            float y = (minute - firstMinute) * pixelsPerMinute;
            canvas.drawText(String.format(Locale.US, "%02d:00", (minute / 60) % 24), timeColumnWidth / 2,
                    y - timeTextPaint.ascent() + itemPadding, timeTextPaint);
        }
        canvas.restore();

        // Under the location titles.
        fillPaint.setColor(getResources().getColor(R.color.schedule_header_background));
        canvas.drawRect(0, 0, width, headerHeight, fillPaint);
    }

    /**
     * Column titles show only in the header row, blocks only in the grid right of the hours.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        canvas.save();
        if (headerViews.contains(child)) {
            canvas.clipRect(timeColumnWidth, 0, getWidth(), headerHeight);
        } else {
            canvas.clipRect(timeColumnWidth, headerHeight, getWidth(), getHeight());
        }
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return result;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (day != null && showNowLine) {
            long now = getNowMinute();
            if (now >= firstMinute && now <= lastMinute) {
                float y = headerHeight - offsetY + (now - firstMinute) * hourHeight / 60f;
                if (y >= headerHeight) {
                    canvas.save();
                    canvas.clipRect(timeColumnWidth, headerHeight, getWidth(), getHeight());
                    canvas.drawLine(timeColumnWidth, y, getWidth(), y, nowPaint);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Taps go to the blocks and titles; once a finger moves further than a tap, the grid takes
     * the gesture and scrolls.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                gestureDetector.onTouchEvent(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Lets the day pager take a horizontal swipe only once the grid can move no further that way.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return direction < 0 ? offsetX > 0 : offsetX < getMaxOffsetX();
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return direction < 0 ? offsetY > 0 : offsetY < getMaxOffsetY();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            offsetX = scroller.getCurrX();
            offsetY = scroller.getCurrY();
            scrolled();
            postInvalidateOnAnimation();
        }
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // While the grid itself moves sideways, the pager keeps out of the gesture.
            if (Math.abs(distanceX) > Math.abs(distanceY) && canScrollHorizontally(distanceX > 0 ? 1 : -1)) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            offsetX += distanceX;
            offsetY += distanceY;
            scrolled();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            scroller.fling((int) offsetX, (int) offsetY, (int) -velocityX, (int) -velocityY,
                    0, (int) getMaxOffsetX(), 0, (int) getMaxOffsetY());
            postInvalidateOnAnimation();
            return true;
        }
    };

    private static class Item {
        ProgramModel program;
        /**
         * Minutes from the day's midnight, cut to the day.
         */
        long start;
        long end;
        int lane;
        int lanes = 1;
        final RectF rect = new RectF();
        TextView view;
    }

    public interface OnItemClickListener {
        /**
         * A program block was tapped; id is the program's id.
         */
        void onItemClicked(int id);

        /**
         * A column title was tapped; locationId is the column's location.
         */
        void onTitleClicked(int locationId);
    }
}
