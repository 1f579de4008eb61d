/*
 * Draws a route as line segments between consecutive route points on the floor being shown, dashed
 * or solid as each segment's starting point asks. initialize must run before paint, because it
 * creates the dash cache, the reusable path and the paint settings. Dash patterns are chosen per
 * segment from its on-screen length and cached by segment index. The cache is thrown away whenever
 * the map zoom moves noticeably.
 */
package com.zalsano.nextel.indoors.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.SparseArray;

import com.norlavik.surface.library.IndoorsSurfaceOverlay;
import com.norlavik.surface.library.IndoorsSurfaceOverlayUtil;
import com.norlavik.surface.library.SurfacePainterConfiguration;
import com.norlavik.surface.library.SurfaceState;
import com.zalsano.nextel.indoors.model.IndoorsRoute;
import com.zalsano.nextel.indoors.model.TypedRoutePoint;
import com.zalsano.nextel.indoors.util.MySurfacePainterConfiguration;

import java.util.List;

public class MyRoutingSurfaceOverlay implements IndoorsSurfaceOverlay {

    private List<TypedRoutePoint> mRoute;
    /**
     * Size is taken once in the constructor; points added to the list later are not drawn.
     */
    private int mRouteSize;
    private Path mSegmentPath;

    private Bitmap routingStart;
    private Bitmap routingEnd;
    private Matrix startMarkerMatrix;
    private Matrix endMarkerMatrix;
    private float startMarkerScale;
    private float endMarkerScale;
    /**
     * Dash effect per segment index, valid only for the zoom stored in lastMapZoofForDashEffects.
     */
    private SparseArray<PathEffect> dashEffects;
    private float lastMapZoofForDashEffects = 1;
    /**
     * Pixel lengths of one dash period. The segment's length picks one of the three maxima, and
     * periods at or below minDashPhase give a solid line.
     */
    private float maxDashPhase1 = 16;
    private float maxDashPhase2 = 24;
    private float maxDashPhase3 = 30;
    private float minDashPhase = 10;
    /**
     * Share of each period that is drawn; a 24 px period gives 15.84 px on and 8.16 px off.
     */
    private float dashDutyCycle = .66f;

    private final Paint routingPathPaint;

    public MyRoutingSurfaceOverlay(IndoorsRoute indoorsRoute) {
        mRoute = indoorsRoute.getRoutePoints();
        mRouteSize = mRoute.size();
        routingPathPaint = new Paint();
        startMarkerMatrix = new Matrix();
        endMarkerMatrix = new Matrix();
    }

    @Override
    public void initialize(SurfacePainterConfiguration configuration) {
        routingStart = configuration.getRoutingStart();
        routingEnd = configuration.getRoutingEnd();

        float markerSize = ((MySurfacePainterConfiguration)configuration).getRoutingStartEndMaxSize();
        // Scale that fits the longer side of the bitmap to the configured size; a 96 × 64 bitmap
        // with size 48 gives 0.5. The configuration must be a MySurfacePainterConfiguration, or
        // the cast fails.
        startMarkerScale = markerSize / (float) Math.max(routingStart.getWidth(), routingStart.getHeight());
        endMarkerScale = markerSize / (float) Math.max(routingEnd.getWidth(), routingEnd.getHeight());

        SurfacePainterConfiguration.PaintConfiguration routingPathPaintConfiguration = configuration.getRoutingPathPaintConfiguration();
        routingPathPaintConfiguration.applyTo(routingPathPaint);
        dashEffects = new SparseArray<PathEffect>();
        mSegmentPath = new Path();
    }

