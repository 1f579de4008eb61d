/*
 * Stand-in for the indoor-positioning SDK's UnitConverter (the SDK cannot be had): dp to pixels
 * with the screen density of the system resources.
 */
package com.norlavik.library.util;

import android.content.res.Resources;

public final class UnitConverter {

    private UnitConverter() {
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
