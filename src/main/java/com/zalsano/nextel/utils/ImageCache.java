/*
 * Keeps one process-wide LRU cache of bitmaps keyed by image id, sized in kilobytes to an eighth
 * of the maximum heap, so a 64 MB heap gives 8192 KB. A bitmap is stored only if it is non-null
 * and its id is not already cached.
 */
package com.zalsano.nextel.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ImageCache extends LruCache<Integer, Bitmap> {

	private static ImageCache instance;
	static {
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		instance = new ImageCache(cacheSize);
	}

	private ImageCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(Integer key, Bitmap value) {
		return value.getRowBytes() * value.getHeight() / 1024;
	}

	public static void addBitmapToMemoryCache(Integer imgId, Bitmap bitmap) {
		if (getBitmapFromMemCache(imgId) == null) {
			if (bitmap != null) {
				instance.put(imgId, bitmap);
			}
		}
	}

	public static Bitmap getBitmapFromMemCache(Integer key) {
		return instance.get(key);
	}
}
