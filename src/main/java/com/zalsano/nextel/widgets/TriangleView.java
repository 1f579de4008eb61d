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
 * The tail of a chat bubble: a right triangle filling the view, with its right angle at the top
 * edge next to the bubble and its tip at the other top corner. The view with id triangle_right
 * (right of the bubble) points right; any other points left. Its colour is the bubble's, set with
 * setPaintColor.
 */
public class TriangleView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public TriangleView(Context context) {
        super(context);
        init();
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
    }

    public void setPaintColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        mPath.reset();
        if (getId() == R.id.triangle_right) {
            // Bubble on the left: right angle at the top left, tip at the top right.
            mPath.moveTo(0, 0);
            mPath.lineTo(w, 0);
            mPath.lineTo(0, h);
        } else {
            // Bubble on the right: right angle at the top right, tip at the top left.
            mPath.moveTo(w, 0);
            mPath.lineTo(0, 0);
            mPath.lineTo(w, h);
        }
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
