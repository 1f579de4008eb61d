/*
 * Stand-in for Google Play Services' MapView (play-services-maps is served by no registry): a plain
 * View that owns a stand-in GoogleMap and draws its markers (icon, or a round pin) where the
 * camera puts them on a plain background; no map tiles. A tap near a marker shows its title as
 * the info window, and a tap on the info window reaches the map's OnInfoWindowClickListener.
 * "+"/"-" buttons zoom while the map's zoom controls are enabled. The map counts as loaded once
 * the view is resumed and laid out.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

/**
 * Unlike the real MapView, which handles pan, fling and pinch gestures, this stub has no gestures:
 * a touch only picks or clears a marker's info window on release, and the camera changes only
 * through camera updates or the zoom buttons.
 */
public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xFFE8E4DA;
    private static final int PIN_COLOR = 0xFFD32F2F;
    private static final int PIN_OUTLINE_COLOR = 0xFF7F0000;

    private final float density;
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final TextView infoWindow;
    private final LinearLayout zoomControls;

    private GoogleMap map;
    private boolean resumed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        MapsInitializer.initialize(context);
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setBackgroundColor(BACKGROUND_COLOR);

        pinPaint.setColor(PIN_COLOR);
        pinPaint.setStyle(Paint.Style.FILL);
        pinOutlinePaint.setColor(PIN_OUTLINE_COLOR);
        pinOutlinePaint.setStyle(Paint.Style.STROKE);
        pinOutlinePaint.setStrokeWidth(1.5f * density);

        int padding = (int) (8 * density);
        infoWindow = new TextView(context);
        infoWindow.setBackgroundColor(Color.WHITE);
        infoWindow.setTextColor(Color.BLACK);
        infoWindow.setPadding(padding, padding / 2, padding, padding / 2);
        infoWindow.setVisibility(View.GONE);
        infoWindow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    map.infoWindowClicked();
                }
            }
        });
        LayoutParams infoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        infoParams.topMargin = padding;
        addView(infoWindow, infoParams);

        zoomControls = new LinearLayout(context);
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        zoomControls.addView(zoomButton(context, "+", 1f));
        zoomControls.addView(zoomButton(context, "-", -1f));
        LayoutParams zoomParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        zoomParams.setMargins(padding, padding, padding, padding);
        addView(zoomControls, zoomParams);
        updateZoomControls();
    }

    /**
     * The saved-state bundle is ignored here, so a recreated view always starts from the default
     * camera; the real MapView restores its camera state from this bundle.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
            updateZoomControls();
        }
    }

    public void onResume() {
        resumed = true;
        notifyLoadedIfReady();
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        map = null;
    }

    /** Holds no tiles, so there is nothing to free. */
    public void onLowMemory() {
    }

    /** The map, or null before onCreate. */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        notifyLoadedIfReady();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            return;
        }
        float pinRadius = 7 * density;
        for (Marker marker : map.getMarkers()) {
            float[] point = map.toScreen(marker.getPosition());
            if (marker.getIcon() != null) {
                // The icon stands on the point: centred horizontally, bottom edge on it.
                Bitmap icon = marker.getIcon().getBitmap();
                canvas.drawBitmap(icon, point[0] - icon.getWidth() / 2f, point[1] - icon.getHeight(), bitmapPaint);
            } else {
                canvas.drawCircle(point[0], point[1] - pinRadius * 1.5f, pinRadius, pinPaint);
                canvas.drawCircle(point[0], point[1] - pinRadius * 1.5f, pinRadius, pinOutlinePaint);
                canvas.drawLine(point[0], point[1] - pinRadius * 0.5f, point[0], point[1], pinOutlinePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Marker hit = markerNear(event.getX(), event.getY());
            if (hit != null) {
                hit.showInfoWindow();
            } else {
                map.hideInfoWindow();
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    void updateZoomControls() {
        zoomControls.setVisibility(map != null && map.getUiSettings().isZoomControlsEnabled() ? View.VISIBLE : View.GONE);
    }

    void updateInfoWindow() {
        Marker marker = map != null ? map.getInfoWindowMarker() : null;
        if (marker != null) {
            infoWindow.setText(marker.getTitle());
            infoWindow.setVisibility(View.VISIBLE);
        } else {
            infoWindow.setVisibility(View.GONE);
        }
    }

    private void notifyLoadedIfReady() {
        if (map != null && resumed && getWidth() > 0 && getHeight() > 0) {
            map.onLoaded();
        }
    }

    /** The marker whose point (or drawn pin above it) is nearest the touch, within 24 dp. */
    private Marker markerNear(float x, float y) {
        float limit = 24 * density;
        Marker nearest = null;
        float best = Float.MAX_VALUE;
        for (Marker marker : map.getMarkers()) {
            float[] point = map.toScreen(marker.getPosition());
            float dx = x - point[0];
            float dy = y - (point[1] - limit / 2f);
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            if (distance <= limit && distance < best) {
                best = distance;
                nearest = marker;
            }
        }
        return nearest;
    }

    private Button zoomButton(Context context, String label, final float delta) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    map.zoomBy(delta);
                }
            }
        });
        return button;
    }
}
