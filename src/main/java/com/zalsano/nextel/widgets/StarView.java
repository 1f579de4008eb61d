package com.zalsano.nextel.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.zalsano.nextel.R;

/**
 * A filled five-pointed star centred in the view's padded area, drawn in one colour. Used as the
 * favourite toggle in list rows and as a rating star. It takes clicks only once a click listener
 * is set, so a rating row's own click listener still gets taps on plain stars. A rating star is
 * tagged with its rating value (an Integer), which it reads out as "N stars".
 */
public class StarView extends View {

    /**
     * Inner corners sit at this share of the outer radius.
     */
    private static final float INNER_RADIUS_RATIO = 0.4f;

    private Paint paint;
    private Path path = new Path();

    public StarView(Context context) {
        super(context);
        init();
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        if (tag instanceof Integer) {
            int stars = (Integer) tag;
            setContentDescription(getResources().getQuantityString(R.plurals.rating_stars, stars, stars));
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without an exact size the star is 24dp plus padding.
        int defaultSize = (int) (24 * getResources().getDisplayMetrics().density);
        int width = resolveSize(defaultSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(defaultSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float outerRadius = Math.min(contentWidth, contentHeight) / 2;
        if (outerRadius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + contentWidth / 2;
        float cy = getPaddingTop() + contentHeight / 2;
        float innerRadius = outerRadius * INNER_RADIUS_RATIO;

        // Ten corners, alternating outer and inner, starting at the top point.
        path.reset();
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float radius = i % 2 == 0 ? outerRadius : innerRadius;
            float x = cx + (float) (radius * Math.cos(angle));
            float y = cy + (float) (radius * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
