/*
 * Gathers file-system helpers: first-run copying of the bundled database and image assets into app
 * storage, byte-level file copies, PDF paths keyed by a numeric id, and the choice of a cache
 * directory. Database and image copies read through the AssetManager and write to paths from
 * Context or ImageUtils. Most helpers log and swallow errors, so callers see a failure only as a
 * false return or a missing file. The cache helpers chain getDiskCacheDir, which picks a storage
 * location, into createDirIfNeeded, which creates the directory.
 */
package com.zalsano.nextel.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zalsano.nextel.models.mainmodels.ImageModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

public class FilesUtils {

	private static final String PDF_FOLDER = "/pdfs";
	private static final String PDF_EXTENSION = ".pdf";
	public static final String IMAGE_TO_SHARE = "image_to_share.png";

	/**
	 * Returns true only when the database was absent and the asset copy completed. An existing
	 * database or a failed copy returns false, and on failure the partly written file is deleted
	 * so the next call starts over.
	 */
	public static boolean copyDBToFS(Context context) {
		boolean copied = false;
		File dbFile = context.getDatabasePath("nextel2016.db");
		if (!dbFile.exists()) {
			// The databases folder may not exist on first run, and opening the output stream would
			// fail without it.
			dbFile.getParentFile().mkdirs();

			Log.e("FilesUtils", "Copying of DB to FS");
			InputStream is = null;
			FileOutputStream fs = null;
			try {
				is = context.getAssets().open("nextel2016.db");
				fs = new FileOutputStream(dbFile);
				byte[] buffer = new byte[2048];
				int length;
				while ((length = is.read(buffer)) > 0) {
					fs.write(buffer, 0, length);
				}
				is.close();
				fs.flush();
				fs.close();
				return true;
			} catch (Exception e1) {
				e1.printStackTrace();
				closeQuietly(is);
				closeQuietly(fs);
				dbFile.delete();
			}
		} else {
			Log.e("FilesUtils", "DB already exist");
		}
		return copied;
	}

	public static void removeDBFromFS(Context context) {
		File dbFile = context.getDatabasePath("nextel2016.db");
		recursivelyRemoveFile(dbFile);
	}

	/**
	 * Deletes plain files and descends into directories, but leaves the directory entries
	 * themselves in place.
	 */
	public static void recursivelyRemoveFile(File f) {
		if (f.isDirectory()) {
			for (File file : f.listFiles()) {
				recursivelyRemoveFile(file);
			}
		} else {
			f.delete();
		}
	}

