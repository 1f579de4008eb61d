package com.zalsano.nextel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

/**
 * Where the downloaded images live, and bitmap helpers. init must run before the folders are
 * used: SplashActivity and BaseActivity call it.
 * <p>
 * Content images are stored as images/&lt;id&gt;, floor plans as images/floors/&lt;floor id&gt; and
 * look-and-feel (decor) images as images/decor/&lt;id&gt;, all under the app's files folder.
 */
public class ImageUtils {

    private static final String IMAGE_FOLDER = "images";
    private static final String FLOOR_FOLDER = "floors";
    private static final String DECOR_FOLDER = "decor";
    private static final String MAP_VENUE_ICON = "map_venue_icon";

    private static String imageFolder;
    private static String imageFloorFolder;
    private static String imageDecorFolder;

    /**
     * A bitmap decoded at a reduced size, with the sample size that was used.
     */
    public static class ScaledImage {
        private Bitmap scaledBitmap;
        private int scaledOptions;

        ScaledImage(Bitmap scaledBitmap, int scaledOptions) {
            this.scaledBitmap = scaledBitmap;
            this.scaledOptions = scaledOptions;
        }

        public Bitmap getScaledBitmap() {
            return scaledBitmap;
        }

        /**
         * How many times the image was scaled down in each direction (the sample size).
         */
        public int getScaledOptions() {
            return scaledOptions;
        }
    }

    public static void init(Context context) {
        File images = new File(context.getFilesDir(), IMAGE_FOLDER);
        File floors = new File(images, FLOOR_FOLDER);
        File decor = new File(images, DECOR_FOLDER);
        floors.mkdirs();
        decor.mkdirs();
        imageFolder = images.getAbsolutePath();
        imageFloorFolder = floors.getAbsolutePath();
        imageDecorFolder = decor.getAbsolutePath();
    }

    public static String getImageFolder() {
        return imageFolder;
    }

    public static String getImageFloorFolder() {
        return imageFloorFolder;
    }

    public static String getImageDecorFolder() {
        return imageDecorFolder;
    }

    /**
     * File name of the image with this id, the same in every folder and in the bundled assets.
     */
    public static String getImageFileName(int id) {
        return String.valueOf(id);
    }

    public static File getImageFile(int id) {
        return new File(imageFolder, getImageFileName(id));
    }

    public static File getImageFileForFloor(int floorId) {
        return new File(imageFloorFolder, getImageFileName(floorId));
    }

    public static File getDecorFile(int id) {
        return new File(imageDecorFolder, getImageFileName(id));
    }

    /**
     * Icon of the venue marker on the map (config key map.venueicon).
     */
    public static File getMapVenueIcon() {
        return new File(imageFolder, MAP_VENUE_ICON);
    }

    public static void deleteImage(int id) {
        getImageFile(id).delete();
    }

    /**
     * Width of the screen in pixels.
     */
    @SuppressWarnings("deprecation")
    public static float getXWindowSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Turns options filled by a bounds-only decode (outWidth, outHeight) into options for the real
     * decode: the largest power-of-two sample size that keeps the image at least width x height.
     * For example 1600x1200 decoded for 400x400 gets sample size 2 (800x600); 4 would give 400x300.
     */
    public static BitmapFactory.Options getScaledOptions(BitmapFactory.Options boundsOptions, int width, int height) {
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            while (boundsOptions.outWidth / (sampleSize * 2) >= width
                    && boundsOptions.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return options;
    }

    /**
     * Decodes the file no larger than needed for width x height (see getScaledOptions).
     */
    public static ScaledImage getScaledImage(File file, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        BitmapFactory.Options options = getScaledOptions(bounds, width, height);
        return new ScaledImage(BitmapFactory.decodeFile(file.getAbsolutePath(), options), options.inSampleSize);
    }

    /**
     * Decodes the image file and scales it to the given width, keeping its aspect ratio. Returns
     * null when the file cannot be decoded.
     */
    public static Bitmap getResizeBitmapFromUrl(String path, int width) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || width <= 0) {
            return null;
        }
        int height = Math.max(1, Math.round(bounds.outHeight * width / (float) bounds.outWidth));
        Bitmap decoded = BitmapFactory.decodeFile(path, getScaledOptions(bounds, width, height));
        if (decoded == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /**
     * The largest centred circle of the bitmap, transparent outside it.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }
}
