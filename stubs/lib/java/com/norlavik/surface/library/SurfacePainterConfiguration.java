/*
 * Stand-in for the indoor-positioning SDK's SurfacePainterConfiguration (the SDK cannot be had):
 * the bitmaps and paints the map surface and its overlays draw with. The surface itself paints
 * the area outside the floor with the no-tile paint, the floor with the solid fill, its outline
 * with the zone frame, its name with the zone name paint and its own routing path with the routing
 * path paint.
 */
package com.norlavik.surface.library;

import android.graphics.Bitmap;
import android.graphics.Paint;

public class SurfacePainterConfiguration {

    /**
     * Paint settings; only those set are applied to a Paint. The dimension pixel size is the base
     * stroke width when no stroke width is set.
     */
    public static class PaintConfiguration {
        private int color;
        private boolean colorSet;
        private Paint.Style style;
        private Boolean antiAlias;
        private Float strokeWidth;
        private Float textSize;
        private Paint.Cap strokeCap;
        private Paint.Join strokeJoin;
        private Integer dimensionPixelSize;

        public void setColor(int color) {
            this.color = color;
            colorSet = true;
        }

        public void setStyle(Paint.Style style) {
            this.style = style;
        }

        public void setAntiAlias(boolean antiAlias) {
            this.antiAlias = antiAlias;
        }

        public void setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        public void setTextSize(float textSize) {
            this.textSize = textSize;
        }

        public void setStrokeCap(Paint.Cap strokeCap) {
            this.strokeCap = strokeCap;
        }

        public void setStrokeJoin(Paint.Join strokeJoin) {
            this.strokeJoin = strokeJoin;
        }

        public void setDimensionPixelSize(int dimensionPixelSize) {
            this.dimensionPixelSize = dimensionPixelSize;
        }

        public void applyTo(Paint paint) {
            if (colorSet) {
                paint.setColor(color);
            }
            if (style != null) {
                paint.setStyle(style);
            }
            if (antiAlias != null) {
                paint.setAntiAlias(antiAlias);
            }
            if (strokeWidth != null) {
                paint.setStrokeWidth(strokeWidth);
            } else if (dimensionPixelSize != null) {
                paint.setStrokeWidth(dimensionPixelSize);
            }
            if (textSize != null) {
                paint.setTextSize(textSize);
            }
            if (strokeCap != null) {
                paint.setStrokeCap(strokeCap);
            }
            if (strokeJoin != null) {
                paint.setStrokeJoin(strokeJoin);
            }
        }
    }

    private Bitmap navigationArrow;
    private Bitmap navigationPoint;
    private Bitmap routingStart;
    private Bitmap routingEnd;

    private PaintConfiguration routingPathPaintConfiguration = new PaintConfiguration();
    private PaintConfiguration noTilePaintConfiguration = new PaintConfiguration();
    private PaintConfiguration solidRedFillPaintConfiguration = new PaintConfiguration();
    private PaintConfiguration solidFillPaintConfiguration = new PaintConfiguration();
    private PaintConfiguration userPositionCircleInlinePaintConfiguration = new PaintConfiguration();
    private PaintConfiguration largeCircleOutlinePaintConfiguration = new PaintConfiguration();
    private PaintConfiguration blackFillPaintConfiguration = new PaintConfiguration();
    private PaintConfiguration debugTextPaintConfiguration = new PaintConfiguration();
    private PaintConfiguration zonePaintInnerPaintConfiguration = new PaintConfiguration();
    private PaintConfiguration zonePaintFramePaintConfiguration = new PaintConfiguration();
    private PaintConfiguration zoneNamePaintConfiguration = new PaintConfiguration();

    public void setNavigationArrow(Bitmap navigationArrow) {
        this.navigationArrow = navigationArrow;
    }

    public void setNavigationPoint(Bitmap navigationPoint) {
        this.navigationPoint = navigationPoint;
    }

    public void setRoutingStart(Bitmap routingStart) {
        this.routingStart = routingStart;
    }

    public Bitmap getRoutingStart() {
        return routingStart;
    }

    public void setRoutingEnd(Bitmap routingEnd) {
        this.routingEnd = routingEnd;
    }

    public Bitmap getRoutingEnd() {
        return routingEnd;
    }

    public void setRoutingPathPaintConfiguration(PaintConfiguration configuration) {
        routingPathPaintConfiguration = configuration;
    }

    public PaintConfiguration getRoutingPathPaintConfiguration() {
        return routingPathPaintConfiguration;
    }

    public void setNoTilePaintConfiguration(PaintConfiguration configuration) {
        noTilePaintConfiguration = configuration;
    }

    public PaintConfiguration getNoTilePaintConfiguration() {
        return noTilePaintConfiguration;
    }

    public void setSolidRedFillPaintConfiguration(PaintConfiguration configuration) {
        solidRedFillPaintConfiguration = configuration;
    }

    public void setSolidFillPaintConfiguration(PaintConfiguration configuration) {
        solidFillPaintConfiguration = configuration;
    }

    public PaintConfiguration getSolidFillPaintConfiguration() {
        return solidFillPaintConfiguration;
    }

    public void setUserPositionCircleInlinePaintConfiguration(PaintConfiguration configuration) {
        userPositionCircleInlinePaintConfiguration = configuration;
    }

    public void setLargeCircleOutlinePaintConfiguration(PaintConfiguration configuration) {
        largeCircleOutlinePaintConfiguration = configuration;
    }

    public void setBlackFillPaintConfiguration(PaintConfiguration configuration) {
        blackFillPaintConfiguration = configuration;
    }

    public void setDebugTextPaintConfiguration(PaintConfiguration configuration) {
        debugTextPaintConfiguration = configuration;
    }

    public void setZonePaintInnerPaintConfiguration(PaintConfiguration configuration) {
        zonePaintInnerPaintConfiguration = configuration;
    }

    public void setZonePaintFramePaintConfiguration(PaintConfiguration configuration) {
        zonePaintFramePaintConfiguration = configuration;
    }

    public PaintConfiguration getZonePaintFramePaintConfiguration() {
        return zonePaintFramePaintConfiguration;
    }

    public void setZoneNamePaintConfiguration(PaintConfiguration configuration) {
        zoneNamePaintConfiguration = configuration;
    }

    public PaintConfiguration getZoneNamePaintConfiguration() {
        return zoneNamePaintConfiguration;
    }
}
