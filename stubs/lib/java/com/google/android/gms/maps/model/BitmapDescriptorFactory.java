/*
 * Stand-in for Google Play Services' Maps BitmapDescriptorFactory (play-services-maps is served by
 * no registry): makes marker images from bitmaps. The bitmap is copied, so later changes to the
 * caller's bitmap do not reach the marker.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        Bitmap.Config config = image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888;
        return new BitmapDescriptor(image.copy(config, false));
    }
}
