/*
 * Draws a floor plan bitmap with its location shapes, plus optional beacon and user-location
 * overlays, and turns touches into pan, zoom, highlight and tap events. PlanRenderer holds the
 * plan, its size and its scale limits, while this view owns the scale and offsets. setData hands
 * the items, bitmap and beacons to the renderer, then fits the plan into the view. Touches go to a
 * ScaleGestureDetector first, and to a GestureDetector only while no pinch is running. onDraw
 * draws the plan under a scaled canvas, then draws the overlays in view pixels using the same
 * mapping.
 */
package com.zalsano.nextel.widgets.floorplan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.callavio.ibeacon.core.NavBeaconRefPoint;
import com.callavio.ibeacon.navigation.model.Point2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Floor plan view: the plan bitmap with its location shapes (drawn by {@link PlanRenderer}),
 * fitted into the view at first, panned with one finger and zoomed with two within the renderer's
 * scale limits. A tap on a shape reports its floor and location. While beacons are shown, the
 * floor's beacons, the contour of the beacons used for the last location and the user's location
 * are drawn on top. Plan coordinates are bitmap pixels; a plan point p is drawn at
 * p * scale - offset.
 */
public class PlanView extends View {

    public interface OnItemClickListener {
        void onItemClicked(long floorId, long locationId);
    }

    /**
     * One location shape of the plan. Shape types: 1 rectangle (two corners), 2 polygon (its
     * points), 3 circle (centre, then a point whose x is the radius).
     */
    public static class PlanItem {
        private long generatedId;
        private long floorId;
        private long locationId;
        private int shapeTypeId;
        /**
         * Starts as an empty list; the setter keeps the list it is given rather than a copy.
         */
        private List<PointF> shapeCoords = new ArrayList<>();
        /**
         * Per setData, selected shapes are the ones that blink.
         */
        private boolean selected;

        public long getGeneratedId() {
            return generatedId;
        }

        public void setGeneratedId(long generatedId) {
            this.generatedId = generatedId;
        }

        public long getFloorId() {
            return floorId;
        }

        public void setFloorId(long floorId) {
            this.floorId = floorId;
        }

        public long getLocationId() {
            return locationId;
        }

        public void setLocationId(long locationId) {
            this.locationId = locationId;
        }

        public int getShapeTypeId() {
            return shapeTypeId;
        }

        public void setShapeTypeId(int shapeTypeId) {
            this.shapeTypeId = shapeTypeId;
        }

        public List<PointF> getShapeCoords() {
            return shapeCoords;
        }

        public void setShapeCoords(List<PointF> shapeCoords) {
            this.shapeCoords = shapeCoords;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Overlay sizes are in dp and are multiplied by mDensity when drawn, so they stay the same on
     * screen at any zoom.
     */
    private static final float LOCATION_DOT_RADIUS_DP = 6f;
    private static final float BEACON_DOT_RADIUS_DP = 3f;

    private final PlanRenderer mRenderer;
    private OnItemClickListener mListener;

    /**
     * False until setData gets a bitmap, and false again after clear; drawing, gestures and
     * renderer re-initialisation all check it.
     */
    private boolean mHasData;
    private List<PlanItem> mItems;
    private Bitmap mBitmap;
    private SparseArray<NavBeaconRefPoint> mBeacons;

    private boolean mShowBeacons;
    private Point2D mLocation;
    private int[] mContourIds;
    /**
     * Either id array may be null; drawConstellation skips a null array and any id that is not in
     * mBeacons.
     */
    private int[] mInsideIds;

    /**
     * mScale is screen pixels per plan pixel; the offsets are the view pixels of the scaled plan
     * that lie left of and above the view's edge. They are negative when a smaller plan is
     * centred.
     */
    private float mScale = 1f;
    private float mOffsetX;
    private float mOffsetY;

    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    private final Paint mLocationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLocationRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAccuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mContourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInsidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mContourPath = new Path();
    private final float mDensity;

    public PlanView(Context context) {
        this(context, null);
    }

    public PlanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Converts the dp constants and stroke widths to pixels.
        mDensity = getResources().getDisplayMetrics().density;
        mRenderer = new PlanRenderer(this);

        mLocationPaint.setStyle(Paint.Style.FILL);
        mLocationPaint.setColor(Color.BLUE);
        mLocationRimPaint.setStyle(Paint.Style.STROKE);
        mLocationRimPaint.setColor(Color.WHITE);
        mLocationRimPaint.setStrokeWidth(2 * mDensity);
        mAccuracyPaint.setStyle(Paint.Style.FILL);
        mAccuracyPaint.setColor(0x300000FF);
        mContourPaint.setStyle(Paint.Style.STROKE);
        mContourPaint.setColor(0x800000FF);
        mContourPaint.setStrokeWidth(1.5f * mDensity);
        mInsidePaint.setStyle(Paint.Style.FILL);
        mInsidePaint.setColor(0x800000FF);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (mRenderer.releaseTouch()) {
                    invalidate();
                }
                // Returning false stops the pinch from starting while no plan is shown. Any item
                // highlighted by onDown is released first, so a pinch never leaves a shape
                // pressed.
                return mHasData;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAt(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The touch is mapped to plan pixels. touchItem's result decides whether a redraw
                // is needed.
                if (mHasData && mRenderer.touchItem(toPlanX(e.getX()), toPlanY(e.getY()))) {
                    invalidate();
                }
                // Returns true even without data, so the detector keeps following the gesture and
                // can report scrolls and taps.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mHasData) {
                    return false;
                }
                mRenderer.releaseTouch();
                // The distances are the previous position minus the current one, so adding them
                // moves the plan along with the finger. Clamping then keeps it within its edges.
                mOffsetX += distanceX;
                mOffsetY += distanceY;
                clampOffsets();
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mHasData) {
                    // A non-null result holds the floor id at index 0 and the location id at index
                    // 1.
                    long[] item = mRenderer.getItemAt(toPlanX(e.getX()), toPlanY(e.getY()));
                    if (item != null && mListener != null) {
                        mListener.onItemClicked(item[0], item[1]);
                    }
                }
                return true;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Shows the plan: its shapes over the bitmap, fitted into the view; selected shapes blink. A
     * null bitmap clears the view.
     */
    public void setData(List<PlanItem> items, Bitmap bitmap) {
        if (bitmap == null) {
            clear();
            return;
        }
        mItems = items;
        mBitmap = bitmap;
        // The renderer must be initialised before fit, because fit reads its scale limits and plan
        // size.
        initializeRenderer();
        mHasData = true;
        fit();
        mRenderer.startBlinker();
        invalidate();
    }