	/**
	 * Copies every file in the images and floors assets. From decor it copies only the image each
	 * LooknFeelImage has for this dpi, skipping a missing image or a non-positive id. Each group
	 * has its own try block, so an error in one group does not stop the others.
	 */
	public static void copyImagesToFS(Context context, List<LooknFeelImage> list, LFUtils.Dpi dpi) {
		AssetManager assetManager = context.getAssets();
		String strImages = "images";
		String strFloors = "floors";
		String strDecor = "decor";

		try {
			String fileList[] = assetManager.list(strImages);
			for (String str : fileList) {
				String inFile = new File(strImages, str).getPath();
				File outFile = new File(ImageUtils.getImageFolder(), str);
				copyFile(inFile, assetManager, outFile);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			String fileList[] = assetManager.list(strFloors);
			for (String str : fileList) {
				String inFile = new File(strFloors, str).getPath();
				File outFile = new File(ImageUtils.getImageFloorFolder(), str);
				copyFile(inFile, assetManager, outFile);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			for (LooknFeelImage model : list) {
				ImageModel image = model.getImage(dpi);
				if (image != null && image.getId() > 0) {
					String strFileName = ImageUtils.getImageFileName(image.getId());
					String inFile = new File(strDecor, strFileName).getPath();
					File outFile = new File(ImageUtils.getImageDecorFolder(), strFileName);
					copyFile(inFile, assetManager, outFile);
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Copies at most maxSize bytes from the start of sourceFile and returns the count. For a
	 * 10000-byte source and maxSize 4096, the destination gets the first 4096 bytes and 4096 is
	 * returned. A null source returns 0 before the destination is touched.
	 */
	public static long copyFile(File sourceFile, File destFile, long maxSize) throws IOException {
		if (sourceFile == null)
			return 0;
		if (!destFile.exists()) {
			destFile.createNewFile();
		}
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel source = null;
		FileChannel destination = null;
		long count = 0;
		try {
			fis = new FileInputStream(sourceFile);
			fos = new FileOutputStream(destFile);
			source = fis.getChannel();
			destination = fos.getChannel();
			long size = source.size();
			if (size > maxSize)
				size = maxSize;
			// transferFrom may move fewer bytes than requested, so the loop repeats from the
			// current count until size bytes are written.
			do {
				count += destination.transferFrom(source, count, size - count);
			} while (count < size);
		} finally {
			if (source != null)
				source.close();
			if (fis != null)
				fis.close();
			if (destination != null)
				destination.close();
			if (fos != null)
				fos.close();
		}
		return count;
	}

	public static void copyFile(String filename, AssetManager assetManager, File outFile) {

		InputStream in = null;
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(outFile));

			in = assetManager.open(filename);

			byte[] buffer = new byte[2048];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(out);
			closeQuietly(in);
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String getPdfFolder(Context c) {
		return c.getFilesDir().getAbsolutePath() + PDF_FOLDER;
	}

	/**
	 * For id 42 this is <filesDir>/pdfs/42.pdf; isPdfFileExists and deletePdfFile build the same
	 * path.
	 */
	public static File getPdfFile(Context ctx, int id) {
		return new File(getPdfFolder(ctx), "/" + id + PDF_EXTENSION);
	}

	public static boolean isPdfFileExists(Context ctx, int id) {
		File file = new File(getPdfFolder(ctx), "/" + id + PDF_EXTENSION);
		return file.exists();
	}

	public static void deletePdfFile(Context ctx, int id) {
		File file = new File(getPdfFolder(ctx), "/" + id + PDF_EXTENSION);
		if (file.exists()) {
			file.delete();
		}
	}

	public static File getFinalCacheDirectory(Context ctx, String uniqueName) throws IOException {
		File cacheDir = getDiskCacheDir(ctx, uniqueName);
		return createDirIfNeeded(cacheDir);
	}

	/**
	 * The external cache is used when storage is mounted or built in, with the internal cache as
	 * fallback when the external directory is null. A non-empty uniqueName becomes a subfolder, so
	 * "thumbs" gives <cache>/thumbs. The folder is not created here.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		boolean externalStorageAvailable;
		String state = Environment.getExternalStorageState();
		externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || !isExternalStorageRemovable();
		File cacheDir;

		if (externalStorageAvailable) {
			cacheDir = getExternalCacheDir(context);
			if (cacheDir == null) {
				cacheDir = context.getCacheDir();
			}
		} else {
			try {
				cacheDir = context.getCacheDir();
			} catch (Exception ex) {
				cacheDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			}
		}

		if (!TextUtils.isEmpty(uniqueName)) {
			return new File(cacheDir.getPath() + File.separator + uniqueName);
		}
		return cacheDir;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getExternalCacheDir(Context context) {
		final File dir;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

			dir = context.getExternalCacheDir();
		} else {

			final String path = "/Android/data/" + context.getPackageName() + "/cache/";
			dir = new File(Environment.getExternalStorageDirectory().getPath() + path);
		}
		return dir;
	}

	/**
	 * @return true if externalStorage is removable(like an SD card), false
	 *         otherwise.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean isExternalStorageRemovable() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || Environment.isExternalStorageRemovable();
	}

	/**
	 * A failed mkdirs is accepted when the directory exists anyway. The .nomedia marker keeps the
	 * Android media scanner away and is written only when the directory is newly made. A null dir
	 * is returned unchanged.
	 */
	private static File createDirIfNeeded(File dir) throws IOException {
		if (dir != null) {
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					if (!dir.isDirectory()) {
						throw new IOException("error create directory");
					}
				}
				final File noMedia = new File(dir, ".nomedia");
				noMedia.createNewFile();
			}
		}
		return dir;
	}

	/**
	 * Copies the raw bytes of the file at the URI's path without decoding them, so the URI must
	 * point to a real file path. Errors are only logged.
	 */
	public static void saveBitmap(File toFile, Uri fromUri) {
		if (toFile.exists())
			toFile.delete();
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(fromUri.getPath()));
			bos = new BufferedOutputStream(new FileOutputStream(toFile));
			byte[] bytes = new byte[1024];
			int read;
			while ((read = bis.read(bytes)) != -1) {
				bos.write(bytes, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
