/*
 * Holds two action-bar helpers. AbDrawableCallback ties a Drawable's redraw requests to an
 * ActionBar. checkCrossNavigationApplicable reads a BaseActivity's cross-navigation, action-bar
 * and details flags and returns a boolean.
 */
package com.zalsano.nextel.utils;

import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;

import com.zalsano.nextel.activities.BaseActivity;

public class AbUtils {

    public static class AbDrawableCallback implements Drawable.Callback {

        private ActionBar mab;

        public AbDrawableCallback(ActionBar ab) {
            this.mab = ab;
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            // Each invalidation sets the drawable as the bar's background again, which is how
            // changes to the drawable reach the bar. Scheduling requests are ignored, so timed
            // animation frames are never run. A null bar makes this a no-op.
            if (mab != null) {
                mab.setBackgroundDrawable(who);
            }
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
        }
    }

    public static boolean checkCrossNavigationApplicable(BaseActivity act) {
        boolean result = false;
        if (!act.isCrossNavigationProhibited()) {
            // cross navigation is currently switched off
            result = false;
            if (result) {
                if (act.isHidingActionBar()) {
                    result = false;
                } else {
                    result = true;
                }
                if (result) {
                    if (act.isSomeDetailsActivity()) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
            }
        }
        return result;
    }
}
