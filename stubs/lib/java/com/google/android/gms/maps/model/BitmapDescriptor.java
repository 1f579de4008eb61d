/*
 * Stand-in for Google Play Services' Maps BitmapDescriptor (play-services-maps is served by no
 * registry): the image a marker is drawn with.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image to draw; read by the stand-in MapView. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
