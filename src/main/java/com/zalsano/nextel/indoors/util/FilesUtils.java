package com.zalsano.nextel.indoors.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the indoors module. The cache folder is the app's own
 * ({@link com.zalsano.nextel.utils.FilesUtils#getFinalCacheDirectory}), so indoor maps live next to
 * the app's other cached files.
 */
public final class FilesUtils {

    private FilesUtils() {
    }

    /**
     * The folder uniqueName inside the app's disk cache, created when missing.
     */
    public static File getFinalCacheDirectory(Context ctx, String uniqueName) throws IOException {
        return com.zalsano.nextel.utils.FilesUtils.getFinalCacheDirectory(ctx, uniqueName);
    }
}
