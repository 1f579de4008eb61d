/*
 * Draws a portal icon at one route point and, above it, a rounded badge with one or more lines of
 * instruction text, and answers hit tests against both. The constructor picks the text and splits
 * it into lines. initialize loads the icon and paints and must precede paint; destroy recycles the
 * icon, so paint must not run afterwards. paint scales icon and text to fixed real-world sizes and
 * re-measures the text only when its size changes by more than 3 %. The last drawn position and
 * bounds serve getCanvasX, getCanvasY and isInside.
 */
package com.zalsano.nextel.indoors.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurfaceOverlay;
import com.norlavik.surface.library.IndoorsSurfaceOverlayUtil;
import com.norlavik.surface.library.SurfacePainterConfiguration;
import com.norlavik.surface.library.SurfaceState;
import com.zalsano.nextel.R;
import com.zalsano.nextel.indoors.util.MySurfacePainterConfiguration;

public class PortalOverlay implements IndoorsSurfaceOverlay {

    private float canvasPortalX;
    private float canvasPortalY;

    private int routePointNum;
    private Coordinate mThisPosition;
    private Coordinate mDestPosition;
    private Paint mMarkerPaint;
    private Paint mTextPaint;
    private Paint mBadgePaint;
    private Bitmap mMarker;
    private String[] texts;
    private float[] textsWidth;
    private float[] textsHeight;
    /**
     * Tight glyph bounds per line, reused across measurements and used to align each line when
     * drawing.
     */
    private Rect[] textsBounds;
    private boolean isTextMeasured;
    /**
     * With isTextMeasured false, -1 forces the first paint to measure.
     */
    private float lastTextSize;
    private Resources mRes;
    private boolean hasIconBeenDrawn;
    /**
     * Padding, corner radius and icon gap in pixels at zoom 1; paint multiplies them by the zoom
     * factor.
     */
    private float textBadgePadding = 8f;
    private float textBadgeCornersRadius = 10f;
    private float iconToBadgeMargin = 8f;
    private RectF badgeBounds = new RectF();
    private RectF iconBounds = new RectF();
    private float textLineSpacingFactor = 1.0f;

    /**
     * Building-space sizes, turned into pixels with mm per pixel and zoom.
     */
    private final int ROUTING_ICON_HEIGHT_LENGHT_IN_MM = 1200;
    private final int TEXT_HEIGHT_IN_MM = 900;

    public PortalOverlay(int routePointNum, Resources res, Coordinate thisPosition, Coordinate destPosition,
                         String transitionDestinationName, boolean sameLevelTransition) {
        if (thisPosition == null) {
            throw new IllegalArgumentException("Position of the overlay must be provided");
        }

        this.routePointNum = routePointNum;
        this.mRes = res;
        mThisPosition = thisPosition;
        mDestPosition = destPosition;

        mMarkerPaint = new Paint();
        mTextPaint = new Paint();
        mBadgePaint = new Paint();
        // On a change of floor, a generic message is used when no destination name is given,
        // otherwise the formatted message with the name. Passing on the same floor uses its own
        // message. Every message is split on newlines, one drawn line each.
        if (!sameLevelTransition) {
            if (TextUtils.isEmpty(transitionDestinationName)) {
                transitionDestinationName = res.getString(R.string.indoors_proceed_to_another_level);
            } else {
                transitionDestinationName = res.getString(R.string.indoors_proceed_to, transitionDestinationName);
            }
            texts = transitionDestinationName.split("\n");
        } else {
            texts = res.getString(R.string.indoors_proceed_through_portal).split("\n");
        }
        int nStr = texts.length;
        textsWidth = new float[nStr];
        textsHeight = new float[nStr];
        textsBounds = new Rect[nStr];
        for (int i = 0; i < nStr; i++) {
            textsBounds[i] = new Rect();
        }
        isTextMeasured = false;
        lastTextSize = -1;
    }

    public int getRoutePointNum() {
        return routePointNum;
    }

    public void initialize(SurfacePainterConfiguration configuration) {
        // Needs a MySurfacePainterConfiguration, since three settings come only from it; the
        // marker paint receives the route paint settings.
        mMarker = BitmapFactory.decodeResource(mRes, R.drawable.ic_indoors_portal);
        configuration.getRoutingPathPaintConfiguration().applyTo(mMarkerPaint);
        ((MySurfacePainterConfiguration)configuration).getPortalTextPaintConfig().applyTo(mTextPaint);
        ((MySurfacePainterConfiguration)configuration).getPortalBadgePaintConfig().applyTo(mBadgePaint);
        textLineSpacingFactor = ((MySurfacePainterConfiguration)configuration).getTextLineSpasingFactor();
    }

    public void destroy() {
        mMarker.recycle();
    }

