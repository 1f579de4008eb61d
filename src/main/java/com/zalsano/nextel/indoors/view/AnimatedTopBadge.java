/*
 * Shows and hides a FrameLayout with entry and exit animations taken from its AnimatedTopBadge
 * styleable attributes. animatedShow and animatedHide play the matching animation only if that
 * animation loaded and the view has been laid out since it was last attached. Otherwise they set
 * the final state at once. While an animation plays, its listener holds a flag; when it ends, the
 * listener applies visibility, vertical offset and alpha itself, so the end state holds once the
 * animation is cleared. The fallback branches write the same end states, so both paths agree.
 */
package com.zalsano.nextel.indoors.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.zalsano.nextel.R;

public class AnimatedTopBadge extends FrameLayout {
    
    /**
     * Entry and exit animations. Each stays null when the view is built without attributes or when
     * its resource fails to load, and show and hide then switch state immediately.
     */
    private Animation mAnimIn;
    private Animation mAnimOut;
    private boolean laidOut;
    /**
     * True from the start to the end of the matching animation; isAnimated and its two variants
     * read these flags.
     */
    private boolean animatedIn;
    private boolean animatedOut;
    
    /**
     * Built from code without attributes, so no animations are loaded and show and hide always
     * take the immediate path.
     */
    public AnimatedTopBadge(Context context) {
        super(context);
    }
    
    public AnimatedTopBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        extractArgs(attrs, 0);
    }
    
    public AnimatedTopBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        extractArgs(attrs, defStyle);
    }
    
    private void extractArgs(AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            // Index 0 of the styleable holds the entry animation and index 1 the exit animation; a
            // missing attribute yields resource id 0.
            TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.AnimatedTopBadge, defStyle, 0);
            try {
                try {
                    // A missing or unloadable resource throws Resources.NotFoundException, which
                    // is caught below. mAnimIn then stays null and the exit animation is still
                    // tried.
                    mAnimIn = AnimationUtils.loadAnimation(getContext(), arr.getResourceId(0, 0));
                    mAnimIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(final Animation animation) {
                            animatedIn = true;
                        }
                        
                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }
                        
                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            animatedIn = false;
                            // After entry the badge is visible at full opacity with zero Y offset.
                            // setY and setAlpha exist only from API 11, hence the version check.
                            AnimatedTopBadge.super.setVisibility(VISIBLE);
                            if (Build.VERSION.SDK_INT >= 11) {
                                setY(0f);
                                setAlpha(1f);
                            }
                        }
                    });
                }
                catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    mAnimOut = AnimationUtils.loadAnimation(getContext(), arr.getResourceId(1, 0));
                    mAnimOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(final Animation animation) {
                            animatedOut = true;
                        }
                        
                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }
                        
                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            animatedOut = false;
                            AnimatedTopBadge.super.setVisibility(GONE);
                            if (Build.VERSION.SDK_INT >= 11) {
                                // After exit the badge is gone and shifted up by its own height,
                                // the same state animatedHide sets without animation.
                                setY(-getHeight());
                            }
                        }
                    });
                }
                catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
            finally {
                // Recycled in finally so the typed array is returned even if loading throws
                // something other than NotFoundException.
                arr.recycle();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cleared on attach and detach, so no animation runs until the next layout pass gives the
        // view a size.
        laidOut = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        laidOut = false;
    }
    
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        laidOut = true;
    }

    public void animatedShow() {
        int measuredHeight = getMeasuredHeight();
        int height = getHeight();
        if (laidOut && mAnimIn != null) {
            // Any running animation is cleared first, so a show issued during a hide replaces the
            // exit animation.
            clearAnimation();
            startAnimation(mAnimIn);
        }
        else {
            // Not laid out, or no entry animation: the badge becomes visible at once, in the same
            // state the entry listener sets.
            super.setVisibility(VISIBLE);
            if (Build.VERSION.SDK_INT >= 11) {
                clearAnimation();
                setY(0f);
                setAlpha(1f);
            }
        }
    }
    
    public void animatedHide() {
        if (laidOut && mAnimOut != null) {
            clearAnimation();
            startAnimation(mAnimOut);
        }
        else {
            super.setVisibility(GONE);
            if (Build.VERSION.SDK_INT >= 11) {
                setY(-getHeight());
            }
        }
    }
    
    public boolean isAnimated() {
        return animatedIn || animatedOut;
    }

    public boolean isAnimatedIn() {
        return animatedIn;
    }

    public boolean isAnimatedOut() {
        return animatedOut;
    }
}
