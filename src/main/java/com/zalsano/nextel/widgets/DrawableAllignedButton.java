package com.zalsano.nextel.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

/**
 * Button whose left compound drawable stays next to its text, the two centred together, instead
 * of the drawable sitting at the left edge. With a left drawable the text is laid out from the
 * left and the whole content is shifted to the middle when drawn; without one the button is a
 * plain Button. A caller that sets another horizontal gravity afterwards gets plain drawing too.
 */
public class DrawableAllignedButton extends Button {

    public DrawableAllignedButton(Context context) {
        super(context);
    }

    public DrawableAllignedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableAllignedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        if (left != null) {
            // The vertical gravity is kept.
            setGravity(Gravity.LEFT | (getGravity() & Gravity.VERTICAL_GRAVITY_MASK));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        int horizontalGravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (left != null && (horizontalGravity == Gravity.LEFT || horizontalGravity == Gravity.START)) {
            float textWidth = getPaint().measureText(getText().toString());
            float contentWidth = left.getIntrinsicWidth() + getCompoundDrawablePadding() + textWidth;
            float available = getWidth() - getPaddingLeft() - getPaddingRight();
            float shift = Math.max(0f, (available - contentWidth) / 2f);
            canvas.save();
            canvas.translate(shift, 0);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
