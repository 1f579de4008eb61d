package com.zalsano.nextel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

/**
 * ViewFlipper whose pages slide: showNext(index) brings a page in from the right, showFirst()
 * goes back to the first page, which comes in from the left. setDisplayedChild switches with the
 * animations of the last slide (none before the first one).
 */
public class SlidingViewFlipper extends ViewFlipper {

    private static final long SLIDE_DURATION = 300;

    public SlidingViewFlipper(Context context) {
        super(context);
    }

    public SlidingViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Slides to the page with this index, coming in from the right.
     */
    public void showNext(int childIndex) {
        setInAnimation(slide(1f, 0f));
        setOutAnimation(slide(0f, -1f));
        setDisplayedChild(childIndex);
    }

    /**
     * Slides back to the first page, coming in from the left.
     */
    public void showFirst() {
        setInAnimation(slide(-1f, 0f));
        setOutAnimation(slide(0f, 1f));
        setDisplayedChild(0);
    }

    private Animation slide(float fromXParent, float toXParent) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromXParent, Animation.RELATIVE_TO_PARENT, toXParent,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(SLIDE_DURATION);
        return animation;
    }
}
