/*
 * Draws a floor plan bitmap with tappable, selectable shapes and beacon markers on a canvas, and
 * drives a blink for selected shapes. initialize() turns plan items into DrawingItems, each with a
 * Path for drawing and a Region for hit tests, and beacon reference points into small diamond
 * markers. touchItem, releaseTouch and getItemAt hit-test view coordinates against those regions.
 * A background thread calls tick() about every 30 ms and flips the shared showHighlited flag. Each
 * flip posts a message to the main looper, which asks the PlanView to redraw, so draw() switches
 * the selected outline colour. initialize() must run before draw() or drawBeacons(), which iterate
 * the item lists without a null check.
 */
package com.zalsano.nextel.widgets.floorplan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.callavio.ibeacon.core.NavBeaconRefPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlanRenderer {


    /**
     * Message code the blinker thread posts so the main-thread handler calls
     * PlanView.invalidateForBlink.
     */
    private static final int MSG_INVALIDATE_PARENT_VIEW = 101;

    /**
     * Shape outline width in dp, later scaled by display density and by the plan-to-display ratio
     * in getStrokeWidth.
     */
    public static final float STROKE_WIDTH_DP_SHAPE = 1.3f;

    /**
     * Milliseconds that must pass before tick() flips the blink phase; with the 30 ms loop sleep a
     * flip lands about every 630 ms.
     */
    public static final long SELECTED_SHAPE_ITEM_BLINKING_INTERVAL = 600;

    private SparseArray<NavBeaconRefPoint> mAllBeaconsSparseArray;
    private List<DrawingItem> mDrawingItems;
    private List<DrawingBeaconItem> mDrawingBeaconItems;

    private Paint strokePaint;
    private Paint fillPaint;
    private Bitmap mBitmap;
    private PlanView mPlanView;

    /**
     * Outline width in bitmap pixels, computed once in initialize() and applied to strokePaint on
     * each draw().
     */
    private float strokeWidthForShapes;

    /**
     * Bitmap size in pixels; both stay 1 until initialize() reads them from the bitmap.
     */
    private int mTotalWidth = 1;
    private int mTotalHeight = 1;

    /**
     * Zoom bounds exposed to the view; both stay 1.0 until initialize() derives them from the
     * fit-to-display scale.
     */
    private float mScaleLimitLower = 1.0f;
    private float mScaleLimitUpper = 1.0f;
    private Thread mBlinkingThread;
    /**
     * Flags read by the blinker thread and written from other threads; stopBlinker replaces
     * blinkerFinished with a new object, so each thread keeps the flag it captured at creation.
     */
    private AtomicBoolean blinkerFinished = new AtomicBoolean(false);
    private AtomicBoolean blinkerPaused = new AtomicBoolean(false);
    /**
     * Handler bound to the main looper, so the redraw request runs on the UI thread even though
     * the blinker thread sends it.
     */
    private Handler mBlinkerUiHandler;
    private long lastTickTimeMillis;
    /**
     * One blink phase shared by every DrawingItem; true shows the highlighted stroke colour, false
     * the regular one.
     */
    private boolean showHighlited;
    /**
     * Loop for the blinker thread: wait while paused, advance the blink phase, post a redraw when
     * the phase changes, sleep 30 ms, and repeat until its captured finished flag turns true.
     */
    private class BlinkerRunnable implements Runnable {
        /**
         * Captured when the runnable is built, so a later stopBlinker that swaps the field still
         * ends this thread through the old object, which it has set to true.
         */
        private final AtomicBoolean finished = blinkerFinished;

        @Override
        public void run() {
            Log.i(mPlanView.getClass().getSimpleName(), "Blinking thread started - " + Thread.currentThread().getId());
            do {
                // Waits on its own Thread object, the same object stopBlinker, pauseBlinking and
                // resumeBlinking notify through mBlinkingThread, so their notifyAll wakes this
                // wait.
                synchronized (Thread.currentThread()) {
                    while (blinkerPaused.get() && !finished.get()) {
                        try {
                            Thread.currentThread().wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // mDrawingItems is null until initialize() runs, so the thread idles instead of
                // ticking before a plan is loaded.
                if (mDrawingItems != null) {
                    long time = SystemClock.elapsedRealtime();
                    if (tick(time)) {
                        if (mBlinkerUiHandler != null) {
                            // The thread id goes as the message object; the handler unboxes it as
                            // a Long for invalidateForBlink.
                            mBlinkerUiHandler.sendMessage(mBlinkerUiHandler.obtainMessage(MSG_INVALIDATE_PARENT_VIEW, 0, 0, Thread.currentThread().getId()));
                        }
                    }
                }

                try {
                    Thread.sleep(30);
                } catch (InterruptedException e1) {
                    // An interrupted sleep is followed by a 5 ms sleep before the finished flag is
                    // checked again.
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } while (!finished.get());
            Log.e(mPlanView.getClass().getSimpleName(), "Blinking thread ended - " + Thread.currentThread().getId());
        }
    }


    /**
     * Multiplies the dp width by screen density and by a ratio on the axis chosen by aspect
     * comparison. Example from initialize with plan 2000x1000 and display 1080x1920: 1000/2000 =
     * 0.5 is less than 1920/1080 = 1.78, so ratio = 2000/1080 = 1.85; at density 2, 1.3 dp gives
     * 2.6 * 1.85 = about 4.8 px.
     */
    private float getStrokeWidth(float dpStrokeWidth, float newPlanWidth, float newPlanHeight, float cachedBitmapWidth, float cachedBitmapHeight) {
        float ratio = newPlanHeight / newPlanWidth >= cachedBitmapHeight / cachedBitmapWidth ?
                newPlanHeight / cachedBitmapHeight :
                newPlanWidth / cachedBitmapWidth;
        float strokeW = dpStrokeWidth;
        if (mPlanView != null) {
            strokeW *= mPlanView.getContext().getResources().getDisplayMetrics().density;
        }
        return strokeW * ratio;
    }


    public PlanRenderer(PlanView planView) {
        mPlanView = planView;

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(0.0f);
        fillPaint.setTextAlign(Paint.Align.LEFT);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setTextAlign(Paint.Align.LEFT);
        strokePaint.setStrokeWidth(0.0f);

        // Only MSG_INVALIDATE_PARENT_VIEW is handled here; other codes go to the default Handler
        // behaviour.
        mBlinkerUiHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message inputMessage) {
                if (inputMessage.what == MSG_INVALIDATE_PARENT_VIEW) {
                    if (mPlanView != null) {
                        mPlanView.invalidateForBlink((Long) inputMessage.obj);
                    }
                } else {
                    super.handleMessage(inputMessage);
                }
            }
        };
    }

    /**
     * Replaces all drawing state from the bitmap, plan items and beacon points; the bitmap must be
     * non-null because its size is read at once.
     */
    public void initialize(List<PlanView.PlanItem> planItemList, Bitmap bitmap, SparseArray<NavBeaconRefPoint> mAllBeaconsRefPoints, int displayWidth, int displayHeight) {
        mBitmap = bitmap;
        mTotalWidth = bitmap.getWidth();
        mTotalHeight = bitmap.getHeight();
        // Fit-to-display scale caps zoom from below, and three times that from above. Example:
        // bitmap 2000x1000 on 1080x1920 gives min(0.54, 1.92) = 0.54, so the limits are 0.54 and
        // 1.62.
        float scaleToFitDisplay = Math.min((float) displayWidth / (float) mTotalWidth, (float) displayHeight / (float) mTotalHeight);
        mScaleLimitLower = scaleToFitDisplay;
        mScaleLimitUpper = scaleToFitDisplay * 3.0f;

        // Clip covering the whole bitmap; every shape and beacon region is built inside it, so hit
        // tests only match points on the plan.
        Region clip = new Region();
        Rect rect = new Rect();
        rect.set(0, 0, mTotalWidth, mTotalHeight);
        clip.set(rect);

        strokeWidthForShapes = getStrokeWidth(STROKE_WIDTH_DP_SHAPE, mTotalWidth, mTotalHeight, displayWidth, displayHeight);

        mDrawingItems = new ArrayList<>();
        if (planItemList != null) {
            // Every item gets the same base colour; DrawingItem derives its translucent fill and
            // blink stroke colours from it.
            String hex = "#FFFF00";
            for (PlanView.PlanItem pi : planItemList) {
                DrawingItem item = new DrawingItem(
                        pi.getGeneratedId(), pi.getFloorId(), pi.getLocationId(),
                        hex, pi.isSelected());
                List<PointF> ptlst = pi.getShapeCoords();
                // Shape coordinates are read by type: 1 uses two corner points, 2 joins all points
                // into a closed polygon, 3 takes the first point as centre and the second point's
                // x as radius.
                switch (pi.getShapeTypeId()) {
                    case 1: // rect
                        item.setRect(ptlst.get(0).x, ptlst.get(0).y,
                                ptlst.get(1).x, ptlst.get(1).y, clip);
                        break;
                    case 2: // path
                        item.setPath(ptlst, clip);
                        break;
                    case 3: // circle
                        item.setCircle(ptlst.get(0).x, ptlst.get(0).y, ptlst.get(1).x, clip);
                        break;
                }
                mDrawingItems.add(item);
            }
        }

        // Beacon markers come from each value in the SparseArray and are placed at its millimetre
        // coordinates with a marker height of 18.
        mDrawingBeaconItems = new ArrayList<>();
        if (mAllBeaconsRefPoints != null) {
            mAllBeaconsSparseArray = mAllBeaconsRefPoints;
            for (int i = 0; i < mAllBeaconsRefPoints.size(); i++) {
                NavBeaconRefPoint brfp = mAllBeaconsRefPoints.get(mAllBeaconsRefPoints.keyAt(i));
                mDrawingBeaconItems.add(new DrawingBeaconItem(brfp.getBeaconId(),
                        brfp.getXmillimeter(), brfp.getYmillimeter(), 18, clip));
            }
        } else {
            mAllBeaconsSparseArray = new SparseArray<>();
        }
    }

    void clearBitmap() {
        mBitmap = null;
    }

    /**
     * @return Plan width in pixels, scaled to bitmap created with some display
     */
    public int getWidth() {
        return mTotalWidth;
    }

    /**
     * @return Plan height in pixels, scaled to bitmap created with some display
     */
    public int getHeight() {
        return mTotalHeight;
    }

    public float getScaleLimitLower() {
        return mScaleLimitLower;
    }

    public float getScaleLimitUpper() {
        return mScaleLimitUpper;
    }

    /**
     * Marks every item whose region holds the point, not just the first, and reports whether any
     * matched.
     */
    public boolean touchItem(int x, int y) {
        boolean ret = false;
        if (mDrawingItems != null) {
            for (DrawingItem item : mDrawingItems) {
                if (item.contains(x, y)) {
                    item.setTouched(true);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Clears every touched flag; the return tells whether any item changed state.
     */
    public boolean releaseTouch() {
        boolean ret = false;
        if (mDrawingItems != null) {
            for (DrawingItem item : mDrawingItems) {
                if (item.isTouched()) {
                    item.setTouched(false);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Returns {floorId, locationId} of the first matching item in list order, or null when no
     * region holds the point.
     */
    public long[] getItemAt(int x, int y) {
        if (mDrawingItems != null) {
            for (DrawingItem item : mDrawingItems) {
                if (item.contains(x, y)) {
                    return new long[]{item.getFloorId(), item.getLocationId()};
                }
            }
        }
        return null;
    }

    /**
     * Paints the bitmap at the origin, then fills touched items with their translucent touch
     * colour and outlines selected items in the colour of the current blink phase; an item both
     * touched and selected gets both.
     */
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, fillPaint);
        }
        strokePaint.setStrokeWidth(strokeWidthForShapes);
        for (DrawingItem item : mDrawingItems) {
            if (item.isTouched()) {
                fillPaint.setColor(item.getTouchedColor());
                item.draw(canvas, fillPaint);
            }
            if (item.isSelected()) {
                strokePaint.setColor(item.isShowHighlited() ? item.getStrokeHilightedColor() : item.getStrokeRegColor());
                item.draw(canvas, strokePaint);
            }
        }
        fillPaint.setAlpha(255);
    }

    /**
     * Both paints are set to a transparent colour and a 3 px stroke before each marker, overriding
     * what draw() left in them.
     */
    void drawBeacons(Canvas canvas, float offsetX, float offsetY, float mScaleFactor) {
        for (DrawingBeaconItem bItem : mDrawingBeaconItems) {
            fillPaint.setColor(Color.TRANSPARENT);
            strokePaint.setColor(Color.TRANSPARENT);
            strokePaint.setStrokeWidth(3.0f);
            bItem.drawBeacon(canvas, offsetX, offsetY, mScaleFactor, fillPaint, strokePaint);
        }
        // draw() paints the plan bitmap with fillPaint, so its full alpha is restored here.
        fillPaint.setAlpha(255);
    }

    /**
     * Class representing user selectable plan item
     */
    private class DrawingItem {
        private int strokeHilightedColor;

        /**
         * @return true if blinking Highlighted should be shown, false if Regular
         */
        public boolean isShowHighlited() {
            // Reads the renderer's shared blink flag, so all selected items change phase together.
            return showHighlited;
        }

        /**
         * Generated plan item ID
         */
        private long id;
        /**
         * Floor ID
         */
        private long floorId;
        private long locationId;
        private int touchedColor;
        private int regColor;
        private int strokeRegColor;
        private boolean touched;
        private boolean selected;
        private Path path;
        private Region region;

        private DrawingItem(long id, long floorId, long locationId, String color, boolean selected) {
            touched = false;
            String col = color.substring(1);
            strokeRegColor = Color.parseColor(color);

            // Flips the RGB bits and keeps the alpha. Example with #FFFF00: 0xFFFFFF00 gives
            // 0x00FFFFFF - 0xFFFFFF00 = 0x010000FF, and OR with the alpha 0xFF000000 gives
            // 0xFF0000FF, blue.
            strokeHilightedColor = (0x00ffffff - (0xff000000 | strokeRegColor) | (0xff000000 & strokeRegColor));
            // Prefixes an alpha byte to the six RGB digits: "#30FFFF00" for the regular fill, and
            // "#80FFFF00" on the next line for the touched fill.
            regColor = Color.parseColor("#30" + col);
            touchedColor = Color.parseColor("#80" + col);
            this.id = id;
            this.floorId = floorId;
            this.locationId = locationId;
            this.selected = selected;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getFloorId() {
            return floorId;
        }

        public long getLocationId() {
            return locationId;
        }

        public int getTouchedColor() {
            return touchedColor;
        }

        public int getRegularColor() {
            return regColor;
        }

        public int getStrokeRegColor() {
            return strokeRegColor;
        }

        public int getStrokeHilightedColor() {
            return strokeHilightedColor;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean isTouched() {
            return touched;
        }

        public void setTouched(boolean touched) {
            this.touched = touched;
        }

        /**
         * An empty list leaves an empty path and thus an empty region; otherwise the points become
         * a closed polygon.
         */
        public void setPath(List<PointF> pathPoints, Region clip) {
            path = new Path();
            if (pathPoints.size() != 0) {
                path.moveTo(pathPoints.get(0).x, pathPoints.get(0).y);
                for (int pi = 1; pi < pathPoints.size(); ++pi) {
                    path.lineTo(pathPoints.get(pi).x, pathPoints.get(pi).y);
                }
                path.close();
            }
            createRegion(clip);
        }

        /**
         * Builds the four corners clockwise from (left, top) and reuses setPath, so rectangles get
         * the same region handling as polygons.
         */
        public void setRect(float left, float top, float right, float bottom, Region clip) {
            path = new Path();
            PointF p1 = new PointF(left, top);
            PointF p2 = new PointF(right, top);
            PointF p3 = new PointF(right, bottom);
            PointF p4 = new PointF(left, bottom);
            List<PointF> pathPonts = new ArrayList<>();
            pathPonts.add(p1);
            pathPonts.add(p2);
            pathPonts.add(p3);
            pathPonts.add(p4);
            setPath(pathPonts, clip);
        }

        /**
         * The circle path is turned into a region too, so contains() hit-tests the filled disc.
         */
        public void setCircle(float centerX, float centerY, float rad, Region clip) {
            path = new Path();
            path.addCircle(centerX, centerY, rad, Path.Direction.CW);
            createRegion(clip);
        }

        /**
         * Region.setPath rasterises the path inside clip; contains() needs a shape to be set
         * first.
         */
        private void createRegion(Region clip) {
            region = new Region();
            region.setPath(path, clip);
        }

        public void draw(Canvas c, Paint paint) {
            if (path != null) {
                c.drawPath(path, paint);
            }
        }

        public boolean contains(int x, int y) {
            return region.contains(x, y);
        }
    }

    /**
     * Marker drawn at a beacon's plan position in screen space; its path is built around the
     * origin and moved for each draw.
     */
    private class DrawingBeaconItem {
        private int id;
        private float origX;
        private float origY;
        private Path mPath;
        private Region region;
        private Region mClipRegion;

        public DrawingBeaconItem(int id, float originalX, float originalY,
                                 int height, Region clip) {
            super();
            this.id = id;

            origX = originalX;
            origY = originalY;

            // Diamond of the given height and two-thirds that width; for 18 the corners are
            // (0,-9), (6,0), (0,9) and (-6,0).
            mPath = new Path();
            mPath.moveTo(0, -height / 2.0f);
            mPath.lineTo(height / 3.0f, 0.0f);
            mPath.lineTo(0, height / 2.0f);
            mPath.lineTo(-height / 3.0f, 0.0f);
            mPath.close();

            region = new Region();
            mClipRegion = clip;
        }

        public int getId() {
            return id;
        }

        /**
         * Maps the stored position by scale sc and subtracts the view offsets. Example: origX 100,
         * sc 0.5, Xoff 20 gives realX 30. The path is moved there, its region rebuilt, and it is
         * filled with f and stroked with s.
         */
        public void drawBeacon(Canvas c, float Xoff, float Yoff, float sc, Paint f, Paint s) {
            float realX = origX * sc - Xoff;
            float realY = origY * sc - Yoff;
            mPath.offset(realX, realY);
            region.setPath(mPath, mClipRegion);
            c.drawPath(mPath, f);
            c.drawPath(mPath, s);
            // restore path
            mPath.offset(-realX, -realY);
        }
    }

    /**
     * Clears the finished flag first so a fresh thread keeps looping; no second thread is made
     * while one is referenced.
     */
    void startBlinker() {
        blinkerFinished.set(false);
        if (mBlinkingThread == null) {
            Log.w(mPlanView.getClass().getSimpleName(), "Start blinking thread");
            mBlinkingThread = new Thread(new BlinkerRunnable());
            mBlinkingThread.start();
        }
    }

    /**
     * Sets the flag the running thread holds, swaps in a new one, and wakes a paused thread so it
     * leaves its wait loop and ends. The cleared reference lets the next startBlinker build a new
     * thread.
     */
    void stopBlinker() {
        blinkerFinished.set(true);
        blinkerFinished = new AtomicBoolean(true);
        if (mBlinkingThread != null) {
            Log.w(mPlanView.getClass().getSimpleName(), "Release blinking thread");
            synchronized (mBlinkingThread) {
                mBlinkingThread.notifyAll();
                mBlinkingThread = null;
            }
        }
    }

    /**
     * Sets the pause flag; the thread waits at the top of its next loop pass instead of at once.
     */
    void pauseBlinking() {
        blinkerPaused.set(true);
        if (mBlinkingThread != null) {
            Log.w(mPlanView.getClass().getSimpleName(), "Suspend blinking");
            synchronized (mBlinkingThread) {
                mBlinkingThread.notifyAll();
            }
        }
    }
    /**
     * Clears the pause flag, then notifies the thread object so a thread waiting in its pause loop
     * wakes and goes on ticking.
     */
    void resumeBlinking() {
        blinkerPaused.set(false);
        if (mBlinkingThread != null) {
            Log.w(mPlanView.getClass().getSimpleName(), "Resume blinking");
            synchronized (mBlinkingThread) {
                mBlinkingThread.notifyAll();
            }
        }
    }


    /**
     * Returns true only when the blink phase is set or flipped, so a redraw is posted just then.
     * Example: the first call at 1000 ms sets the regular phase; calls up to 1600 return false; a
     * call at 1630 (630 > 600) flips to highlighted.
     */
    private boolean tick(long time) {
        boolean ret = false;
        // lastTickTimeMillis is 0 before the first tick, which starts the cycle in the regular
        // phase.
        if (lastTickTimeMillis == 0) {
            lastTickTimeMillis = time;
            showHighlited = false;
            ret = true;
        } else if ((time - lastTickTimeMillis) > SELECTED_SHAPE_ITEM_BLINKING_INTERVAL) {
            lastTickTimeMillis = time;
            showHighlited = !showHighlited;
            ret = true;
        }
        return ret;
    }

}
