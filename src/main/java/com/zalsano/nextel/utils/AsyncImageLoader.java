/*
 * Shows locally stored images in ImageViews through the shared Universal Image Loader singleton.
 * Callers pass an image model or an id. The id becomes a file through ImageUtils.getImageFile and
 * then a file URI. The loader reads that URI on its worker threads through the FileStreamResolver
 * that init installs. init must run before any displayImage call, because the singleton gets its
 * configuration only there.
 */
package com.zalsano.nextel.utils;

import android.content.Context;
import android.widget.ImageView;

import com.zalsano.nextel.models.mainmodels.ImageModel;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class AsyncImageLoader {
	private static ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * A null model clears the view instead of loading anything; a null view makes the call do
	 * nothing.
	 */
	public static void displayImage(ImageView img, ImageModel imageModel) {
		if (img != null) {
			if (imageModel == null)
				img.setImageBitmap(null);
			else
				displayImage(img, imageModel.getId());
		}
	}

	/**
	 * Only the model overloads guard against a null view, so callers of this overload must pass a
	 * non-null img.
	 */
	public static void displayImage(ImageView img, int imageId) {
		File f = ImageUtils.getImageFile(imageId);
		imageLoader.displayImage(f.toURI().toString(), img);
	}

	public static void displayImage(ImageView img, ImageModel imageModel, ImageLoadingListener listener) {
		if (img != null) {
			if (imageModel == null)
				img.setImageBitmap(null);
			else
				displayImage(img, imageModel.getId(), listener);
		}
	}

	public static void displayImage(ImageView img, int imageId, ImageLoadingListener listener) {
		File f = ImageUtils.getImageFile(imageId);
		imageLoader.displayImage(f.toURI().toString(), img, listener);
	}
	
	public static void init(Context context) {

		// Decoded bitmaps kept in memory are capped at 480x800, three loader threads run just
		// below normal priority, and only one decoded size per URI is kept in the 2 MB LRU memory
		// cache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).memoryCacheExtraOptions(480, 800)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.imageDownloader(new FileStreamResolver(context))
				.imageDecoder(new BaseImageDecoder(true))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple()).build();
		imageLoader.init(config);
	}

	private static class FileStreamResolver extends BaseImageDownloader {

		public FileStreamResolver(Context context) {
			super(context);
		}

		@Override
		protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
			try {
				if (imageUri.startsWith("file:/")) {
					File f = new File(new URI(imageUri));
					return new FileInputStream(f);
				}
				throw new IOException("Unknown uri, uri = " + imageUri);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
	}

}
