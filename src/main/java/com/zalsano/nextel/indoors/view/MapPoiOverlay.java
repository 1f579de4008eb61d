/*
 * Draws a single bitmap marker at a fixed building coordinate on a map surface; subclasses choose
 * the bitmap. initialize must run before paint, since paint draws nothing while the marker is
 * null. The marker is scaled to a fixed real-world height, so it grows and shrinks with the map.
 */
package com.zalsano.nextel.indoors.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurfaceOverlay;
import com.norlavik.surface.library.IndoorsSurfaceOverlayUtil;
import com.norlavik.surface.library.SurfacePainterConfiguration;
import com.norlavik.surface.library.SurfaceState;

public abstract class MapPoiOverlay implements IndoorsSurfaceOverlay {

    private Coordinate mPosition;
    
    /**
     * Marker height in building space, 2000 mm, converted to pixels on every paint.
     */
    private final int ROUTING_ICON_HEIGHT_LENGHT_IN_MM = 2000;

    private Paint mMarkerPaint;

    private Bitmap mMarker;
    
    public MapPoiOverlay(Coordinate position) {
        if (position == null) {
            throw new IllegalArgumentException("Position of the overlay must be provided");
        }

        mPosition = position;
        mMarkerPaint = new Paint();
    }

    abstract protected Bitmap getMarker(SurfacePainterConfiguration configuration);

    public void initialize(SurfacePainterConfiguration configuration) {
        mMarker = Bitmap.createBitmap(getMarker(configuration));
        configuration.getRoutingPathPaintConfiguration().applyTo(mMarkerPaint);
    }

    public void destroy() {
    }
    
    public void paint(Canvas canvas, SurfaceState surfaceState) {
        // Drawn only on the floor whose level equals the coordinate's z.
        if (mMarker == null || surfaceState.currentFloor == null
                || surfaceState.currentFloor.getLevel() != mPosition.z) {
            return;
        }

        IndoorsSurfaceOverlayUtil.CanvasCoordinate canvasCoordinate = IndoorsSurfaceOverlayUtil.buildingCoordinateToCanvasAbsolute(
                surfaceState, mPosition);

        // Pixels = 2000 mm ÷ mm per pixel × zoom; at 20 mm per pixel and zoom 1.5 that is 100 ×
        // 1.5 = 150 px.
        float edgeHeightScaled = (float) (ROUTING_ICON_HEIGHT_LENGHT_IN_MM / surfaceState.currentTiles.getMmPerPixel() * surfaceState.mapZoomFactor);
        float edgeWidthScaled = edgeHeightScaled * ((float) mMarker.getWidth() / (float)mMarker.getHeight());

        // The marker is centred horizontally on the point with its bottom edge on it, so the image
        // stands above the position.
        RectF iconScaled = new RectF(canvasCoordinate.x - edgeWidthScaled/2.0F, canvasCoordinate.y - edgeHeightScaled,
                canvasCoordinate.x + edgeWidthScaled/2.0F, canvasCoordinate.y);

        canvas.drawBitmap(mMarker, null, iconScaled, null);
    }
}