    /**
     * The beacons of the floor shown (a copy is kept), by beacon id.
     */
    public void setBeacons(SparseArray<NavBeaconRefPoint> beacons) {
        mBeacons = beacons != null ? beacons.clone() : null;
        if (mHasData) {
            // The renderer only takes beacons together with items and a bitmap, so without data
            // they are only stored, and they are passed on by the next setData.
            initializeRenderer();
        }
        invalidate();
    }

    public void setEnabledShowBeaconsOnPlan(boolean show) {
        mShowBeacons = show;
        invalidate();
    }

    /**
     * The user's location in plan coordinates, or null for none.
     */
    public void setLocationToShow(Point2D location) {
        mLocation = location;
        invalidate();
    }

    /**
     * Ids of the beacons forming the contour around the last location, and of those inside it;
     * either may be null.
     */
    public void setBeaconConstellation(int[] contourIds, int[] insideIds) {
        mContourIds = contourIds;
        mInsideIds = insideIds;
        invalidate();
    }

    /**
     * Drops the plan, its bitmap and the location; the view shows nothing until the next setData.
     */
    public void clear() {
        // Beacons and the show-beacons flag survive clear; only plan data, location and
        // constellation are dropped.
        mRenderer.stopBlinker();
        mRenderer.clearBitmap();
        mHasData = false;
        mItems = null;
        mBitmap = null;
        mLocation = null;
        mContourIds = null;
        mInsideIds = null;
        invalidate();
    }

    public void pauseBlinking() {
        mRenderer.pauseBlinking();
    }

    public void resumeBlinking() {
        mRenderer.resumeBlinking();
    }

    /**
     * Blink frames redraw only while a plan is shown.
     */
    void invalidateForBlink(long threadId) {
        if (mHasData) {
            invalidate();
        }
    }

    private void initializeRenderer() {
        mRenderer.initialize(mItems, mBitmap, mBeacons, viewWidth(), viewHeight());
    }