    /**
     * Widest line and total block height, kept between frames so unchanged sizes skip measuring.
     */
    float maxTextWidth = 0;
    float sumTextHeight = 0;
    private float[] tmpTextSize = new float[2];
    public void paint(Canvas canvas, SurfaceState surfaceState) {
        if (surfaceState.currentFloor == null
                || surfaceState.currentFloor.getLevel() != mThisPosition.z) {
            // Off this floor nothing is drawn and both hit areas are reset, so isInside returns
            // false until the next drawn frame.
            hasIconBeenDrawn = false;
            badgeBounds.setEmpty();
            return;
        }

        canvasPortalX = IndoorsSurfaceOverlayUtil.buildingDistanceToCanvasAbsolute(surfaceState, mThisPosition.x, surfaceState.getMapX());
        canvasPortalY = IndoorsSurfaceOverlayUtil.buildingDistanceToCanvasAbsolute(surfaceState, mThisPosition.y, surfaceState.getMapY());

        float iconHeightScaled = (float) (ROUTING_ICON_HEIGHT_LENGHT_IN_MM / surfaceState.currentTiles.getMmPerPixel() * surfaceState.mapZoomFactor);
        float iconWidthScaled = iconHeightScaled * ((float)mMarker.getWidth() / (float)mMarker.getHeight());

        iconBounds.set(canvasPortalX - iconWidthScaled/2, canvasPortalY - iconHeightScaled/2,
                canvasPortalX + iconWidthScaled/2, canvasPortalY + iconHeightScaled/2);

        canvas.drawBitmap(mMarker, null, iconBounds, null);
        hasIconBeenDrawn = true;

        if (texts.length > 0) {
            // At 10 mm per pixel and zoom 1 the text is 90 px. A change to 94 px differs by 4/94 ≈
            // 4.3 % and triggers re-measuring; a change to 92 px (about 2.2 %) does not.
            float textSize = (float) (TEXT_HEIGHT_IN_MM / surfaceState.currentTiles.getMmPerPixel() * surfaceState.mapZoomFactor);
            if (!isTextMeasured || Math.abs((textSize - lastTextSize) / textSize) > 0.03) {
                isTextMeasured = true;
                lastTextSize = textSize;
                mTextPaint.setTextSize(textSize);
                maxTextWidth = 0;
                sumTextHeight = 0;
                for (int i = 0; i < texts.length; i++) {
                    measureText(texts[i], tmpTextSize, textsBounds[i], mTextPaint);
                    textsWidth[i] = tmpTextSize[0];
                    textsHeight[i] = tmpTextSize[1];
                    // Every line but the last adds its height times the spacing factor, matching
                    // the advance used when drawing.
                    sumTextHeight += textsHeight[i] * (i < texts.length - 1? textLineSpacingFactor : 1);
                    if (maxTextWidth < textsWidth[i]) {
                        maxTextWidth = textsWidth[i];
                    }
                }
            }

            float bp = textBadgePadding * surfaceState.mapZoomFactor;
            float badgeCornersRadius = textBadgeCornersRadius * surfaceState.mapZoomFactor;
            float bbw = maxTextWidth + 2 * bp;
            float bbh = sumTextHeight + 2 * bp;
            // The badge bottom sits above the icon's top by the zoom-scaled margin, and the badge
            // is centred horizontally on the portal.
            float badgeBottom = canvasPortalY - iconHeightScaled/2
                    - iconToBadgeMargin * surfaceState.mapZoomFactor;
            float badgeLeft = canvasPortalX - bbw/2;
            badgeBounds.set(
                    badgeLeft, badgeBottom - bbh,
                    badgeLeft + bbw, badgeBottom);
            canvas.drawRoundRect(badgeBounds, badgeCornersRadius, badgeCornersRadius, mBadgePaint);

            float ly = badgeBottom - bbh + bp;
            for (int i = 0; i < texts.length; i++) {
                float lx = canvasPortalX - textsWidth[i] / 2.0F;
                canvas.drawText(texts[i], 0, texts[i].length(),
                        lx - textsBounds[i].left, ly - textsBounds[i].top, mTextPaint);
                ly += textsHeight[i] * textLineSpacingFactor;
            }
        }
    }

    public boolean isInside(float x, float y) {
        // The badge counts only once text has been measured. After an off-floor frame the badge
        // rectangle is empty, so it matches nothing then.
        return (isTextMeasured && badgeBounds.contains(x, y)) || (hasIconBeenDrawn && iconBounds.contains(x, y));
    }

    private void measureText(String text, float[] dimens, Rect textBounds, Paint paint) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Width and height of the tight bounding box of the drawn glyphs, not the advance width.
        dimens[0] = textBounds.right - textBounds.left;
        dimens[1] = textBounds.bottom - textBounds.top;
    }

    public float getCanvasX() {
        return canvasPortalX;
    }

    public float getCanvasY() {
        return canvasPortalY;
    }

    public Coordinate getThisPosition() {
        return mThisPosition;
    }

    public Coordinate getDestPosition() {
        return mDestPosition;
    }
}