    @Override
    public void paint(Canvas canvas, SurfaceState surfaceState) {
        if (mRouteSize < 2) {
            // We need at least two Nodes to form a routing path on the map
            return;
        }

        int nDashEffects = dashEffects.size();
        boolean needBuildDashEffects;
        // Rebuild when nothing is cached or the zoom has moved more than 0.02 since the last
        // build, e.g. from 1.00 to 1.03; smaller changes reuse the cached effects.
        if (nDashEffects == 0 || Math.abs(lastMapZoofForDashEffects - surfaceState.mapZoomFactor) > 0.02) {
            needBuildDashEffects = true;
        } else {
            needBuildDashEffects = false;
        }
        if (needBuildDashEffects) {
            lastMapZoofForDashEffects = surfaceState.mapZoomFactor;
            dashEffects.clear();
        }

        // Segment i joins point i and point i + 1. It is skipped unless both ends lie on the
        // current floor, so a segment that changes floors is never drawn. currentFloor is read
        // without a null check and must be set.
        for (int routeSegment = 0; routeSegment < mRouteSize - 1; routeSegment++) {
            TypedRoutePoint currentNode = mRoute.get(routeSegment);
            TypedRoutePoint nextNode = mRoute.get(routeSegment + 1);

            int currentLevel = surfaceState.currentFloor.getLevel();
            if (currentNode.getPoint().z != currentLevel || nextNode.getPoint().z != currentLevel) {
                continue;
            }

            float currNodeX = IndoorsSurfaceOverlayUtil.buildingDistanceToCanvasAbsolute(surfaceState, currentNode.getPoint().x, surfaceState.getMapX());
            float currNodeY = IndoorsSurfaceOverlayUtil.buildingDistanceToCanvasAbsolute(surfaceState, currentNode.getPoint().y, surfaceState.getMapY());
            float nextNodeX = IndoorsSurfaceOverlayUtil.buildingDistanceToCanvasAbsolute(surfaceState, nextNode.getPoint().x, surfaceState.getMapX());
            float nextNodeY = IndoorsSurfaceOverlayUtil.buildingDistanceToCanvasAbsolute(surfaceState, nextNode.getPoint().y, surfaceState.getMapY());

            switch (currentNode.getDrawingType()) {
                case DASHED:
                    PathEffect thePathEffect = dashEffects.get(routeSegment);
                    if (needBuildDashEffects || thePathEffect == null) {
                        float dX = nextNodeX - currNodeX;
                        float dY = nextNodeY - currNodeY;
                        float segmentLength = (float)Math.sqrt(dX * dX + dY * dY);
                        // Period choice, traced. 30 px gives 30/16, under 3 periods, so 10 px;
                        // that is not above 10, so the line is solid. 120 px gives 7.5 periods, so
                        // 16. 200 px gives 12.5, then 200/24 ≈ 8.3, so 24. 300 px gives 12.5
                        // periods at 24, so 30.
                        float numOfPeriods1 = segmentLength / maxDashPhase1;
                        float dashPhase;
                        if (numOfPeriods1 < 3) {
                            dashPhase = segmentLength / 3; // 3 periods only
                        } else if (numOfPeriods1 < 10) {
                            dashPhase = maxDashPhase1;
                        } else {
                            float numOfPeriods2 = segmentLength / maxDashPhase2;
                            if (numOfPeriods2 < 10) {
                                dashPhase = maxDashPhase2;
                            } else {
                                dashPhase = maxDashPhase3;
                            }
                        }
                        if (dashPhase > minDashPhase) {
                            thePathEffect = new DashPathEffect(new float[]{
                                            dashPhase*dashDutyCycle, dashPhase*(1 - dashDutyCycle)
                                    },
                                    0);
                        } else {
                            // A 1 px dash with no gap, which draws as a continuous line.
                            thePathEffect = new DashPathEffect(new float[]{
                                            1, 0
                                    },
                                    0);
                        }
                        // Entries are stored by index and cleared when the zoom changes.
                        dashEffects.put(routeSegment, thePathEffect);
                    }
                    // All segments share one paint, so the effect is set on every dashed draw and
                    // cleared in the default branch, which keeps dashes off solid segments.
                    routingPathPaint.setPathEffect(thePathEffect);

                    // The path is reused; reset drops the previous segment so it is not drawn
                    // again.
                    mSegmentPath.reset();
                    mSegmentPath.moveTo(currNodeX, currNodeY);
                    mSegmentPath.lineTo(nextNodeX, nextNodeY);
                    canvas.drawPath(mSegmentPath, routingPathPaint);
                    break;

                default:
                    routingPathPaint.setPathEffect(null);
                    canvas.drawLine(currNodeX, currNodeY, nextNodeX, nextNodeY, routingPathPaint);
            }
        }
    }

    @Override
    public void destroy() {
        // The bitmaps belong to the shared configuration; only the references are released.
        routingStart = null;
        routingEnd = null;
    }
}