    private int viewWidth() {
        // Before the first layout the width is 0, so the screen size stands in. onSizeChanged
        // re-initialises the renderer and refits once the real size is known.
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    private int viewHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    private void fit() {
        // Fitting means the lowest allowed zoom. Clamping then centres the plan on any axis where
        // it is smaller than the view.
        mScale = mRenderer.getScaleLimitLower();
        mOffsetX = 0;
        mOffsetY = 0;
        clampOffsets();
    }

    /**
     * A plan smaller than the view is centred; a larger one cannot be moved past its edges.
     */
    private void clampOffsets() {
        float contentW = mRenderer.getWidth() * mScale;
        float contentH = mRenderer.getHeight() * mScale;
        int w = viewWidth();
        int h = viewHeight();
        // Example: a 500 px wide plan at scale 1 in an 800 px view gives (500 - 800) / 2 = -150,
        // so the plan spans x 150 to 650. A 1200 px wide one keeps its offset within 0 to 400.
        mOffsetX = contentW <= w ? (contentW - w) / 2f : Math.max(0, Math.min(contentW - w, mOffsetX));
        mOffsetY = contentH <= h ? (contentH - h) / 2f : Math.max(0, Math.min(contentH - h, mOffsetY));
    }

    private void zoomAt(float focusX, float focusY, float factor) {
        // The scale is clamped to the renderer's limits before the focus point is kept fixed.
        float scale = Math.max(mRenderer.getScaleLimitLower(), Math.min(mRenderer.getScaleLimitUpper(), mScale * factor));
        // The plan point under the focus is found using the old scale, then placed back under the
        // focus at the new scale. Example: scale 1, offset 0, focus 100, factor 2 gives planX 100
        // and offset 200 - 100 = 100, so that point is still drawn at x 100.
        float planX = (focusX + mOffsetX) / mScale;
        float planY = (focusY + mOffsetY) / mScale;
        mScale = scale;
        mOffsetX = planX * scale - focusX;
        mOffsetY = planY * scale - focusY;
        clampOffsets();
        invalidate();
    }

    private int toPlanX(float x) {
        // The cast truncates, so hit tests work on whole plan pixels.
        return (int) ((x + mOffsetX) / mScale);
    }

    private int toPlanY(float y) {
        return (int) ((y + mOffsetY) / mScale);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skipped for a zero size, where the fallback sizes would be used instead, and while there
        // is no plan.
        if (mHasData && w > 0 && h > 0) {
            initializeRenderer();
            fit();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mHasData) {
            mRenderer.startBlinker();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The blinker is stopped whenever the view leaves the window; onAttachedToWindow restarts
        // it only if a plan is shown.
        mRenderer.stopBlinker();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // While a pinch is in progress the gesture detector gets no events, so two fingers zoom
        // without also panning or tapping.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        // Whatever ends the gesture also releases any shape pressed in onDown.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mRenderer.releaseTouch()) {
                invalidate();
            }
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture even
        // without data.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mHasData) {
            return;
        }
        canvas.save();
        canvas.translate(-mOffsetX, -mOffsetY);
        // The renderer draws in plan pixels; the translation comes before the scale, so a plan
        // point p lands at p * scale - offset.
        canvas.scale(mScale, mScale);
        mRenderer.draw(canvas);
        canvas.restore();

        if (mShowBeacons) {
            // The overlays are drawn after restore, in view pixels, so dot radii and stroke widths
            // do not grow with the zoom.
            mRenderer.drawBeacons(canvas, mOffsetX, mOffsetY, mScale);
            drawConstellation(canvas);
            drawLocation(canvas);
        }
    }

    private void drawConstellation(Canvas canvas) {
        if (mBeacons == null) {
            return;
        }
        // At least two ids are needed to draw an outline. The path starts at the first id found in
        // mBeacons and close joins the last beacon back to it.
        if (mContourIds != null && mContourIds.length > 1) {
            mContourPath.reset();
            boolean first = true;
            for (int id : mContourIds) {
                NavBeaconRefPoint b = mBeacons.get(id);
                if (b == null) {
                    continue;
                }
                // Beacon coordinates are mapped with the same scale and offset as the plan.
                float x = b.getXmillimeter() * mScale - mOffsetX;
                float y = b.getYmillimeter() * mScale - mOffsetY;
                if (first) {
                    mContourPath.moveTo(x, y);
                    first = false;
                } else {
                    mContourPath.lineTo(x, y);
                }
            }
            mContourPath.close();
            canvas.drawPath(mContourPath, mContourPaint);
        }
        if (mInsideIds != null) {
            for (int id : mInsideIds) {
                NavBeaconRefPoint b = mBeacons.get(id);
                if (b != null) {
                    canvas.drawCircle(b.getXmillimeter() * mScale - mOffsetX, b.getYmillimeter() * mScale - mOffsetY,
                            BEACON_DOT_RADIUS_DP * mDensity, mInsidePaint);
                }
            }
        }
    }

    private void drawLocation(Canvas canvas) {
        if (mLocation == null) {
            return;
        }
        float x = mLocation.getXmillimeter() * mScale - mOffsetX;
        float y = mLocation.getYmillimeter() * mScale - mOffsetY;
        // The accuracy circle is scaled with the plan, so it grows with the zoom; the dot itself
        // keeps a fixed size.
        if (mLocation.getAccuracy() > 0) {
            canvas.drawCircle(x, y, mLocation.getAccuracy() * mScale, mAccuracyPaint);
        }
        float r = LOCATION_DOT_RADIUS_DP * mDensity;
        canvas.drawCircle(x, y, r, mLocationPaint);
        // The white rim is stroked over the fill at the same radius, so it straddles the dot's
        // edge.
        canvas.drawCircle(x, y, r, mLocationRimPaint);
    }
}
