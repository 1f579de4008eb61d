/*
 * Stand-in for the indoor-positioning SDK's IndoorsSurface (the SDK cannot be had): the map view.
 * It draws the current floor plainly (its map area as a filled, framed rectangle with the floor
 * name), the routing path set in the surface state, and then the app's overlays; one finger pans
 * and two fingers zoom. The first floor shown is fitted into the view.
 */
package com.norlavik.surface.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.norlavik.library.model.Floor;
import com.norlavik.shared.Coordinate;

import java.util.ArrayList;
import java.util.List;

public class IndoorsSurface extends View {

    private static final float MIN_ZOOM_OF_FIT = 0.25f;
    private static final float MAX_ZOOM_OF_FIT = 10f;

    private final SurfacePainterConfiguration configuration;
    private final SurfaceState state;
    private final List<IndoorsSurfaceOverlay> overlays = new ArrayList<IndoorsSurfaceOverlay>();

    private final Paint noTilePaint = new Paint();
    private final Paint floorPaint = new Paint();
    private final Paint framePaint = new Paint();
    private final Paint namePaint = new Paint();
    private final Paint routePaint = new Paint();

    private final ScaleGestureDetector scaleDetector;
    private float fitZoom = 1f;
    private boolean fitted;
    private float lastX;
    private float lastY;
    private boolean anchored;

    public IndoorsSurface(Context context, SurfacePainterConfiguration configuration, SurfaceState state) {
        super(context);
        this.configuration = configuration;
        this.state = state;
        configuration.getNoTilePaintConfiguration().applyTo(noTilePaint);
        floorPaint.setStyle(Paint.Style.FILL);
        configuration.getSolidFillPaintConfiguration().applyTo(floorPaint);
        framePaint.setStyle(Paint.Style.STROKE);
        configuration.getZonePaintFramePaintConfiguration().applyTo(framePaint);
        configuration.getZoneNamePaintConfiguration().applyTo(namePaint);
        routePaint.setStyle(Paint.Style.STROKE);
        configuration.getRoutingPathPaintConfiguration().applyTo(routePaint);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAt(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
                return true;
            }
        });
    }

    public void addOverlay(IndoorsSurfaceOverlay overlay) {
        overlay.initialize(configuration);
        overlays.add(overlay);
    }

    public void removeOverlay(IndoorsSurfaceOverlay overlay) {
        overlays.remove(overlay);
    }

    public void updatePainter() {
        postInvalidate();
    }

    /**
     * Moves the map so that its offset becomes (mapX, mapY); the move is shown at once.
     */
    public void scrollToPositionAnimated(float mapX, float mapY) {
        state.setMapXY(mapX, mapY);
        postInvalidate();
    }

    void floorShown() {
        if (!fitted && getWidth() > 0 && getHeight() > 0) {
            fit();
        }
        postInvalidate();
    }

    void destroyOverlays() {
        for (IndoorsSurfaceOverlay overlay : new ArrayList<IndoorsSurfaceOverlay>(overlays)) {
            overlay.destroy();
        }
        overlays.clear();
    }

    private void fit() {
        Floor.FloorMap map = state.currentFloor.getDefaultMap();
        if (map.getWidth() <= 0 || map.getHeight() <= 0) {
            return;
        }
        fitZoom = Math.min((float) getWidth() / map.getWidth(), (float) getHeight() / map.getHeight());
        state.mapZoomFactor = fitZoom;
        state.setMapXY((getWidth() - map.getWidth() * fitZoom) / 2f, (getHeight() - map.getHeight() * fitZoom) / 2f);
        fitted = true;
    }

    private void zoomAt(float focusX, float focusY, float factor) {
        float zoom = Math.max(fitZoom * MIN_ZOOM_OF_FIT, Math.min(fitZoom * MAX_ZOOM_OF_FIT, state.mapZoomFactor * factor));
        float f = zoom / state.mapZoomFactor;
        state.setMapXY(focusX - (focusX - state.getMapX()) * f, focusY - (focusY - state.getMapY()) * f);
        state.mapZoomFactor = zoom;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!fitted && state.currentFloor != null && w > 0 && h > 0) {
            fit();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                anchored = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    if (anchored) {
                        state.setMapXY(state.getMapX() + event.getX() - lastX, state.getMapY() + event.getY() - lastY);
                        invalidate();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    anchored = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                anchored = false;
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPaint(noTilePaint);
        Floor floor = state.currentFloor;
        if (floor == null || state.currentTiles == null) {
            return;
        }
        Floor.FloorMap map = floor.getDefaultMap();
        float left = state.getMapX();
        float top = state.getMapY();
        float right = left + map.getWidth() * state.mapZoomFactor;
        float bottom = top + map.getHeight() * state.mapZoomFactor;
        canvas.drawRect(left, top, right, bottom, floorPaint);
        canvas.drawRect(left, top, right, bottom, framePaint);
        if (!TextUtils.isEmpty(floor.getName())) {
            canvas.drawText(floor.getName(), left + namePaint.getTextSize() / 2, top + namePaint.getTextSize() * 1.5f, namePaint);
        }

        List<Coordinate> path = state.getRoutingPath();
        if (path != null) {
            for (int i = 0; i + 1 < path.size(); i++) {
                Coordinate a = path.get(i);
                Coordinate b = path.get(i + 1);
                if (a.z == floor.getLevel() && b.z == floor.getLevel()) {
                    IndoorsSurfaceOverlayUtil.CanvasCoordinate ca = IndoorsSurfaceOverlayUtil.buildingCoordinateToCanvasAbsolute(state, a);
                    IndoorsSurfaceOverlayUtil.CanvasCoordinate cb = IndoorsSurfaceOverlayUtil.buildingCoordinateToCanvasAbsolute(state, b);
                    canvas.drawLine(ca.x, ca.y, cb.x, cb.y, routePaint);
                }
            }
        }

        for (IndoorsSurfaceOverlay overlay : new ArrayList<IndoorsSurfaceOverlay>(overlays)) {
            overlay.paint(canvas, state);
        }
    }
}
